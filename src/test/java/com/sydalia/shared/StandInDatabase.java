package com.sydalia.shared;

import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.stubs.mssql.DatabaseServer;

/**
 * Starts the database stand-in server of the tests once per JVM, on a free port, and points the
 * "hsql" pool of the test's registry copy at it (pool "pw" reaches it through the stand-in driver).
 */
public class StandInDatabase
{
	public static synchronized void start() throws Exception
	{
		DatabaseServer.startOnFreePort();
		QuickRegistry.setValue("registry/connection-pools/jdbc/pools/hsql/url",
				"jdbc:hsqldb:hsql://localhost:" + DatabaseServer.getPort() + "/infra");
	}
}
