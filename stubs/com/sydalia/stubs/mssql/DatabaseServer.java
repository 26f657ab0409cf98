package com.sydalia.stubs.mssql;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.hsqldb.Database;
import org.hsqldb.server.Server;
import org.hsqldb.server.ServerConstants;

/**
 * Stand-in for the database servers of the warehouse: one HSQLDB server on localhost that serves
 * "pw", the warehouse, in HSQLDB's SQL Server syntax mode (reached through SqlServerStandInDriver),
 * "master", SQL Server's system database that the installer's tools connect to (in memory, it holds nothing),
 * and "infra", the infra focal point's own database of pool "hsql" (plain HSQLDB).
 * Its files are under db/ of the working directory (i3root); its port is the system property pw.hsqldb.port,
 * 9001 by default (the port of the hsql pool's URL). From i3root:
 * java -cp '../target/classes:../target/lib/*' com.sydalia.stubs.mssql.DatabaseServer
 */
public class DatabaseServer
{
	public static final String PORT_PROPERTY = "pw.hsqldb.port";

	/** the SQL Server databases served, as master..sysdatabases lists them */
	static final String[] SQL_SERVER_DATABASES = {"master", "pw"};

	private static Server s_server = null;

	/**
	 * @return the port of the server: the system property pw.hsqldb.port, or 9001
	 */
	public static int getPort()
	{
		return Integer.getInteger(PORT_PROPERTY, 9001).intValue();
	}

	/**
	 * Starts the server in this JVM on getPort(), unless it runs already.
	 * @throws IllegalStateException when it cannot start (e.g. the port is taken)
	 */
	public static synchronized void start()
	{
		if (s_server != null)
		{
			return;
		}
		Server server = new Server();
		server.setSilent(true);
		server.setNoSystemExit(true);
		server.setAddress("localhost");
		server.setPort(getPort());
		// reads of committed rows, as SQL Server's, and table locks for writes: in HSQLDB's row-lock mode (mvcc) a DDL
		// statement waits for every other session's transaction, where SQL Server's does not (the loaders create
		// partition tables on a connection of their own while their load's transaction is open)
		server.setDatabaseName(0, "pw");
		server.setDatabasePath(0, "file:db/pw;sql.syntax_mss=true;hsqldb.tx=mvlocks");
		server.setDatabaseName(1, "master");
		server.setDatabasePath(1, "mem:master;sql.syntax_mss=true");
		server.setDatabaseName(2, "infra");
		server.setDatabasePath(2, "file:db/infra");
		server.start();
		if (server.getState() != ServerConstants.SERVER_STATE_ONLINE)
		{
			throw new IllegalStateException("the HSQLDB server cannot start on port " + getPort(), server.getServerError());
		}
		s_server = server;
	}

	/**
	 * For tests: sets pw.hsqldb.port to a free port and starts the server there, unless it runs already.
	 * @throws IOException when no free port is found
	 */
	public static synchronized void startOnFreePort() throws IOException
	{
		if (s_server != null)
		{
			return;
		}
		ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		System.setProperty(PORT_PROPERTY, String.valueOf(probe.getLocalPort()));
		probe.close();
		start();
	}

	/**
	 * Closes the databases (their files written out) and stops the server.
	 */
	public static synchronized void stop()
	{
		if (s_server != null)
		{
			s_server.shutdownWithCatalogs(Database.CLOSEMODE_NORMAL);
			s_server = null;
		}
	}

	public static void main(String[] args)
	{
		start();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				DatabaseServer.stop();
			}
		});
		System.out.println("HSQLDB server on localhost:" + getPort() + ": pw (SQL Server stand-in), master, infra");
	}
}
