package com.sydalia.stubs.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SQL Server stand-in: the pools file's URL reaches it with Microsoft's driver loaded first, as the
 * installer does; it reports SQL Server 8.0, refuses a wrong password, and takes the project's T-SQL forms,
 * partitioned views among them.
 */
public class SqlServerStandInTest
{
	private static final String URL = "jdbc:sqlserver://localhost:1433;databaseName=pw";

	@BeforeAll
	static void startServer() throws Exception
	{
		DatabaseServer.startOnFreePort();
	}

	@AfterAll
	static void restoreDriverOrder() throws SQLException
	{
		// the server stays up for the tests that follow in this JVM; Microsoft's driver, loaded first below, goes back behind the stand-in for the tests that follow
		for (Driver driver : Collections.list(DriverManager.getDrivers()))
		{
			if (driver.getClass().getName().startsWith("com.microsoft."))
			{
				DriverManager.deregisterDriver(driver);
				DriverManager.registerDriver(driver);
			}
		}
	}

	@Test
	void answersAsSqlServer8WhenNoSqlServerDoes() throws Exception
	{
		// as the installer does: Microsoft's driver loaded by name, before the first connection
		DriverManager.registerDriver((Driver) Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
			.getDeclaredConstructor().newInstance());
		long start = System.currentTimeMillis();
		Connection con = DriverManager.getConnection(URL, "sa", "");
		assertTrue(System.currentTimeMillis() - start < 5000, "falls through to the stand-in quickly");
		assertEquals("Microsoft SQL Server", con.getMetaData().getDatabaseProductName());
		assertEquals("8.00.2039", con.getMetaData().getDatabaseProductVersion());
		assertEquals(SqlServerSyntax.EDITION, queryOne(con, "select cast (serverproperty ('Edition') as varchar)"));
		con.close();

		// DriverManager rethrows the first driver's error, which is Microsoft's when it comes first: ask the stand-in
		Properties login = new Properties();
		login.setProperty("user", "sa");
		login.setProperty("password", "wrong");
		SQLException wrong = assertThrows(SQLException.class, () -> new SqlServerStandInDriver().connect(URL, login));
		assertEquals(18456, wrong.getErrorCode());

		Connection master = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost;instance=x", "sa", "");
		ResultSet names = master.createStatement().executeQuery("SELECT name FROM master.dbo.sysdatabases ORDER BY name");
		StringBuffer list = new StringBuffer();
		while (names.next())
		{
			list.append(names.getString(1)).append(' ');
		}
		assertEquals("master pw ", list.toString());
		master.close();
	}

	@Test
	void takesTheProjectsTransactSql() throws Exception
	{
		Connection con = DriverManager.getConnection("jdbc:sqlserver://localhost;database=pw", "sa", "");
		Statement stmt = con.createStatement();
		stmt.execute("CREATE TABLE SSI_T (SSI_ID BIGINT IDENTITY NOT NULL, SSI_NAME VARCHAR(20) NULL,"
			+ " SSI_TIME DATETIME DEFAULT GETDATE() NOT NULL, CONSTRAINT SSI_PK PRIMARY KEY CLUSTERED (SSI_ID ASC)) ON [PRIMARY]");
		stmt.execute("CREATE UNIQUE NONCLUSTERED INDEX SSI_U ON SSI_T (SSI_NAME) WITH IGNORE_DUP_KEY");
		stmt.executeUpdate("INSERT INTO SSI_T (SSI_NAME) VALUES ('GETDATE() #a')");
		PreparedStatement update = con.prepareStatement("UPDATE SSI_T WITH (ROWLOCK) SET SSI_TIME = GETDATE() WHERE SSI_ID = ?");
		update.setInt(1, 1);
		assertEquals(1, update.executeUpdate());
		assertEquals("1 GETDATE() #a", queryOne(con, "SELECT CAST(SSI_ID AS VARCHAR(5)) + ' ' + SSI_NAME FROM SSI_T WITH(NOLOCK)"
			+ " WHERE SSI_TIME <= GETDATE() OPTION (KEEPFIXED PLAN)"));

		SQLException missing = assertThrows(SQLException.class, () -> stmt.execute("TRUNCATE TABLE #TMP_SSI"));
		assertEquals(4701, missing.getErrorCode());
		stmt.execute("CREATE TABLE #TMP_SSI (TMP_ID INTEGER IDENTITY(1,1) NOT NULL, SSI_NAME VARCHAR(20))");
		stmt.executeUpdate("INSERT INTO #TMP_SSI (SSI_NAME) SELECT SSI_NAME FROM SSI_T");
		assertEquals("1 GETDATE() #a", queryOne(con, "SELECT CAST(TMP_ID AS VARCHAR(5)) + ' ' + SSI_NAME FROM #TMP_SSI"));
		assertEquals(2714, assertThrows(SQLException.class, () -> stmt.execute("CREATE TABLE #TMP_SSI (A INT)")).getErrorCode());

		stmt.execute("DROP TABLE SSI_T");
		assertEquals(3701, assertThrows(SQLException.class, () -> stmt.execute("DROP TABLE SSI_T")).getErrorCode());
		con.close();
	}

