package com.sydalia.shared.pres;

/**
 * {pss dateadd(unit, amount, date)}: the date plus amount units, unit being hour or minute.
 * The amount may have decimals (time zone offsets such as -(5.5) hours): it is added as minutes,
 * because SQL Server's DATEADD and DB2's durations drop the decimals.
 */
public class DateAddCommand
{
	private String m_unit;
	private String m_amount;
	private String m_date;

	public DateAddCommand(String unit, String amount, String date)
	{
		m_unit = unit;
		m_amount = amount;
		m_date = date;
	}

	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		String minutes;
		if (m_unit.equalsIgnoreCase("hour"))
		{
			minutes = "(" + m_amount + ")*60";
		}
		else if (m_unit.equalsIgnoreCase("minute"))
		{
			minutes = "(" + m_amount + ")";
		}
		else
		{
			throw new PresException("dateadd: unknown unit " + m_unit);
		}
		if (dbms.equalsIgnoreCase("oracle"))
		{
			return "(" + m_date + " + " + minutes + "/1440)";
		}
		else if (dbms.equalsIgnoreCase("mssql") || dbms.equalsIgnoreCase("hsql"))
		{
			return "DATEADD(minute, " + minutes + ", " + m_date + ")";
		}
		else if (dbms.equalsIgnoreCase("udb"))
		{
			return "(" + m_date + " + (" + minutes + ") MINUTES)";
		}
		else
		{
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}
	}
}
