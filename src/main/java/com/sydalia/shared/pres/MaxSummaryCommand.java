/*
 * Ignores its stored expression and level and yields an always-true condition for any DBMS and
 * version.
 */
package com.sydalia.shared.pres;

public class MaxSummaryCommand {
	String m_expression;
	String m_maxSumLevel;
	
	public MaxSummaryCommand(String expression, String sumLevel)
	{
		m_expression = expression;
		m_maxSumLevel =sumLevel;
	
	}


public String getDbmsSpecificFunction(String dbms, String Version) throws PresException
{

	return " 1 = 1 ";
}
}
