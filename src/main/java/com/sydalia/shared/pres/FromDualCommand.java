package com.sydalia.shared.pres;

/**
 * {pss from_dual()}: the FROM clause of a one-row table, for a SELECT that reads no table;
 * empty on SQL Server, where a SELECT needs no FROM.
 */
public class FromDualCommand
{
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("oracle"))
		{
			return "FROM DUAL";
		}
		else if (dbms.equalsIgnoreCase("mssql"))
		{
			return "";
		}
		else if (dbms.equalsIgnoreCase("udb"))
		{
			return "FROM SYSIBM.SYSDUMMY1";
		}
		else if (dbms.equalsIgnoreCase("hsql"))
		{
			return "FROM (VALUES(0))";
		}
		else
		{
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}
	}
}
