package com.sydalia.api.retriever;

/**
 * The key of an entry of a retriever configuration cache: the product it is for, and what each
 * subclass adds (they define equals and compareTo). Keys that are equal have the same product, so
 * the product's hash is the key's hash.
 */
public abstract class ARetrieverConfigCacheKey implements Comparable
{
	private String m_productId;

	public ARetrieverConfigCacheKey(String productId)
	{
		m_productId = productId;
	}

	public String getProductId()
	{
		return m_productId;
	}

	public int hashCode()
	{
		return m_productId.hashCode();
	}
}
