package com.sydalia.shared.retriever;

/**
 * One bind variable of a query: its position (from 1) in the SQL text, its value as text
 * and its type name (STRING, INTEGER, TIMESTAMP, ... as DBUtilities.addVarToStatement takes them).
 */
public class BindVariable
{
	private int m_varID;
	private String m_varValue;
	private String m_varType;

	public BindVariable(int varID, String varValue, String varType)
	{
		m_varID = varID;
		m_varValue = varValue;
		m_varType = varType;
	}

	public int getVarID()
	{
		return m_varID;
	}

	public String getVarValue()
	{
		return m_varValue;
	}

	public String getVarType()
	{
		return m_varType;
	}
}
