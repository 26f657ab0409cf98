package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import org.jdom.Element;

//=============================================================================
/**
 * This class is used to form a JDBC URL for a given DBMS type.
 */
//=============================================================================
public class JdbcUrlBuilder {
	// //////////////////////////////////////////////////////////////////////////
	// CONSTANTS AND MEMBER VARIABLES
	// //////////////////////////////////////////////////////////////////////////
	// These represent the different URL prefixes for different
	// database management system types.
	//-------------------------------------------------------------
	/** The URL for a Oracle database. */
	private static final String		ORACLE_URL					= "jdbc:oracle:thin:@"; 				//$NON-NLS-1$

	/** The URL for a MS SQL Server database. */
	private static final String		MS_SQL_URL					= "jdbc:sqlserver://";  				//$NON-NLS-1$

	/** The URL for a HSQL (HyperSQL) database. */
	private static final String		HSQL_URL					= "jdbc:hsqldb:";       				//$NON-NLS-1$

	/** The URL for a DB2 database. */
	private static final String		DB2_URL						= "jdbc:db2://";

	/** The URL for a MS SQL Server database (JTDS) */
	private static final String		MSSQL_STS_URL				= "jdbc:jtds:sqlserver://"; 			//$NON-NLS-1$	
	//-------------------------------------------------------------


	// //////////////////////////////////////////////////////////////////////////
	// PUBLIC GETTERS
	// //////////////////////////////////////////////////////////////////////////
	//-------------------------------------------------------------
	/**
	 * Returns a URL to be used for creating a connection to a 
	 * specific DBMS using a given protocol.
	 *  
	 * 	@param dbType			the type of the DBMS for which a URL is needed
	 *  @param hostname			the name of the I/P address of the server
	 *  @param mysqlPort		the port of the server
	 *  @param dbmsName			the name of the DBMS for which a URL
	 *                          protocol is needed
	 *  @param hsqlPropertiesLocation	if database type of HSQL
	 *  @param key4ods 			not used
	 *  @param subname			not used
	 *  @param serviceName      oracle service name (optional)
	 * 	@return					the URL needed to connect to the DBMS specified
	 *                          by <b>dbType</b>
	 */
	public static String getJdbcUrl(DBTypes dbType, String hostname, 
			int mysqlPort, String dbmsName, String hsqlPropertiesLocation, 
			String key4ods, String subname, String serviceName)
	throws InvalidDbmsTypeException
	{
		// In this overload only oracle and hsql build a URL; udb, mysql and mssql are accepted but
		// return this empty string.
		String url = "";
		// Matching relies on DBTypes.toString() giving these exact lowercase literals; any other
		// spelling falls through to the exception.
		String typeStr = dbType.toString();
		
		// ----- Oracle
		if ( typeStr.equals("oracle") )
		{
			// A service name selects host:port/service; otherwise dbmsName is used as a SID with
			// host:port:sid, e.g. host "db1", port 1600, service "orcl" gives
			// "jdbc:oracle:thin:@db1:1600/orcl".
			if (serviceName != null)
			{
				url = ORACLE_URL + hostname + ":" + mysqlPort + "/" + serviceName; 
			}
			else
			{
				url = ORACLE_URL + hostname + ":" + mysqlPort + ":" + dbmsName; 
			}
		}
		// ----- HSQL
		else if ( typeStr.equals("hsql") )
		{
			// The location is joined to dbmsName with no separator, so it must already end with
			// one, e.g. "mem:" + "pw" gives "jdbc:hsqldb:mem:pw;shutdown=true".
			url = HSQL_URL + hsqlPropertiesLocation + dbmsName + ";shutdown=true";
		}
		else if (!typeStr.equals("udb") && !typeStr.equals("mysql") && !typeStr.equals("mssql"))
		{
			throw new InvalidDbmsTypeException("Error: Unknown DBMS type \"" + typeStr + "\".");
		}
		
		return url;
	}
	
