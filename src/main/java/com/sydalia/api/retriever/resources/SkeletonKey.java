package com.sydalia.api.retriever.resources;

/**
 * The key of a query skeleton in resources-map.xml: sphere, method and entity, each possibly absent
 * (an absent part sorts before any other).
 */
public class SkeletonKey implements Comparable<SkeletonKey>
{
	private String m_sphere;
	private String m_method;
	private String m_entity;

	public void setSphere(String sphere)
	{
		m_sphere = sphere;
	}

	public void setMethod(String method)
	{
		m_method = method;
	}

	public void setEntity(String entity)
	{
		m_entity = entity;
	}

	public int compareTo(SkeletonKey other)
	{
		int rc = compare(m_sphere, other.m_sphere);
		if (rc == 0)
		{
			rc = compare(m_method, other.m_method);
		}
		if (rc == 0)
		{
			rc = compare(m_entity, other.m_entity);
		}
		return rc;
	}

	private static int compare(String a, String b)
	{
		if (a == null || b == null)
		{
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		}
		return a.compareTo(b);
	}
}
