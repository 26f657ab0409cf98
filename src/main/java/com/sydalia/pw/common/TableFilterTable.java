package com.sydalia.pw.common;

import java.util.Vector;

import org.jdom.Element;

/**
 * The filters of a table's load (PS_PWTF_TABLES_FILTER): the product sends only the rows whose column
 * passes every filter.
 */
public class TableFilterTable
{
	private Vector<Element> m_filters = new Vector<Element>();

	void addFilter(String column, String handleColumn, String operator, String value)
	{
		m_filters.add(new Element("filter").setAttribute("column", column).setAttribute("handle-column", handleColumn)
			.setAttribute("operator", operator).setAttribute("value", value));
	}

	/**
	 * @return a new element per filter: filter column= handle-column= operator= value=
	 */
	public Vector<Element> getFilters()
	{
		Vector<Element> filters = new Vector<Element>();
		for (int i = 0; i < m_filters.size(); i++)
		{
			filters.add((Element) m_filters.get(i).clone());
		}
		return filters;
	}
}
