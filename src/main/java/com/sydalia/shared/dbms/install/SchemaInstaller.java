/*
 * Creates or upgrades a database schema from DDML table definitions, then runs the configured Java
 * install classes, SQL scripts and, on Windows, service commands, reporting progress as a 0–100
 * weight through the output handler. createSchema and upgradeSchema each call setInputParameters,
 * then readDdmlFiles, then their own worker method. Each step returns false on failure so that the
 * steps after it are skipped. Creation opens its connections through DriverManager with a JDBC URL
 * it builds itself, while upgrade uses a single pooled connection from ConnectionManager. The
 * inherited fields read here, such as tables, users, descriptions, installClasses and dbVersion,
 * are state shared across these steps.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.dbms.utils.SQLScriptHandler;
import com.sydalia.shared.ddml.exceptions.SqlDetailException;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class that creates or upgrades the standard schema in the DBMS and loads the
 * default data into the tables as necessary.
 */
public class SchemaInstaller extends BaseSchemaInstaller
{
	/**
	 * Product key passed to setInputParameters; it stays "NO_PROD" when the two-argument
	 * constructor is used, as main does.
	 */
	private String m_specificProduct = "NO_PROD";

	SchemaInstaller(InputStream iIn, PrintStream iOut)
	{
		super(iIn, iOut);
	}

	public SchemaInstaller(InputStream iIn, PrintStream iOut, String product)
	{
		super(iIn, iOut);
		
		m_specificProduct = product;
	}

