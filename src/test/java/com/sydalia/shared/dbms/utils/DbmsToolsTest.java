/*
 * Runs SQLScriptHandler in two ways: as a program over the pools, and directly on HSQLDB in-memory
 * databases wrapped in ConnectionTimestamp under a chosen dbms name. It then checks which
 * statements took effect. The dbms name decides which mark ends a statement. The last argument of
 * run decides whether a script survives errors from creating an object that exists or dropping one
 * that doesn't. DecryptUtility, MssqlDatabasesDetector and MssqlDBVersionVerifier are checked only
 * by their output lines, built from LOGIN plus a password line.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sydalia.shared.MainRunner;
import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.install.LoginVerifier;
import com.sydalia.shared.dbms.install.MssqlDBVersionVerifier;
import com.sydalia.shared.dbms.install.MssqlDatabasesDetector;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;

/**
 * The script and database tools run as their users run them from i3root, against the database stand-in:
 * SQLScriptHandler (statement splitting, "exists" errors ignored), DecryptUtility, MssqlDatabasesDetector and
 * MssqlDBVersionVerifier (stdin parameters; a wrong password, a missing parameter, an unsupported version).
 */
public class DbmsToolsTest
{
	/**
	 * Each test appends a password line to this: empty after "password " to log in, or "wrong" to
	 * make the connection fail.
	 */
	private static final String LOGIN = "dbms mssql\nhost localhost\ninstanceName localhost\nuserid sa\n";

	@BeforeAll
	public static void startDatabase() throws Exception
	{
		StandInDatabase.start();
		// the install parameters that SQLScriptHandler substitutes (the installer leaves them in the registry)
		QuickRegistry.createDir("registry/products/pw/focalpoint");
		QuickRegistry.createDir("registry/products/pw/focalpoint/database");
	}

