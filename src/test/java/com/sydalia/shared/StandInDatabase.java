package com.sydalia.shared;

import java.sql.Connection;
import java.sql.Statement;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.install.SchemaInstaller;
import com.sydalia.shared.dbms.utils.SQLScriptHandler;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.stubs.mssql.DatabaseServer;

/**
 * Starts the database stand-in server of the tests once per JVM, on a free port, and points the
 * "hsql" pool of the test's registry copy at it (pool "pw" reaches it through the stand-in driver);
 * installs the PW schema in it once per JVM.
 */
public class StandInDatabase
{
	/** the schema installer's parameters (stdin) for the PW schema in the stand-in's database "pw" */
	public static final String PW_INSTALL_PARAMETERS = "product pw\ndbms mssql\nhost localhost\nsid pw\n"
			+ "instanceName localhost\nuserid sa\npassword \nos_flavor Linux\nstats-fg-name PRIMARY\n";

	/**
	 * Once-per-JVM flags, read and set only inside the class-synchronized methods.
	 */
	private static boolean s_pwInstalled = false;
	private static boolean s_infraInstalled = false;

	public static synchronized void start() throws Exception
	{
		DatabaseServer.startOnFreePort();
		QuickRegistry.setValue("registry/connection-pools/jdbc/pools/hsql/url",
				"jdbc:hsqldb:hsql://localhost:" + DatabaseServer.getPort() + "/infra");
	}

	/**
	 * Starts the stand-in and installs the PW schema in it through SchemaInstaller, as its user runs it,
	 * unless this JVM did already.
	 */
	public static synchronized void installPwSchema() throws Exception
	{
		start();
		if (!s_pwInstalled)
		{
			// The installer runs in a child JVM and reads the parameters above from its stdin.
			String output = MainRunner.runChild(SchemaInstaller.class, PW_INSTALL_PARAMETERS);
			// Success is recognized only by the completion line; any other output fails with the
			// installer's full output.
			if (!output.contains("+100 100 CREATE END Schema creation completed successfully."))
			{
				throw new IllegalStateException("The PW schema install failed:\n" + output);
			}
			// The flag is set only after success, so a failed install is retried on the next call.
			s_pwInstalled = true;
		}
	}

	/**
	 * Starts the stand-in and creates the infra tables in pool hsql with the shipped script, as the
	 * README does, unless this JVM did already (it installs the PW schema first: the script handler reads its parameters).
	 */
	public static synchronized void installInfraSchema() throws Exception
	{
		installPwSchema();
		if (!s_infraInstalled)
		{
			// The shipped infra script runs on pool hsql; "+OK" in the output marks success.
			String output = MainRunner.runChild(SQLScriptHandler.class, null, "hsql", "products/dbms/files/infra/in_schema.sql", "IN");
			if (!output.contains("+OK"))
			{
				throw new IllegalStateException("The infra schema script failed:\n" + output);
			}
			s_infraInstalled = true;
		}
	}

	/**
	 * Runs the statements on a connection of the pool, and commits them.
	 */
	public static void execute(String pool, String... statements) throws Exception
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection(pool);
		try
		{
			Statement stmt = con.createStatement();
			for (String statement : statements)
			{
				stmt.execute(statement);
			}
			stmt.close();
			// The statements are committed as a batch only after all of them ran.
			con.commit();
		}
		finally
		{
			// The connection goes back to the pool even when a statement fails.
			cm.freeConnection(con);
		}
	}
}
