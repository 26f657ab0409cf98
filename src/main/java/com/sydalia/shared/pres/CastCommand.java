package com.sydalia.shared.pres;

/**
 * {pss cast(type, expression)}: CAST(expression AS type). A VARCHAR without a length gets 4000
 * (VARCHAR2(4000) on Oracle, which has no VARCHAR without a length).
 */
public class CastCommand
{
	private String m_type;
	private String m_expression;

	public CastCommand(String type, String expression)
	{
		m_type = type;
		m_expression = expression;
	}

	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		String type = m_type;
		boolean varchar = m_type.equalsIgnoreCase("varchar");
		if (dbms.equalsIgnoreCase("oracle"))
		{
			if (varchar)
			{
				type = "VARCHAR2(4000)";
			}
		}
		else if (dbms.equalsIgnoreCase("mssql") || dbms.equalsIgnoreCase("udb") || dbms.equalsIgnoreCase("hsql"))
		{
			if (varchar)
			{
				type = "VARCHAR(4000)";
			}
		}
		else
		{
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}
		return "CAST(" + m_expression + " AS " + type + ")";
	}
}