	/** @return the path of a new script file, dir/name, holding text */
	private static String script(File dir, String name, String text) throws Exception
	{
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void sqlScriptHandlerRunsScriptsOnPwAndHsqlIgnoringExistsErrors() throws Exception
	{
		// T-SQL on pw (the stand-in): errors 2714 and 3701; HSQLDB's own on hsql: -5504 and -5501
		String[][] runs = { { "pw", "mssql", "CREATE TABLE PW_SSH_TEST (ID INT NOT NULL PRIMARY KEY CLUSTERED) ON [PRIMARY]" },
				{ "hsql", "hsql", "CREATE TABLE IN_SSH_TEST (ID INT NOT NULL PRIMARY KEY)" } };
		File dir = Files.createTempDirectory("scripts").toFile();
		for (String[] run : runs)
		{
			// The third word of the CREATE statement is the table name, such as PW_SSH_TEST.
			String table = run[2].split(" ")[2];
			// T: the script of the pool's dbms, <name>_<dbms>.sql, runs
			script(dir, "create_" + run[1] + ".sql", "prompt the test table\n" + run[2] + "\nGO\n" + run[2] + "\nGO\n"
					+ "INSERT INTO " + table + " (ID) VALUES (1); INSERT INTO " + table + " (ID) VALUES (2);\n"
					+ "select ID from " + table + " order by ID;\nDROP TABLE " + table + ";\nDROP TABLE " + table + ";\n");
			// create.sql itself is never written; only the dbms-named files exist in dir.
			String path = new File(dir, "create.sql").getPath();
			// PWTEST names the log, and express ends the log file's name, as the search below
			// shows.
			assertEquals("+OK\n", MainRunner.runHere(SQLScriptHandler.class, run[0], path, "PWTEST", "T", "express"), run[0]);

			// any other error fails the script
			String failing = script(dir, "failing.sql", "CREATE TABLE " + table + " (ID INT NOT NULL PRIMARY KEY);\n"
					+ "INSERT INTO " + table + " (ID) VALUES (1);\nINSERT INTO " + table + " (ID) VALUES (1);\n");
			String out = MainRunner.runHere(SQLScriptHandler.class, run[0], failing, "PWTEST");
			assertTrue(out.startsWith("+FAIL\n+1605:XXX\n+PARAM action=Failure in running sql script Recieved error"), out);
			assertTrue(out.contains("error code: -104"), out);
			// This drops the table the failing script left, so the next run starts without it.
			MainRunner.runHere(SQLScriptHandler.class, run[0], script(dir, "drop.sql", "DROP TABLE " + table + ";\n"), "PWTEST");
		}
		// the log: prompts and the rows of the SELECTs
		File[] logs = new File(SQLScriptHandler.LOG_FOLDER).listFiles((folder, name) -> name.startsWith("PWTEST.sqlscript.")
				&& name.endsWith(".log.express"));
		assertTrue(logs.length > 0);
		String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		// The prompt is logged without the word prompt, followed by the select statement's text.
		assertTrue(log.startsWith("the test table\nselect ID from "), log);
		// Each selected value is padded to 30 characters, then followed by a blank.
		assertTrue(log.contains(String.format("\n%-30s \n%-30s \n", "1", "2")), log);
		assertEquals("0", QuickRegistry.getValue(SQLScriptHandler.IS_PW_DB_ENTERPRISE_EDITION_REGISTRY_URL));
	}

	@Test
	public void scriptStatementsEndAtTheMarkOfTheirDbms() throws Exception
	{
		// The remark and prompt lines each hold a CREATE TABLE that must not run. SPLIT's CREATE
		// spans two lines. The second block holds two statements ended by semicolons on one line
		// and a two-line INSERT without one, and %1$s is where the dbms mark goes.
		String body = "-- CREATE TABLE REMARK (ID INT)\nprompt CREATE TABLE PROMPT (ID INT)\n"
				+ "CREATE TABLE SPLIT (ID INT,\n  NAME VARCHAR(20))\n%1$s\n"
				+ "INSERT INTO SPLIT VALUES (1, 'a'); INSERT INTO SPLIT VALUES (2, 'b');\nINSERT INTO SPLIT\n VALUES (3, 'c')\n%1$s\n";
		// Oracle's mark is a lone /, while SQL Server's is GO in either case.
		String[][] dbms = { { "oracle", "/" }, { "mssql", "GO" }, { "mssql", "go" } };
		for (int i = 0; i < dbms.length; i++)
		{
			// Each pass uses a new in-memory database name, so no pass sees another pass's tables.
			Connection driverCon = DriverManager.getConnection("jdbc:hsqldb:mem:split" + i, "SA", "");
			ConnectionTimestamp con = new ConnectionTimestamp(driverCon, dbms[i][0], "10", false, 4, 15, "test", false, false);
			String text = String.format(body, dbms[i][1]);
			new SQLScriptHandler().run(con, text, "PW", false);
			// remarks and prompts are not run
			ResultSet rs = driverCon.createStatement().executeQuery(
					"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			rs = driverCon.createStatement().executeQuery("SELECT COUNT(*), SUM(ID) FROM SPLIT");
			assertTrue(rs.next());
			// 3 rows with IDs 1 + 2 + 3 = 6 show that all three INSERTs ran, both the
			// semicolon-separated ones and the two-line one.
			assertEquals(3, rs.getInt(1), dbms[i][0] + " " + dbms[i][1]);
			assertEquals(6, rs.getInt(2));
			// the other dbms' mark is no end: it stays in the statement
			String other = dbms[i][0].equals("oracle") ? "mssql" : "oracle";
			ConnectionTimestamp con2 = new ConnectionTimestamp(DriverManager.getConnection("jdbc:hsqldb:mem:nosplit" + i,
					"SA", ""), other, "10", false, 4, 15, "test", false, false);
			// Under the other dbms the mark stays inside a statement's text, and the run throws.
			assertThrows(Exception.class, () -> new SQLScriptHandler().run(con2, text, "PW", false));
			con.close();
			con2.close();
		}
	}

	@Test
	public void existsErrorsFailTheScriptWhenNotAccepted() throws Exception
	{
		Connection driverCon = DriverManager.getConnection("jdbc:hsqldb:mem:exists", "SA", "");
		ConnectionTimestamp con = new ConnectionTimestamp(driverCon, "hsql", "2.7", false, 4, 15, "test", false, false);
		String twice = "CREATE TABLE TWICE (ID INT);\nCREATE TABLE TWICE (ID INT);\n";
		// With false, the second CREATE's error ends the run with an exception.
		assertThrows(Exception.class, () -> new SQLScriptHandler().run(con, twice, "PW", false));
		// With true, the same script plus a repeated DROP completes, even though the repeats fail
		// on the object's existence.
		new SQLScriptHandler().run(con, twice + "DROP TABLE TWICE;\nDROP TABLE TWICE;\n", "PW", true);
		con.close();
	}

	@Test
	public void decryptUtilityPrintsTheStoredFormOfItsArgument() throws Exception
	{
		String out = MainRunner.runHere(DecryptUtility.class, "secret");
		assertTrue(out.startsWith("signature: "), out);
		// The text after "signature: " decrypts back to the argument; trim drops the line end.
		assertEquals("secret", new I3Encrypt().decrypt(out.substring("signature: ".length()).trim()));
	}

	@Test
	public void mssqlDatabasesDetectorListsTheDatabasesOfTheInstance() throws Exception
	{
		// With an empty password, the version and each database come out as "path value" lines
		// under the given paths, numbered A1, A2. Each line is followed by +SUCCESS and an empty +
		// line.
		String out = MainRunner.runChild(MssqlDatabasesDetector.class, LOGIN + "password \npath pw/db\nversionPath pw/version\n");
		assertTrue(out.contains("+pw/version 8.00.2039\n+SUCCESS\n+\n+pw/db/A1 master\n+SUCCESS\n+\n+pw/db/A2 pw\n+SUCCESS\n+\n"), out);

		out = MainRunner.runChild(MssqlDatabasesDetector.class, LOGIN + "password wrong\npath pw/db\nversionPath pw/version\n");
		// A failed login reports the reason, and no line is followed by +SUCCESS.
		assertTrue(out.contains("+FAIL\n+17364:Error connecting to the instance because: %reason%\n+PARAM reason="), out);
		assertFalse(out.contains("+SUCCESS"), out);

		// Without a path line, the detector fails and names that parameter.
		out = MainRunner.runChild(MssqlDatabasesDetector.class, LOGIN + "password \nversionPath pw/version\n");
		assertTrue(out.endsWith("+FAIL\n+17301:Error getting %parameter% for %module%\n+PARAM parameter=path\n"
				+ "+PARAM module=detecting databases\n"), out);
	}

	@Test
	public void aValueIsReplacedAtEachOfItsPlaceholders() throws Exception
	{
		Connection driverCon = DriverManager.getConnection("jdbc:hsqldb:mem:replace", "SA", "");
		ConnectionTimestamp con = new ConnectionTimestamp(driverCon, "hsql", "2.7", false, 4, 15, "test", false, false);
		SQLScriptHandler handler = new SQLScriptHandler();
		// In the script the name is written as ~partition-name~, and both places in the one INSERT
		// are replaced.
		handler.addReplacedValues("partition-name", "PWJH_2024_01_01");
		handler.run(con, "CREATE TABLE PARTS (A VARCHAR(20), B VARCHAR(20));\n"
				+ "INSERT INTO PARTS VALUES ('~partition-name~', '~partition-name~');\n", "PW", false);
		ResultSet rs = driverCon.createStatement().executeQuery("SELECT A, B FROM PARTS");
		assertTrue(rs.next());
		assertEquals("PWJH_2024_01_01 PWJH_2024_01_01", rs.getString(1) + " " + rs.getString(2));
		con.close();
	}

	@Test
	public void mssqlDbVersionVerifierAcceptsOnlyTheSupportedVersions() throws Exception
	{
		// With sa and an empty password, the server's version is accepted and +OK is the whole
		// output.
		assertEquals("+OK\n", MainRunner.runChild(MssqlDBVersionVerifier.class, LOGIN + "password \n"));

		String out = MainRunner.runChild(MssqlDBVersionVerifier.class, LOGIN + "password wrong\n");
		assertTrue(out.startsWith("+FAIL\n+17364:Error connecting to the instance because: %reason%\n+PARAM reason="), out);

		// LOGIN is not used here because it holds the userid line that this run leaves out.
		out = MainRunner.runChild(MssqlDBVersionVerifier.class, "dbms mssql\nhost localhost\ninstanceName localhost\npassword \n");
		assertEquals("+FAIL\n+17301:Error getting %parameter% for %module%\n+PARAM parameter=userid\n"
				+ "+PARAM module=verify mssql\n", out);

		// the versions list: 8.00.2039 is 8.0's, 7.00 none of them
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// 8.00.2039, the version the detector reports for this server, is accepted; 7.00.1063 is
		// rejected with message 8216.
		LoginVerifier.setDdbVersion("8.00.2039");
		assertTrue(LoginVerifier.isValidVersion(new PrintStream(answer, true), "registry/products/pw/versions/parameters/mssql"));
		LoginVerifier.setDdbVersion("7.00.1063");
		assertFalse(LoginVerifier.isValidVersion(new PrintStream(answer, true), "registry/products/pw/versions/parameters/mssql"));
		assertTrue(answer.toString().startsWith("+FAIL\n+8216:Database version %version% may not supported"), answer.toString());
		assertTrue(answer.toString().contains("+PARAM version=7.00.1063\n+PARAM list=~   * SQL Server 2000~   * SQL Server 2005"),
				answer.toString());
	}
}
