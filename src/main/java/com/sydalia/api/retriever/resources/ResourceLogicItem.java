/*
 * Holds one resource-logic entry: a source column, a clause id, a full-name flag, and for ON
 * clauses the left and right join sources.
 */
package com.sydalia.api.retriever.resources;

public class ResourceLogicItem
{
	private String	source;
	/**
	 * Stays -1 until setClause recognizes a clause name, and keeps its last value when a later
	 * name is not recognized.
	 */
	private int		m_clause		= -1;
	private boolean	m_useFullName;

	private String	m_joinLeftSource	= null;
	private String	m_joinRightSource	= null;

	public ResourceLogicItem()
	{
		super();
	}

	public String getSource()
	{
		return source;
	}

	public int getClause()
	{
		return m_clause;
	}

	public String getJoinLeftSource()
	{
		return m_joinLeftSource;
	}

	public String getJoinRightSource()
	{
		return m_joinRightSource;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(String source)
	{
		this.source = source;
	}

	public void setClause(String clause, String joinLeftSource, String joinRightSource)
	{
		// The match ignores case, so "HAVING" gives 2, and a null clause throws. The join sources
		// are stored only for "on" and ignored otherwise.
		if (clause.equalsIgnoreCase(ResourcesTags.RESLOGIC_WHERE_CLAUSE))
			m_clause = ResourcesTags.RESLOGIC_WHERE_ID;
		else if (clause.equalsIgnoreCase(ResourcesTags.RESLOGIC_HAVING_CLAUSE))
			m_clause = ResourcesTags.RESLOGIC_HAVING_ID;
		else if (clause.equalsIgnoreCase(ResourcesTags.RESLOGIC_ON_CLAUSE))
		{
			m_clause = ResourcesTags.RESLOGIC_ON_ID;
			m_joinLeftSource = joinLeftSource;
			m_joinRightSource = joinRightSource;
		}
	}

	public boolean isUseFullName()
	{
		return m_useFullName;
	}

	public void setUseFullName(boolean fullName)
	{
		m_useFullName = fullName;
	}
}
