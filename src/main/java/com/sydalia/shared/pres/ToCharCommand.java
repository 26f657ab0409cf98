package com.sydalia.shared.pres;

/**
 * {pss to_char(expression)}: the expression (a number or a string) as a character string
 * with no padding.
 */
public class ToCharCommand
{
	private String m_expression;

	public ToCharCommand(String expression)
	{
		m_expression = expression;
	}

	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("oracle"))
		{
			return "TO_CHAR(" + m_expression + ")";
		}
		else if (dbms.equalsIgnoreCase("mssql"))
		{
			return "CONVERT(VARCHAR(4000), " + m_expression + ")";
		}
		else if (dbms.equalsIgnoreCase("udb"))
		{
			// CHAR of a number is fixed length, padded with blanks
			return "RTRIM(CHAR(" + m_expression + "))";
		}
		else if (dbms.equalsIgnoreCase("hsql"))
		{
			return "CAST(" + m_expression + " AS VARCHAR(4000))";
		}
		else
		{
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}
	}
}
