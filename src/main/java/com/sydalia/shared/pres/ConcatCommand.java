/*
 * Renders the concat command: the strings are emitted in order, joined by the DBMS's operator and
 * wrapped in one pair of parentheses, so the result can sit inside a larger expression.
 */
package com.sydalia.shared.pres;

import java.util.Vector;

/**
 * {pss concat(s1, s2, ...)}: the strings joined, in parentheses: with + on SQL Server, || elsewhere.
 */
public class ConcatCommand
{
	private Vector<String> m_strings;

	public ConcatCommand(Vector<String> strings)
	{
		m_strings = strings;
	}

	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		String operator;
		// An unknown DBMS raises PresException with message 2050142 before any SQL is built.
		if (dbms.equalsIgnoreCase("mssql"))
		{
			operator = " + ";
		}
		else if (dbms.equalsIgnoreCase("oracle") || dbms.equalsIgnoreCase("udb") || dbms.equalsIgnoreCase("hsql"))
		{
			operator = " || ";
		}
		else
		{
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}
		// For example, ["a", "'x'"] on oracle gives "(a || 'x')"; an empty vector gives "()".
		StringBuilder sql = new StringBuilder("(");
		for (int i = 0; i < m_strings.size(); i++)
		{
			if (i > 0)
			{
				sql.append(operator);
			}
			sql.append(m_strings.elementAt(i));
		}
		return sql.append(")").toString();
	}
}
