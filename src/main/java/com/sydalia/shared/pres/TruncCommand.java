package com.sydalia.shared.pres;

/**
 * {pss trunc(number, decimals)}: the number truncated (not rounded) to the given number of decimals.
 */
public class TruncCommand
{
	private String m_number;
	private String m_decimals;

	public TruncCommand(String number, String decimals)
	{
		m_number = number;
		m_decimals = decimals;
	}

	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("oracle") || dbms.equalsIgnoreCase("udb") || dbms.equalsIgnoreCase("hsql"))
		{
			return "TRUNC(" + m_number + ", " + m_decimals + ")";
		}
		else if (dbms.equalsIgnoreCase("mssql"))
		{
			// a third argument other than 0 makes ROUND truncate
			return "ROUND(" + m_number + ", " + m_decimals + ", 1)";
		}
		else
		{
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}
	}
}
