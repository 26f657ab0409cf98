package com.sydalia.api.retriever.query;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.resources.ResourcesTags;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A query skeleton of a product: the &lt;query&gt; element of a skeleton file of resources-map.xml,
 * which each request gets its own copy of to fill in.
 */
public class QueryInfo extends InfoObject
{
	private String m_productId;
	private Element m_query;

	public QueryInfo(String productId)
	{
		m_productId = productId;
	}

	/**
	 * @throws FocalPointException when the element is not a &lt;query&gt;
	 */
	public void parseFromXML(Element query, String productId) throws FocalPointException
	{
		if (!ResourcesTags.QUERY.equals(query.getName()))
		{
			throw new FocalPointException(9020015, "A query skeleton starts with <" + ResourcesTags.QUERY + ">, not <" + query.getName() + ">");
		}
		m_productId = productId;
		m_query = (Element) query.clone();
	}

	public InfoObject createCopy()
	{
		QueryInfo copy = new QueryInfo(m_productId);
		copy.m_query = (Element) m_query.clone();
		return copy;
	}

	public String dump(int indent)
	{
		Format format = Format.getPrettyFormat();
		format.setIndent("  ");
		format.setLineSeparator("\n");
		String blanks = new String(new char[indent]).replace('\0', ' ');
		return blanks + new XMLOutputter(format).outputString(m_query).replaceAll("\n", "\n" + blanks);
	}
}