	/**
	 * Returns a URL to be used for creating a connection to a 
	 * specific DBMS using a given protocol.
	 *  
	 * 	@param dbType			the type of the DBMS for which a URL is needed
	 *  @param hostname			the name of the I/P address of the server
	 *  @param mysqlPort		the port of the server
	 *  @param dbmsName			the name of the DBMS for which a URL
	 *                          protocol is needed
	 *  @param hsqlPropertiesLocation	if database type of HSQL
	 * 	@return					the URL needed to connect to the DBMS specified
	 *                          by <b>dbType</b>
	 */
	public static String getJdbcUrl(DBTypes dbType, String hostname, int mysqlPort, String dbmsName, String hsqlPropertiesLocation,
			String key4ods, String subname, String user, String password, String serviceNameForOracle)
	throws InvalidDbmsTypeException
	{
		// Passing null for useOSAuthentication means the mssql branch reads integrated security
		// from the registry.
		return getJdbcUrl(dbType, hostname, mysqlPort, dbmsName, hsqlPropertiesLocation,
				key4ods, subname, user, password, serviceNameForOracle, null);
	}
	
	/**
	 * Returns a URL to be used for creating a connection to a 
	 * specific DBMS using a given protocol.
	 *  
	 * 	@param dbType			the type of the DBMS for which a URL is needed
	 *  @param hostname			the name of the I/P address of the server
	 *  @param mysqlPort		the port of the server
	 *  @param dbmsName			the name of the DBMS for which a URL
	 *                          protocol is needed
	 *  @param hsqlPropertiesLocation	if database type of HSQL
	 * 	@return					the URL needed to connect to the DBMS specified
	 *                          by <b>dbType</b>
	 */
	public static String getJdbcUrl(DBTypes dbType, String hostname, int mysqlPort, String dbmsName, String hsqlPropertiesLocation,
			String key4ods, String subname, String user, String password, String serviceNameForOracle, String useOSAuthentication)
	throws InvalidDbmsTypeException
	{
		String url = "";
		String typeStr = dbType.toString();
		
		// ----- Oracle
		if ( typeStr.equals("oracle") )
		{
			if (serviceNameForOracle != null)
			{
				url = ORACLE_URL + hostname + ":" + mysqlPort + "/" + serviceNameForOracle; 
			}
			else
			{
				url = ORACLE_URL + hostname + ":" + mysqlPort + ":" + dbmsName; 
			}
		}
		// ----- Microsoft SQL Server
		else if ( typeStr.equals("mssql") )
		{
			// With no database name, subname alone forms the server part and hostname is ignored,
			// so subname must be non-null here.
			if (dbmsName == null)
			{
				url = MS_SQL_URL + subname;
			}
			else if (subname != null)
			{
				url = MS_SQL_URL + subname + ";database=" + dbmsName;
			}
			else
			{
				url = MS_SQL_URL + hostname + ";database=" + dbmsName;
			}
			//verify whether use windows authentication or not
			boolean isUseWinAuth = false;
			// Null means ask the registry; any explicit value other than "true" (case-insensitive)
			// turns integrated security off.
			if(useOSAuthentication == null){
				try{
					// Only PssInternalException is ignored, leaving integrated security off; the
					// registry value must equal "true" exactly.
					Element pwFpElement = QuickRegistry.getTree("registry/products/pw/focalpoint/",
							"products/dbms/files/tmp/pw_params.backup");
					String useWinAuth = pwFpElement.getChild("database").getChildText("use_win_authentication");
					if(useWinAuth != null && useWinAuth.equals("true"))
						isUseWinAuth = true;
				}catch(PssInternalException ex){
					//reach here means no registry key...ignore and skip
				}
			}else if(useOSAuthentication.equalsIgnoreCase("true")){
				isUseWinAuth = true;
			}
			
			// Appended last, after any database property.
			if (isUseWinAuth)
				url += ";integratedSecurity=true";
			
		}
		// ----- HSQL
		else if ( typeStr.equals("hsql") )
		{
			url = HSQL_URL + hsqlPropertiesLocation + dbmsName + ";shutdown=true";
		}
		// ----- IBM DB2
		else if ( typeStr.equals("udb") ){
			return DB2_URL + hostname + ":" + mysqlPort + "/" + dbmsName; 
		}		
		// MySql gets an empty string as its "URL"
		else if (!typeStr.equals("mysql"))
		{
			// mysql gets an empty URL rather than an exception.
			throw new InvalidDbmsTypeException("Error: Unknown DBMS type \"" + typeStr + "\".");
		}
		
		return url;
	}
	
