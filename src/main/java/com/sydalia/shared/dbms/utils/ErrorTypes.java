package com.sydalia.shared.dbms.utils;

import java.util.Locale;

/**
 * Tells which DBMS errors may be ignored while installing the PW schema:
 * a DROP statement failing because the object to drop does not exist.
 */
public class ErrorTypes
{
	/** Oracle: table or view (942), index (1418), sequence (2289), trigger (4080), object (4043),
	 *  public / private synonym (1432, 1434), tablespace (959), user (1918), role (1919),
	 *  materialized view (12003) does not exist */
	private static final int[] ORACLE_NOT_EXISTS = {942, 1418, 2289, 4080, 4043, 1432, 1434, 959, 1918, 1919, 12003};

	/** SQL Server: cannot drop the object / user / login because it does not exist */
	private static final int[] MSSQL_NOT_EXISTS = {3701, 15151};

	/** DB2 UDB: SQLCODE -204, undefined name */
	private static final int[] UDB_NOT_EXISTS = {-204};

	/** HSQLDB: object not found */
	private static final int[] HSQL_NOT_EXISTS = {-5501};

	/**
	 * @param dbms DBMS type (oracle, mssql, udb, hsql); case is ignored
	 * @param version DBMS version (the accepted errors do not depend on it)
	 * @param statement the statement that failed
	 * @param errorCode the SQLException error code
	 * @return true if the error can be ignored during install
	 */
	public static boolean isInstallAcceptable(String dbms, String version, String statement, int errorCode)
	{
		if (statement == null || !statement.trim().toUpperCase(Locale.ENGLISH).startsWith("DROP"))
		{
			return false;
		}
		int[] codes;
		if (DBTypes.ORACLE_NAME.equalsIgnoreCase(dbms))
			codes = ORACLE_NOT_EXISTS;
		else if (DBTypes.MS_SQL_NAME.equalsIgnoreCase(dbms))
			codes = MSSQL_NOT_EXISTS;
		else if (DBTypes.DB2_NAME.equalsIgnoreCase(dbms))
			codes = UDB_NOT_EXISTS;
		else if (DBTypes.HSQL_NAME.equalsIgnoreCase(dbms))
			codes = HSQL_NOT_EXISTS;
		else
			return false;

		for (int i = 0; i < codes.length; i++)
		{
			if (codes[i] == errorCode)
			{
				return true;
			}
		}
		return false;
	}
}
