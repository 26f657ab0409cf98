package com.sydalia.stubs.mssql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;

import org.hsqldb.jdbc.JDBCDriver;

/**
 * Stand-in for Microsoft SQL Server 2000 (version 8.0), the warehouse DBMS of pool "pw", which this machine lacks:
 * a JDBC driver for the URLs of Microsoft's driver (jdbc:sqlserver://host[\instance][:port][;databaseName=db])
 * and of jTDS (jdbc:jtds:sqlserver://host[:port][/db][;instance=i]) that connects, whatever the host, to the
 * database of the same name (master when none is named) on the HSQLDB server of this machine (DatabaseServer),
 * as the user and password given. It is registered through META-INF/services/java.sql.Driver, so that
 * DriverManager.getConnection, which tries the drivers in the order of registration, falls through to it when
 * Microsoft's driver finds no SQL Server. The connection pools take DriverManager.getDriver(url), the first driver
 * registered for the URL, with no falling through: for them this class must be loaded before Microsoft's (the
 * registry's drivers list naming it for mssql does that).
 */
public class SqlServerStandInDriver implements Driver
{
	private static final String MICROSOFT_URL = "jdbc:sqlserver://";
	private static final String JTDS_URL = "jdbc:jtds:sqlserver://";

	static
	{
		try
		{
			DriverManager.registerDriver(new SqlServerStandInDriver());
			// a driver of the same URLs registered before this class was loaded (Microsoft's, that the schema
			// installer loads by name) goes behind it, so that the pools take this one
			for (Driver driver : Collections.list(DriverManager.getDrivers()))
			{
				if (!(driver instanceof SqlServerStandInDriver) && (driver.acceptsURL(MICROSOFT_URL) || driver.acceptsURL(JTDS_URL)))
				{
					DriverManager.deregisterDriver(driver);
					DriverManager.registerDriver(driver);
				}
			}
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && (url.startsWith(MICROSOFT_URL) || url.startsWith(JTDS_URL));
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		Properties login = new Properties();
		String user = info.getProperty("user");
		if (user != null)
		{
			login.setProperty("user", user);
		}
		if (info.getProperty("password") != null)
		{
			login.setProperty("password", info.getProperty("password"));
		}
		try
		{
			return SqlServerStandInHandler.wrap(JDBCDriver.getConnection(
				"jdbc:hsqldb:hsql://localhost:" + DatabaseServer.getPort() + "/" + getDatabaseName(url), login));
		}
		catch (SQLException e)
		{
			if (e.getSQLState() != null && e.getSQLState().startsWith("28"))
			{
				// invalid authorization: what SQL Server answers to a wrong user or password
				throw new SQLException("Login failed for user '" + user + "'.", "S0001", 18456, e);
			}
			throw e;
		}
	}

	/**
	 * @param url a URL of Microsoft's driver or of jTDS
	 * @return the database it names, or master
	 */
	static String getDatabaseName(String url)
	{
		String[] parts = url.substring(url.indexOf("//") + 2).split(";");
		String database = null;
		if (parts[0].indexOf('/') >= 0)
		{
			database = parts[0].substring(parts[0].indexOf('/') + 1);
		}
		for (int i = 1; i < parts.length; i++)
		{
			String key = parts[i].substring(0, Math.max(parts[i].indexOf('='), 0)).trim();
			if (key.equalsIgnoreCase("databaseName") || key.equalsIgnoreCase("database"))
			{
				database = parts[i].substring(parts[i].indexOf('=') + 1).trim();
			}
		}
		return database == null || database.length() == 0 ? "master" : database;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 8;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