	/**
	 * For the PW schema, returns false if the selected database already
	 * contains a PMDB; in every other case returns true.
	 */
	private boolean checkPreviousInstall()
	{
		// Only the "PW" schema (in any case) is checked; every other schema reports no conflict.
		if (! shortDdmlName.equalsIgnoreCase("PW"))
			return true;
		Connection conn = null;	
		
		Statement stmt = null;
		// Connects as the regular user, not the DBA; a failed connection is treated as the
		// database not existing, so the install goes on.
		try
		{
			// assuming test database exists ...
			if (! useWinAuthentication)
				conn = DriverManager.getConnection(m_url, m_userid, m_password);
			else
				conn = DriverManager.getConnection(m_url);
		}
		catch (SQLException e)
		{
			// assuming error is that test database does not exists ...
			return true;
		}
		try
		{
			stmt = conn.createStatement();
			// For "mssql" the USE statement makes sid the current database, so the probe query
			// reads that database's table.
			if (dbmsType.equals("mssql"))
			{
				stmt.execute("use [" + sid + "]");
			}
			// don't create the tables at the user level since we may likely crash the previous PMDB
			ResultSet rs = stmt.executeQuery("SELECT * FROM PW_PWGI_GENERAL_INFORMATION");
			
			// Only a returned row blocks the install; an empty table or a failing query, such as
			// when the table does not exist, is caught below and ends in true.
			if (rs.next())
			{
				UiMessage message = new UiMessage(8536, "The selected database already contains a PMDB");
				reportError(message);
				return false;
			}
		}
		catch (SQLException e)
		{
			// basically will not do anything
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
				
				if (conn != null)
					conn.close();
			}
			catch (SQLException exp) { }
		}
		return true;
	}	

	private boolean createEntireSchema()
	{
		// Load and register the JDBC driver for the selected DBMS type.
		try
		{
			// The driver class name comes from JdbcUrlBuilder for dbmsType, and the instance is
			// registered so that the later DriverManager.getConnection calls can resolve m_url.
			m_driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
			DriverManager.registerDriver(m_driver);
		}
		catch (Exception e)
		{
			UiMessage message = new UiMessage(8528, "Unable to load JDBC driver: %driver%. The following error occurred: %message%.");
			try
			{
				// The driver name lookup is repeated here inside its own guard and falls back to
				// "Unknown" if it throws.
				message.setParameter("driver", JdbcUrlBuilder.getDriverClassName(dbmsType));
			} catch (Throwable th) { message.setParameterSafe("driver", "Unknown"); }			
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}
		// The Windows authentication flag reaches the URL builder as the string "true" or "false".
		String useAuth = "false";
		if (useWinAuthentication)
			useAuth = "true";
		
		try
		{
			// A null m_port leaves the builder's port at 0.
			int portInt = 0;
			if (m_port != null)
				portInt = Integer.parseInt(m_port);
			// m_url must be set here before setDBVersion and checkPreviousInstall run, because
			// both of them connect with it.
			m_url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType), host, portInt, sid, null, null,
											  m_instanceName, m_userid, m_password, m_srvName, useAuth);			
		}
		catch (InvalidDbmsTypeException e)
		{
			UiMessage message = new UiMessage(8529, "Unable to connect to URL: %url%. The following error occurred: %message%.");
			message.setParameterSafe("driver", m_url);			
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}

		// figure out db version
		if (!setDBVersion())
			return false;
		
		// Progress reports in this method are best-effort: any exception from the output handler
		// is ignored.
		try
		{
			m_outputHandler.reportProgress(0,100,"CONNECT","START","Connecting to database...");
		}
		catch (Exception exp) { }

		if (! checkPreviousInstall())
			return true; // the installed PMDB's control file is not to be marked failed

		// create the tables
		Connection conn= null;
		// Progress up to 98 is split evenly over every table group, install class, service command
		// and script. For example, 3 groups, 2 classes, 1 command and 1 script give 98 / 7 = 14
		// per item. An empty total is raised to 1 so the division cannot be by zero.
		int currentWeight = 0;
		int totalSize = tables.size() + installClasses.size()
				 						+ serviceClasses.size() + sqlScriptFiles.size();
		if (totalSize == 0)
			totalSize = 1;
		int weightIncrement = (98 - currentWeight) / totalSize;

		// users and descriptions are read at the same index as tables. Because a group reconnects
		// only when its user differs from the previous group's user, keeping groups of one user
		// next to each other avoids reconnects.
		String lastUser = "";
		for (int i = 0; i < tables.size(); i++)
		{
			Tables tabs = tables.elementAt(i);
			try
			{
				m_outputHandler.reportProgress(currentWeight,100,"CREATE","START", 
											   descriptions.elementAt(i) + " ...");
			}
			catch (Exception exp) { }
			logger.info("2050037", "%s.", new Object[] {descriptions.elementAt(i)});

			String currentUser = users.elementAt(i);
			if (!lastUser.equals(currentUser))
			{
				try
				{
					if (conn != null)
						conn.close();
					// Under Windows authentication every group uses the same URL-only login.
					// Otherwise a user of "DBA" (in any case) logs in with dbaUserid, and any
					// other user logs in with m_userid.
					if (!useWinAuthentication)
					{
						if (currentUser.equalsIgnoreCase("DBA"))
							conn = DriverManager.getConnection(m_url, dbaUserid, dbaPassword);
						else 
							conn = DriverManager.getConnection(m_url, m_userid, m_password);
					}
					else
					{
						conn = DriverManager.getConnection(m_url);
					}
					lastUser = currentUser;
				}
				catch (SQLException e)
				{
					UiMessage message = new UiMessage(8537, "Unable to connect to URL: %url% with user: %user%. The following error occurred: %message%.");
					message.setParameterSafe("url", m_url);
					// The user named in the message depends on dbaConnected, which becomes true
					// only after a "DBA" group has run through.
					if (dbaConnected)
						message.setParameterSafe("user", m_userid);
					else
						message.setParameterSafe("user", dbaUserid);					
					message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
					reportError(message);
					return false;
				}
			}
			try
			{
				// creating tables uses a 30 minute timeout
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, dbmsType, dbVersion, 
										usePartitions, 4, 30, "schema creator", false, false);
				conT.setActivatePres(true);
				tabs.executeDBMSSpecificDDL(dbmsType, dbVersion, usePartitions, conT,
						acceptExistingObjects, logger, installationType);
			}
			catch (SqlDetailException sde)
			{
				UiMessage message = new UiMessage(8538, "Unable to create Database Entities. The following error occurred: %message%.");
				// SqlDetailException carries the failing statement and its SQLException, and both
				// are appended to the message; the handlers below report only the message text.
				message.setParameterSafe("message", StringUtil.findAndReplace(sde.getMessage(), "\n", " ") + " with exception " + sde.getSQLException() + " on statement " + sde.getStatement());
				reportError(message);
				return false;
			}
			catch (SQLException sqle)
			{
				UiMessage message = new UiMessage(8538, "Unable to create Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sqle.getMessage(), "\n", " "));
				reportError(message);
				return false;
			}
			catch (InvalidDbmsTypeException e)
			{
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameterSafe("dbtype", dbmsType);
				reportError(message);
				return false;
			} catch (Throwable th) {
				UiMessage message = new UiMessage(8538, "Unable to create Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(th.getMessage(), "\n", " "));
				reportError(message);
				return false;
			}
			currentWeight += weightIncrement;
			// Set only after a "DBA" group's DDL succeeded; it is read by the connection error
			// message above.
			if (currentUser.equalsIgnoreCase("DBA"))
				dbaConnected = true;
		}

		// create schema defaults
		Statement stmt = null;
		try
		{
            // reconnect as PW user to create other objects
			conn = null;
            if (! useWinAuthentication)
            {
				conn = DriverManager.getConnection(m_url, m_userid, m_password);
            }
			else
			{
				conn = DriverManager.getConnection(m_url);
			}
			// Defaults, scripts and services run on this fresh regular-user connection (URL-only
			// under Windows authentication), with the same USE switch for "mssql" as in
			// checkPreviousInstall.
			if (dbmsType.equals("mssql"))
			{
				stmt = conn.createStatement();
				stmt.execute("use [" + sid + "]");				
				stmt.close();
			}
			// createDefaults starts from the weight reached after the table groups.
			if (!createDefaults(conn, currentWeight, weightIncrement))
				return false;			
		}
		catch (Exception e)
		{
			// On any failure here the statement and the connection are closed before 8539 is
			// reported; if closing the connection throws, the same message is reported from the
			// inner handler instead.
			if (stmt != null)
				try { stmt.close(); } catch (SQLException exp) { }
			if (null != conn)
			{
				try { conn.close(); } catch (Exception exp)
				{
					UiMessage message = new UiMessage(8539, "Unable to create schema defaults. The following error occurred: %message%.");
					message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
					reportError(message);
					return false;
				}
			}
			UiMessage message = new UiMessage(8539, "Unable to create schema defaults. The following error occurred: %message%.");
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}		
		
		// Each later stage starts one increment further on for every item of the stage before it.
		// For example, with an increment of 14 and 2 install classes, the scripts start 28 past
		// the end of the table groups.
		currentWeight += weightIncrement * installClasses.size();
		// run sql script files
		if (!runSqlScripts(conn, currentWeight, weightIncrement))
			return false;		

		currentWeight += weightIncrement * sqlScriptFiles.size();
		// create services for windows ...
		if (!createServices(currentWeight, weightIncrement))
			return false;

		currentWeight += weightIncrement * serviceClasses.size();
		
		try
		{
			m_outputHandler.reportProgress(currentWeight,100,"CREATE","START", 
								 "Updating installation control table ...");
			m_outputHandler.reportProgress(100,100,"CREATE","END", 
					"Schema creation completed successfully.");
		}
		catch (Exception exp) { }
		
		try
		{
			// conn here is the defaults connection opened above; an error while closing it is
			// ignored.
			conn.close();
		}
		catch (SQLException sqle)
		{
		}
		return true;
	}
	
	
	private boolean createDefaults(Connection conn, int currentWeight, int weightIncrement)
	{
		// Each element names a class in its "name" attribute. The class is loaded by reflection,
		// built with its no-argument constructor and cast to SchemaInstall, and its install runs
		// on the shared connection. The first failure (class missing, wrong type or install
		// throwing) is logged and reported, and the remaining classes are skipped.
		for (int counter = 0; counter < installClasses.size(); counter++)
		{
			currentWeight += (counter * weightIncrement);
			Element element = installClasses.get(counter);
			String className = element.getAttributeValue("name");
			String description = element.getAttributeValue("description");
			try
			{
				// The optional "description" attribute becomes the progress text; without it the
				// class name is shown.
				if (description != null)
				{
					m_outputHandler.reportProgress(currentWeight,100,"CREATE","START",
											   description + " ...");
				}
				else
				{
					m_outputHandler.reportProgress(currentWeight,100,"CREATE","START",
											   "Executing class " + className + " ...");
				}
			}
			catch (Exception exp) { }
			try
			{
				Class<?> installClass = Class.forName(className);
				SchemaInstall sci = (SchemaInstall) installClass.newInstance();
				sci.install(conn);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "2050149", null, 
								new Object[] {className}, e);

				UiMessage message = new UiMessage(8540, "Unable to create schema defaults from class: %class%. The following error occurred: %message%.");
				message.setParameterSafe("class", className);
				message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
				reportError(message);
				return false;				
			}
		}
		return true;
	}
	
	/**
	 * On Windows runs the service creation commands; returns false if one of them fails.
	 */
	private boolean createServices(int currentWeight, int weightIncrement)
	{
		// Commands run only when osFlavor is "Windows" (in any case); on any other system none
		// runs and the method returns true.
		if (osFlavor.equalsIgnoreCase("Windows"))
		{
			for (int counter = 0; counter < serviceClasses.size(); counter++)
			{
				currentWeight += (counter * weightIncrement);
				Element element = serviceClasses.get(counter);
				// The "command" attribute goes whole to Runtime.exec, which splits it on
				// whitespace into the program and its arguments.
				String command = element.getAttributeValue("command");
				String description = element.getAttributeValue("description");
				try
				{
					if (description != null)
					{
						m_outputHandler.reportProgress(currentWeight,100,"CREATE","START",
												   description + " ...");
					}
					else
					{
						m_outputHandler.reportProgress(currentWeight,100,"CREATE","START",
												   "Executing command " + command + " ...");
					}
				}
				catch (Exception exp) { }
				InputStream inputStream = null;
				OutputStream outputStream = null;
				InputStream errorStream = null;
				
				try
				{
					//install service from command to create a windows service
					Process process = Runtime.getRuntime().exec(command);
					// waitFor blocks until the process exits, and the process streams are closed
					// only after that.
					int returnCode = process.waitFor();
					inputStream = process.getInputStream();
					outputStream = process.getOutputStream();
					errorStream = process.getErrorStream();
					if (inputStream != null)
					{
						inputStream.close();
					}
					if (outputStream != null)
					{
						outputStream.close();
					}
					if (errorStream != null)
					{
						errorStream.close();
					}
					// Any non-zero exit code counts as failure; it is logged and reported together
					// with the code and a hint about the services console.
					if (returnCode != 0)
					{
						logger.severe("2050150", null, new Object[]
																{
																	command,
																	new Integer(returnCode)
																});
						UiMessage message = new UiMessage(8541, "Unable to create service from command: %command%. The following error occurred: %message%.");
						message.setParameter("command", command);
						message.setParameter("message", "received " + returnCode + " as return code. Make sure the services console is not open and retry");
						reportError(message);
						return false;
					}
				}
				catch (Exception e)
				{
					// If exec or waitFor throws, any stream already obtained is closed, and the
					// error is then logged and reported as 8541.
					try
					{
						if (inputStream != null)
							inputStream.close();
						if (outputStream != null)
							outputStream.close();
						if (errorStream != null)
							errorStream.close();
					}
					catch (IOException ioExp)
					{						
					}
					logger.severe("2050150", null, new Object[]
					{
							command, e.getMessage()
					});
					UiMessage message = new UiMessage(8541, "Unable to create service from command: %command%. The following error occurred: %message%.");
					message.setParameterSafe("command", command);
					message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
					reportError(message);
					return false;
				}
			}
		}
		return true;
	}
	
	
	private boolean runSqlScripts(Connection conn, int currentWeight, int weightIncrement)
	{
		// Each element's "name" attribute is run by SQLScriptHandler together with shortDdmlName,
		// dbmsType and dbVersion; the first script that throws stops the loop.
		for (int counter = 0; counter < sqlScriptFiles.size(); counter++)
		{
			currentWeight += (counter * weightIncrement);
			Element element = sqlScriptFiles.get(counter);
			String name = element.getAttributeValue("name");
			String description = element.getAttributeValue("description");
			try
			{
				SQLScriptHandler sqlh = new SQLScriptHandler();
				new InstallParamsManager(true);
				
				// Auto-commit is switched off on the shared connection before each script and is
				// not switched back on in this method.
				conn.setAutoCommit(false);
				sqlh.run(conn, name, shortDdmlName, dbmsType, dbVersion);
				// A script's progress text is reported only after the script has run without an
				// exception.
				if (description != null)
				{
					m_outputHandler.reportProgress(currentWeight,100,"CREATE","START", 
												   description + " ...");
				}
				else
				{
					m_outputHandler.reportProgress(currentWeight,100,"CREATE","START", 
												   "Loading SQL script " + name + " ...");
				}
			}
			catch (Exception e)
			{
				logger.severe("2050151", null, new Object[]
				                                          {
				                                              name,
				                                           e.getMessage()
				                                          });
				UiMessage message = new UiMessage(8542, "Unable to run SQL script: %script%. The following error occurred: %message%.");
				message.setParameterSafe("script", name);
				message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
				reportError(message);
				return false;
			} 
		}
		return true;
	}
	
    private boolean setDBVersion()
    {
		// For schemas other than "PW" the DBA credentials are overwritten with the regular user's,
		// so this probe and any later "DBA" table group log in as that user.
		if (! shortDdmlName.equalsIgnoreCase("PW"))
		{
			dbaUserid = m_userid;
			dbaPassword = m_password;
		}
	
		Connection conn = null;
		try
		{
			// A failed connection is reported as 8537 naming dbaUserid, logged with its stack
			// trace, and returns false.
			if (! useWinAuthentication)
			{
				conn = DriverManager.getConnection(m_url, dbaUserid, dbaPassword);
			}
			else
			{
				conn = DriverManager.getConnection(m_url);
			}
		}
		catch (SQLException e)
		{
			UiMessage message = new UiMessage(8537, "Unable to connect to the selected database with user %user%. The following error occurred: %message%.");
			message.setParameterSafe("user", dbaUserid);
			message.setParameterSafe("url", m_url);
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));					
			reportError(message);
			logger.log(Level.SEVERE, "2050152", null, null, e);
			return false;
		}

		try
		{
			String ver, verMajor;
			// Only "oracle", "mssql" and "udb" are recognised; any other type is reported as
			// 17311.
			if (dbmsType.equals("oracle"))
			{
				DatabaseMetaData dbData  = conn.getMetaData();
				ver = dbData.getDatabaseProductVersion();
				// For a version such as "... Release 11.2.0 ...", the index of "Release" plus 8
				// skips the word and one space, and the text up to the next dot gives "11". If
				// "Release" is absent or no dot follows, substring throws and the catch below
				// reports 8543.
				int index = ver.indexOf("Release") + 8;
				verMajor = ver.substring(index, ver.indexOf(".", index));
				
				dbVersion = verMajor;
				return true;
			}
			else if (dbmsType.equals("mssql"))
			{
				DatabaseMetaData dbData  = conn.getMetaData();
				ver = dbData.getDatabaseProductVersion();
				// For "mssql" the whole product version string is kept as dbVersion.
				dbVersion = ver;
				return true;
			}
			else if (dbmsType.equals("udb"))
			{
				// For example "ABC09075" loses its first three characters to become "09075" and is
				// then formatted as "09.07.5"; a string shorter than 8 characters makes substring
				// throw, which is reported as 8543.
				DatabaseMetaData dbData  = conn.getMetaData();
				// skip the three-character product prefix of the version string
				String productVersion = dbData.getDatabaseProductVersion().substring(3);
				// format the digits as major.minor.fix
				dbVersion = productVersion.substring(0,2) + "." + 
							productVersion.substring(2,4) + "." + 
							productVersion.substring(4,5);
				return true;
			}
			else
			{
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameter("dbtype", dbmsType);
				reportError(message);
				return false;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "2050154", null, null, e);
			UiMessage message = new UiMessage(8543, "Unable to validate database. The following error occurred: %message%.");
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}
		finally
		{
			// conn cannot be null here, because a failed connection has already returned before
			// this try.
			try { conn.close(); } catch (Exception ee) {}
		}		
    }
    	
	@Override
	void createSchema() 
	{
		// At each of the three stages a failure renames the control file ddmlName to ddmlName +
		// ".failed"; the boolean result of renameTo is ignored, so a rename that fails goes
		// unnoticed.
		if (!setInputParameters(m_specificProduct))
		{
			// lets mark file as failed
			try
			{
				File file = new File(ddmlName);
				file.renameTo(new File(ddmlName + ".failed"));				
			}
			catch (RuntimeException e)
			{
				
			}
			return;
		}
			

		if (!readDdmlFiles())
		{
			// lets mark file as failed
			try
			{
				File file = new File(ddmlName);
				file.renameTo(new File(ddmlName + ".failed"));				
			}
			catch (RuntimeException e)
			{
				
			}
			return;
		}

		// createEntireSchema returns true when a PMDB is already present, so in that case the file
		// is not renamed.
		if (!createEntireSchema())
		{
			// lets mark file as failed
			try
			{
				File file = new File(ddmlName);
				file.renameTo(new File(ddmlName + ".failed"));				
			}
			catch (RuntimeException e)
			{
				
			}
		return;
		}
	}
	
	public void upgradeSchema() 
	{
		
		// Same three-stage order as createSchema, with "UPGRADE" passed in, but a failure returns
		// without renaming the control file.
		if (!setInputParameters(m_specificProduct, "UPGRADE"))
		{return;}
			
		if (!readDdmlFiles())
		{	
		return;
		}
	
		if (!upgradeEntireSchema())
		{	
		return;
		}
	}
	
	/**
	 * Close a connection
	 * @param conn Connection to the DB
	 */
	private void closeConnection(Connection conn) 
	{
		if (conn != null) 
		{
			try 
			{
				conn.close();
			}
			catch (SQLException e) 
			{
				logger.warning("Could not close connection", e);
			}
		}
	}
	
	private boolean upgradeEntireSchema()
	{	
		// The pool name is chosen from m_inputStreamProduct, and dbVersion is read from that pool
		// rather than from database metadata.
		String poolName = getpoolName(m_inputStreamProduct);
		
		try 
		{
			dbVersion = ConnectionManager.getInstance().getPoolVersion(poolName);
		} 
		catch (ConnectionPoolException e1) 
		{
			logger.warning("Could not get DB version", e1);
			return false;
		}

		try
		{
			m_outputHandler.reportProgress(0,100,"CONNECT","START","Connecting to database...");
		}
		catch (Exception exp) 
		{ 
			logger.warning("Could not report progress", exp);
		}
		
		// create the tables
		Connection conn= null;
	
		try 
		{
			// This one pooled connection serves every step below, and every return after this
			// point releases it through closeConnection.
			conn = ConnectionManager.getInstance().getConnection(poolName);
		} 
		catch (ConnectionPoolException e1) 
		{
			logger.warning("Could not get DB connection for pool " + poolName, e1);
			return false;
		}
		
		int currentWeight = 0;
		// The same split of 98 as in createEntireSchema, but only the table loop advances the
		// weight here.
		int weightIncrement = (98 - currentWeight) / (tables.size() + installClasses.size()
	 				+ serviceClasses.size() + sqlScriptFiles.size());
		
		//delete all the foriegn key

		if (!dropForiegnKeysLoop(conn)) 
		{
			closeConnection(conn);
			return false;
		}
		
		// Foreign keys from the old definitions have all been dropped before this loop changes any
		// table, and the new ones are created only after every group is done, so no table change
		// runs while old foreign keys are in place.
		for (int i = 0; i < tables.size(); i++)
		{             
			Tables tabs = tables.elementAt(i);
			//get the corresponding xml file from the old ddml 
			Tables oldDDMLTab = null;
			// The old definition is looked for under getUpgradeOldDDMLPath with the name from
			// getOriginFileNameForUpgrade(true). If loading fails and isFormerVersionFileWasInUse
			// is true, the name from getOriginFileNameForUpgrade(false) is tried; if neither
			// loads, oldDDMLTab stays null and the group is created instead of altered.
			String oldDDMPath = getUpgradeOldDDMLPath();
			//get old ddml file name
			String fileName = tabs.getOriginFileNameForUpgrade(true);
			String oldFileName = oldDDMPath + fileName;
			
			try
			{
				Document oldDoc = new XmlBuilder(oldFileName).getDocument();
				oldDDMLTab = new Tables(oldDoc, System.out, tabs.getsubStitutions(), dbmsType, dbVersion);
				m_outputHandler.reportProgress(currentWeight,100,"UPGRADE","START", 
											   descriptions.elementAt(i) + " ...");					
			}
	     	catch (Exception exp) 
	     	{
				//if we couldn't find the file and isFormerFileWasInUse in true, try with old file name
	     		if (tabs.isFormerVersionFileWasInUse())
				{
					try
					{
						oldFileName = oldDDMPath + tabs.getOriginFileNameForUpgrade(false);
						Document oldDoc = new XmlBuilder(oldFileName).getDocument();
						oldDDMLTab = new Tables(oldDoc, System.out, tabs.getsubStitutions(), dbmsType, dbVersion);	
					} 
					catch (Exception e) 
					{
						logger.info("old ddml file is null, install the schema. Tring to load file: " + oldFileName, exp);
					}
				}
	     		else 
	     		{		
	     			logger.info("old ddml file is null, install the schema: " + oldFileName, exp);
	     		}				      			
	     	}
			
			try
			{
				// upgrading ddml, using a 30 minute timeout
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, dbmsType, dbVersion,
	   									usePartitions, 4, 30, "schema creator", false, false);
				conT.setActivatePres(true);
				//If old file doesn't exist - execute a CREATE DDL
				if (oldDDMLTab == null)
				{
					tabs.executeDBMSSpecificDDL(dbmsType, dbVersion, usePartitions, conT, 
							acceptExistingObjects, logger, installationType);
				}
				//If old file exists - execute an ALTER DDL
				else
				{
					tabs.executeDBMSSpecificUpdateDDL(dbmsType, dbVersion, usePartitions, conT,
							acceptExistingObjects, logger, installationType, oldDDMLTab);
				}
			}
			catch (SqlDetailException sde)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sde.getMessage(), "\n", " ") + " with exception " + sde.getSQLException() + " on statement " + sde.getStatement());
				reportError(message);
				closeConnection(conn);
				return false;
			}
			catch (SQLException sqle)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sqle.getMessage(), "\n", " "));
				reportError(message);
				closeConnection(conn);
				return false;
			}
			catch (InvalidDbmsTypeException e)
			{
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameterSafe("dbtype", dbmsType);
				reportError(message);
				closeConnection(conn);
				return false;
			} 
			catch (Throwable th)
	 	    {
	 			UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
	 			message.setParameterSafe("message", StringUtil.findAndReplace(th.getMessage(), "\n", " "));
	 			reportError(message);
	 			closeConnection(conn);
	 			return false;
	 	    }
			
			currentWeight += weightIncrement;
		}
		// create the forieng keys
		if (!createForiegKeysLoop(conn)) 
		{
			closeConnection(conn);
			return false;
		}
		
        
		try
		{
			m_outputHandler.reportProgress(100,100,"UPGRADE","Finished",
								 "Upgrade schema ...");			
		} 
		catch (PssInternalException e)
		{
			logger.warning("Could not report progress", e);
		}
		closeConnection(conn);
		return true;
        
	}

	
	/** Returns the connection pool name for the given product
	 * @param specificProduct
	 */
	private String getpoolName(String specificProduct)
	{
		String poolName = null;
		//ORTUN uses a pool named after the instance and host
		if (specificProduct != null && specificProduct.equalsIgnoreCase("ORTUN"))
		{
			// For example, sid "orcl" and host "db1" give the pool name "orcl-db1".
			poolName = sid + "-" + host;	
		}
		//Otherwise use the generic pool name
		else 
		{
			poolName = "pw";
		}
		
		return poolName;
	}

	/** Creates the foreign keys of all tables
	 * @param conn
	 */
	private boolean createForiegKeysLoop(Connection conn)
	{
		// Runs the foreign key creation of each new table group in order; the first failure is
		// reported and stops the loop.
		for (int i = 0; i < tables.size(); i++)
		{
			Tables tabs = tables.elementAt(i);
			
			try
			{
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, dbmsType, dbVersion,
										usePartitions, 4, 30, "schema creator", false, false);
				conT.setActivatePres(true);
				tabs.executeDBMSSpecificCreateForiegnKeys(dbmsType, dbVersion,
						usePartitions, conn, acceptExistingObjects, logger, installationType);
			}
			catch (SqlDetailException sde)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sde.getMessage(), "\n", " ") + " with exception " + sde.getSQLException() + " on statement " + sde.getStatement());
				reportError(message);
				return false;
			}
			catch (SQLException sqle)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sqle.getMessage(), "\n", " "));
				reportError(message);
				return false;
			}
			catch (InvalidDbmsTypeException e)
			{
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameterSafe("dbtype", dbmsType);
				reportError(message);
				return false;
			} 
			catch (Throwable th)
	 	    {
	 			UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
	 			message.setParameterSafe("message", StringUtil.findAndReplace(th.getMessage(), "\n", " "));
	 			reportError(message);
	 			return false;
	 	    }
		}
		
		return true;
	}

	/** Drops the foreign keys described by the old ddml files
	 * @param conn
	 */
	private boolean dropForiegnKeysLoop(Connection conn)
	{
		// Foreign keys are dropped from the old definitions, found the same way as in
		// upgradeEntireSchema. A group with no old file under either name is skipped with
		// continue, and the first drop failure stops the loop.
		for (int i = 0; i < tables.size(); i++)
		{
			Tables tabs = tables.elementAt(i);
			String oldDDMPath = getUpgradeOldDDMLPath();
			//get old ddml file name
			String fileName = tabs.getOriginFileNameForUpgrade(true);
			String oldFileName = oldDDMPath + fileName;

			Tables oldDDMLTab = null;
			try 
			{
				Document oldDoc = new XmlBuilder(oldFileName).getDocument();
				oldDDMLTab = new Tables(oldDoc, System.out, tabs.getsubStitutions(), dbmsType, dbVersion);
			}
			catch (Exception exp) 
			{
				if (tabs.isFormerVersionFileWasInUse())
				{
					try
					{
						oldFileName = oldDDMPath + tabs.getOriginFileNameForUpgrade(false);
						Document oldDoc = new XmlBuilder(oldFileName).getDocument();
						oldDDMLTab = new Tables(oldDoc, System.out, tabs.getsubStitutions(), dbmsType, dbVersion);	
					} 
					catch (Exception e) 
					{
						continue;
					}
				}
				else
				{
					//We have a new ddml file
					continue;
				}
			}
			
			try
			{
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, dbmsType, dbVersion,
	   									usePartitions, 4, 30, "schema creator", false, false);
	   			conT.setActivatePres(true);
	   			//drop the foriegn key
	   			oldDDMLTab.executeDBMSSpecificDropForiengnKeys(dbmsType,dbVersion, usePartitions, conT,
						acceptExistingObjects, logger, installationType);
			}
			catch (SqlDetailException sde)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sde.getMessage(), "\n", " ") + " with exception " + sde.getSQLException() + " on statement " + sde.getStatement());
				reportError(message);
				return false;
			}
			catch (SQLException sqle)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sqle.getMessage(), "\n", " "));
				reportError(message);
				return false;
			}
			catch (InvalidDbmsTypeException e)
			{
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameterSafe("dbtype", dbmsType);
				reportError(message);
				return false;
			} 
			catch (Throwable th)
	 	    {
	 			UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
	 			message.setParameterSafe("message", StringUtil.findAndReplace(th.getMessage(), "\n", " "));
	 			reportError(message);
	 			return false;
	 	    }
		}
		return true;
	}


	public static void main(final String args[]) 
	{
		// Set before an installer is built, so it is in place for whichever mode runs.
		Table.patchEndOfStatementIndicator("^");
		try
		{		
			final SchemaInstaller installer = new SchemaInstaller(System.in, System.out);
			// A first argument equal to STEP_UPGRADE selects upgrade, and no argument or any other
			// value creates the schema. Exceptions are swallowed, so failures show up only through
			// reported messages and logs.
			if (args.length > 0 && args[0].equals(STEP_UPGRADE))
				installer.upgradeSchema();
			else
				installer.createSchema();
		}
		catch (final Exception e)
		{
		}
	}
}