	@Test
	void insertsIntoPartitionedViewsWhoseTablesComeBesideOpenTransactions() throws Exception
	{
		Connection con = DriverManager.getConnection("jdbc:sqlserver://localhost;database=pw", "sa", "");
		Connection load = DriverManager.getConnection("jdbc:sqlserver://localhost;database=pw", "sa", "");
		Statement stmt = con.createStatement();
		for (int day = 1; day <= 3; day++)
		{
			stmt.execute("CREATE TABLE SSV_" + day + " (SSV_TIME DATETIME NOT NULL CHECK (SSV_TIME >= convert(datetime,'2024-01-0" + day
				+ " 00:00:00',120) AND SSV_TIME < convert(datetime,'2024-01-0" + (day + 1) + " 00:00:00',120)), SSV_N INTEGER NULL) ON [PRIMARY]");
		}
		stmt.execute("CREATE VIEW SSV AS SELECT * FROM SSV_1");
		// a load's transaction stays open while another connection adds a table to the view, as SQL Server lets it
		load.setAutoCommit(false);
		load.createStatement().executeUpdate("INSERT INTO SSV (SSV_TIME, SSV_N) VALUES ('2024-01-01 10:00:00', 1)");
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> stmt.execute("ALTER VIEW SSV AS SELECT * FROM SSV_1 UNION ALL SELECT * FROM SSV_2"));
		load.createStatement().executeUpdate("INSERT INTO SSV (SSV_N, SSV_TIME) SELECT SSV_N + 1, '2024-01-02 10:00:00' FROM SSV_1");
		load.commit();
		stmt.execute("ALTER VIEW SSV AS SELECT * FROM SSV_1 UNION ALL SELECT * FROM SSV_2 UNION ALL SELECT * FROM SSV_3");
		stmt.executeUpdate("INSERT INTO SSV VALUES ('2024-01-03 10:00:00', 3)");
		assertEquals("1 2 3", queryOne(con, "SELECT (SELECT CAST(SSV_N AS VARCHAR(5)) FROM SSV_1) + ' ' + (SELECT CAST(SSV_N AS VARCHAR(5)) FROM SSV_2)"
			+ " + ' ' + (SELECT CAST(SSV_N AS VARCHAR(5)) FROM SSV_3) FROM SSV WHERE SSV_N = 1"));
		assertThrows(SQLException.class, () -> stmt.executeUpdate("INSERT INTO SSV VALUES ('2024-01-05 10:00:00', 5)"));
		stmt.execute("DROP VIEW SSV");
		for (int day = 1; day <= 3; day++)
		{
			stmt.execute("DROP TABLE SSV_" + day);
		}
		load.close();
		con.close();
	}

	@Test
	void insertsIntoAPartitionedViewWaitForItsRebuild() throws Exception
	{
		Connection con = DriverManager.getConnection("jdbc:sqlserver://localhost;database=pw", "sa", "");
		Connection load = DriverManager.getConnection("jdbc:sqlserver://localhost;database=pw", "sa", "");
		Statement stmt = con.createStatement();
		stmt.execute("CREATE TABLE SSR_1 (SSR_N INTEGER NOT NULL CHECK (SSR_N > 0))");
		stmt.execute("CREATE TABLE SSR_2 (SSR_N INTEGER NOT NULL CHECK (SSR_N <= 0))");
		stmt.execute("CREATE VIEW SSR AS SELECT * FROM SSR_1 UNION ALL SELECT * FROM SSR_2");
		PreparedStatement insert = load.prepareStatement("INSERT INTO SSR (SSR_N) VALUES (?)");
		// another connection rebuilds the view meanwhile: an insert prepared or run now waits for the rebuild
		FutureTask<Void> rebuilds = new FutureTask<Void>(() -> {
			for (int i = 0; i < 20; i++)
			{
				stmt.execute("ALTER VIEW SSR AS SELECT * FROM SSR_1 UNION ALL SELECT * FROM SSR_2");
			}
			return null;
		});
		new Thread(rebuilds).start();
		for (int i = 1; i <= 200; i++)
		{
			insert.setInt(1, i);
			insert.executeUpdate();
			load.prepareStatement("INSERT INTO SSR (SSR_N) VALUES (0)").executeUpdate();
		}
		rebuilds.get();
		assertEquals("200 200", queryOne(con, "SELECT (SELECT CAST(COUNT(*) AS VARCHAR(5)) FROM SSR_1) + ' ' + (SELECT CAST(COUNT(*) AS VARCHAR(5)) "
			+ "FROM SSR_2) FROM SSR_1 WHERE SSR_N = 1"));
		stmt.execute("DROP VIEW SSR");
		stmt.execute("DROP TABLE SSR_1");
		stmt.execute("DROP TABLE SSR_2");
		load.close();
		con.close();
	}

	private static String queryOne(Connection con, String sql) throws SQLException
	{
		ResultSet rs = con.createStatement().executeQuery(sql);
		rs.next();
		return rs.getString(1);
	}
}
