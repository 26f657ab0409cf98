package com.sydalia.shared.pres;

/**
 * {pss to_date(string, 'format')}: the string read as a timestamp through an Oracle style format.
 * As on Oracle, a string that stops after the date (e.g. '2024-12-01') is read at midnight.
 * SQL Server and HSQLDB read the format 'YYYY-MM-DD HH24:MI:SS' (the only one the callers use)
 * natively, with or without the time: there it is the only format taken.
 */
public class ToDateCommand
{
	/** the format that SQL Server (style 120) and HSQLDB (CAST) read natively */
	private static final String ODBC_CANONICAL = "'YYYY-MM-DD HH24:MI:SS'";

	private String m_string;
	private String m_format;

	public ToDateCommand(String string, String format)
	{
		m_string = string;
		m_format = format;
	}

	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("oracle"))
		{
			return "TO_DATE(" + m_string + ", " + m_format + ")";
		}
		else if (dbms.equalsIgnoreCase("udb"))
		{
			return "TIMESTAMP_FORMAT(" + m_string + ", " + m_format + ")";
		}
		else if (dbms.equalsIgnoreCase("mssql") || dbms.equalsIgnoreCase("hsql"))
		{
			if (!m_format.equalsIgnoreCase(ODBC_CANONICAL))
			{
				throw new PresException("to_date: " + dbms + " takes only the format " + ODBC_CANONICAL + ", not " + m_format);
			}
			if (dbms.equalsIgnoreCase("mssql"))
			{
				return "CONVERT(DATETIME, " + m_string + ", 120)";
			}
			return "CAST(" + m_string + " AS TIMESTAMP)";
		}
		else
		{
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}
	}
}
