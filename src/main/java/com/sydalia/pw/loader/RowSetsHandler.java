package com.sydalia.pw.loader;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reads a rowsets answer (rowsets/rowset/row).
 */
public class RowSetsHandler
{
	private Document m_answer;

	public RowSetsHandler(Document answer)
	{
		m_answer = answer;
	}

	@SuppressWarnings("unchecked")
	public List<Element> getRowSets()
	{
		return m_answer.getRootElement().getChildren("rowset");
	}

	/**
	 * @return the rows of the index-th rowset, null when there is no such rowset
	 */
	@SuppressWarnings("unchecked")
	public List<Element> getRows(int index)
	{
		List<Element> rowsets = getRowSets();
		return index < rowsets.size() ? rowsets.get(index).getChildren("row") : null;
	}
}