	/**
	 * Only mssql yields a URL; every other type returns "" without error. user and password are
	 * not placed in the URL.
	 */
	public static String getSqlJdbcUrl(DBTypes dbType, String hostname, String dbmsName, 
			String servername, String user, String password, boolean isOsAuthentication)
	throws PssInternalException
	{
		String url = "";
		String typeStr = dbType.toString();
		
		// ----- MSSQL
		if ( typeStr.equals("mssql") )
		{
			if (dbmsName == null)
			{
				url = MS_SQL_URL + servername;
			}
			else if (servername != null)
			{
				url = MS_SQL_URL + servername + ";database=" + dbmsName;
			}
			else
			{
				url = MS_SQL_URL + hostname + ";database=" + dbmsName;
			}
			
			if (isOsAuthentication)
			{
				url += ";integratedSecurity=true";
			}
		}
		
		// Note that the username & password are not passed
		// as part of the URL.
		
		
		return url;
	}
	/**
	 * Builds a jtds URL for SQL Server.
	 * @param hostName the server host, used when no instance name is given
	 * @param dbmsName the database name
	 * @param instanceName the instance name, optionally in the form server\instance
	 * @return the jtds URL
	 * @throws PssInternalException
	 */
	public static String getSqlSTSJdbcUrl(String hostName, String dbmsName, 
			String instanceName)
	throws PssInternalException
	{
		// Builds a jTDS URL; the database goes after "/" and a named instance becomes an
		// ";instance=" property.
		String url = "";
		String server = "";
		String inst = "";
		// Splits at the first backslash: "srv\inst" gives server "srv" and inst "inst".
		if (instanceName!=null && instanceName.indexOf("\\")!=-1){
			server = instanceName.substring(0, instanceName.indexOf("\\"));
			inst = instanceName.substring(instanceName.indexOf("\\")+1);
		}
		
		// ----- MSSQL
		if (dbmsName == null)
		{
			//no database name in the URL
			if (instanceName != null && instanceName.indexOf("\\")!=-1)
				url = MSSQL_STS_URL + server + ";instance="+inst;
			else
				url = MSSQL_STS_URL + (instanceName != null ? instanceName : hostName);
		}
		else if (instanceName != null)
		{
			// A plain instance name with no backslash is used as the whole server part.
			if (instanceName.indexOf("\\")!=-1)
				url = MSSQL_STS_URL + server + "/" + dbmsName + ";instance="+inst;
			else
				url = MSSQL_STS_URL + instanceName + "/" + dbmsName;
		}
		else
		{					
			// hostName is used only when instanceName is null.
			url = MSSQL_STS_URL + hostName + "/" + dbmsName;
		}
		

		return url;
	}

	//-------------------------------------------------------------
	/**
	 * Given a type of DBMS (e.g. "udb", "oracle", etc.), this will
	 * return the appropriate JDBC driver name to use for creating
	 * a connection to a DBMS via a JDBC driver.
	 * 
	 * @param type The type of DBMS ("udb", "oracle", etc...)
	 * @return The name of the JDBC driver needed for connecting to
	 *         the database.  Note that if the database type is
	 *         "mysql", this method will return an empty string.
	 * @throws InvalidDbmsTypeException
	 */
	public static String getDriverClassName(String type)
	throws InvalidDbmsTypeException
	{
		// Comparison is case-sensitive and type must be non-null; mysql maps to "" meaning no
		// driver class.
		if ( type.equals("oracle") ) {
			return "oracle.jdbc.OracleDriver";
		}
		else if ( type.equals("mssql") ) {
			return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		}
		else if (type.equals("hsql"))
		{
			return "org.hsqldb.jdbcDriver";
		}
		else if ( type.equals("udb") ) {
			return "com.ibm.db2.jcc.DB2Driver";
		}
		else if (type.equals("mysql")) {
			return "";
		}
		else {
			// If the type of DBMS isn't one of the above, then we have to
			// throw an exception...
			throw new InvalidDbmsTypeException("Error: Unknown DBMS type \"" + type + "\".");
		}
	} // end public static String getDriverClassName(String type)
	//-------------------------------------------------------------
	
	// //////////////////////////////////////////////////////////////////////////
} // end public class JdbcUrlBuilder 
//=============================================================================
