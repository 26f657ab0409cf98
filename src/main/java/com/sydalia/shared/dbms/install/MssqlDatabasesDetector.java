/*
 * Lists the databases on a SQL Server instance for a caller that reads +-prefixed lines from
 * standard output. main first fills the static fields from standard-input parameters through
 * setInputParameters and connects to the master database. It prints the server's product version
 * under the versionPath key, then runs QUERY and prints each database name under path/A1, path/A2
 * and so on. Each entry is followed by +SUCCESS and a lone +. Any failure prints +FAIL, a numbered
 * message and a +PARAM reason.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.install.ParametersReader;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class MssqlDatabasesDetector {
	/**The hosts. */
	private static String host = null;
	/** The instance name. */
	private static String instanceName = null;
	/** The dbms type. */
	private static String dbmsType = null;
	/**The user id. */
	private static String userid = null;
	/**The password. */
	private static String password = null;
	/** The path. */
	private static String path = null;
	/**The db version path. */
	private static String dbVersionPath = null;
	/** The use win authentication. */
	private static boolean useWinAuthentication = false;

	/**
	 * Keys looked up in the parsed parameters to get the output key prefixes.
	 */
	private static final String PATH= "path";
	private static final String DB_VERSION= "versionPath";
	/**
	 * Sorting by name makes the A-numbers follow the alphabetical order of the databases.
	 */
	private static final String QUERY= "SELECT name FROM master.dbo.sysdatabases ORDER BY name";

	/**
	 * The main method.
	 *
	 * @param args the args
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		PrintStream ps = new PrintStream(System.out, true, "UTF-8");
		if (!setInputParameters(System.in, ps))
			return;

		Connection conn = null;

		try {
			String url = JdbcUrlBuilder.getSqlJdbcUrl(DBTypes.getDBType(dbmsType), host, "master", instanceName, userid, password, useWinAuthentication);
			// Load the driver
			Driver driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
			DriverManager.registerDriver(driver);

			// With Windows authentication the connection is opened from the URL alone.
			if (!useWinAuthentication) {
				// Get a connection
				conn = DriverManager.getConnection(url, userid, password);
			} else {
				// Get a connection
				conn = DriverManager.getConnection(url);
			}
		} catch (Exception e) {
			// A connection failure returns here. conn was never assigned, so nothing needs
			// closing.
			ps.println("+FAIL");
			ps.println("+17364:Error connecting to the instance because: %reason%");
			ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			return;
		}

		Statement stmt= null;
		try{
			DatabaseMetaData dbData = conn.getMetaData();
			String dbVersion = dbData.getDatabaseProductVersion();
			// For versionPath "db/version" this prints "+db/version " followed by the product
			// version string.
			ps.println("+" + dbVersionPath + " " + dbVersion);
			ps.println("+SUCCESS");
			ps.println("+");

			stmt = conn.createStatement();
			ResultSet rs= stmt.executeQuery(QUERY);
			// Numbering starts at 1. With path "dbs" and databases master and model, the lines are
			// "+dbs/A1 master" and "+dbs/A2 model".
			int counter= 1;
			while (rs.next())
			{
				// The name is encoded to UTF-8 and decoded back, which leaves the same text. A
				// null name throws here and is reported by the catch below.
				ps.println("+" + path + "/A" + counter + " " + new String(rs.getString(1).getBytes("UTF-8"), "UTF-8"));
				ps.println("+SUCCESS");
				ps.println("+");
				counter++;
			}
		}catch (Exception e) {
			// Entries already printed stay in the output, so +FAIL can follow part of the list.
			ps.println("+FAIL");
			ps.println("+17303:Error getting databases names from the requested instance because: %reason%");
			ps.println("+PARAM reason=" +StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			return;
		}finally{
			// The statement is closed before the connection, which also closes its result set.
			// Close errors are ignored.
			try {
				if (stmt != null) stmt.close();
				if (conn != null) conn.close();
			} catch (SQLException exp) {
				//ignore
			}
		}
	}

	/**
	 * Sets the input parameters.
	 *
	 * @param in the in
	 * @param out the out
	 * @return true, if successful
	 */
	private static boolean setInputParameters(InputStream in, PrintStream out) {
		Hashtable<String, String>  parameters = ParametersReader.parseParameters(in, out);

		// A null map means the input could not be parsed.
		if (parameters == null)
		{
			out.println("+FAIL");
			out.println("+17300:Error getting parameters from std input for %module%");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		String isWinAuth= parameters.get("use_win_authentication");
		// Only the exact value "true" enables Windows authentication.
		if (isWinAuth != null && isWinAuth.equals("true"))
			useWinAuthentication= true;

		/* Get Database type */
		if((dbmsType = parameters.get("dbms")) == null)
		{
			// Required parameters are checked in the order dbms, host, instanceName, userid,
			// password, path, versionPath. The first missing one is reported and parsing stops.
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=dbms");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		/* Get the host name */
		if((host = parameters.get("host")) == null)
		{
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=host");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		if((instanceName = parameters.get("instanceName")) == null)
		{
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=instanceName");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		// This line has no + prefix, unlike the protocol lines. It is printed before userid and
		// the remaining parameters are checked.
		out.println("instance name " + instanceName);

		/* Get User ID */
		if((userid = parameters.get("userid")) == null)
		{
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=userid");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		/* Get Password */
		if((password = parameters.get("password")) == null)
		{
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=password");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		/* Get path */
		if((path = parameters.get(PATH)) == null)
		{
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=path");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		/* Get dbVersionPath */
		if((dbVersionPath = parameters.get(DB_VERSION)) == null)
		{
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=versionPath");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		return true;
	}
}
