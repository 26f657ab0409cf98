package com.sydalia.shared.ddml.indexes;

/**
 * One column pair of a foreign key: the column of the table and the column of the referenced table it refers to.
 */
public class RefColumn
{
	private final String m_referencing;
	private final String m_referenced;

	public RefColumn(String referencing, String referenced)
	{
		m_referencing = referencing;
		m_referenced = referenced;
	}

	public String getReferencing()
	{
		return m_referencing;
	}

	public String getReferenced()
	{
		return m_referenced;
	}
}
