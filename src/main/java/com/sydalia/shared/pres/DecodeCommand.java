/*
 * Renders the decode command from its parsed arguments. Argument 0 is the tested expression,
 * followed by search/result pairs, and an odd argument left over is the default.
 */
package com.sydalia.shared.pres;

import java.util.Vector;

/**
 * {pss decode(expression, search1, result1, search2, result2, ..., [default])}: Oracle's DECODE,
 * a simple CASE on the other DBMSs.
 */
public class DecodeCommand
{
	private Vector<String> m_arguments;

	public DecodeCommand(Vector<String> arguments)
	{
		m_arguments = arguments;
	}

	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		StringBuilder sql = new StringBuilder();
		if (dbms.equalsIgnoreCase("oracle"))
		{
			sql.append("DECODE(").append(m_arguments.elementAt(0));
			for (int i = 1; i < m_arguments.size(); i++)
			{
				sql.append(", ").append(m_arguments.elementAt(i));
			}
			return sql.append(")").toString();
		}
		else if (dbms.equalsIgnoreCase("mssql") || dbms.equalsIgnoreCase("udb") || dbms.equalsIgnoreCase("hsql"))
		{
			sql.append("CASE ").append(m_arguments.elementAt(0));
			int i = 1;
			// The loop stops when fewer than two arguments remain. For [x, 1, 'a', 2, 'b', 'z'] it
			// emits two WHENs and leaves i at 5.
			for (; i + 1 < m_arguments.size(); i += 2)
			{
				sql.append(" WHEN ").append(m_arguments.elementAt(i)).append(" THEN ").append(m_arguments.elementAt(i + 1));
			}
			// With i at 5 of 6 arguments this adds "ELSE 'z'". For [x, 1, 'a'], i ends at 3, so no
			// ELSE is added and an unmatched value yields NULL.
			if (i < m_arguments.size())
			{
				sql.append(" ELSE ").append(m_arguments.elementAt(i));
			}
			return sql.append(" END").toString();
		}
		else
		{
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}
	}
}
