package com.sydalia.shared.connectionpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sydalia.shared.MainRunner;
import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.connectionpool.utils.CheckIsPartitionedScript;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;

/**
 * The pools of the shipped registry on the database stand-in, alias pools, and the pool tools run as their
 * users run them from i3root: ConnectionPoolMove and CheckIsPartitionedScript.
 */
public class PoolToolsTest
{
	private static final String POOLS = "registry/connection-pools/jdbc/pools/";
	private static final Path POOLS_FILE = Paths.get("products/i3fp/registry/connection-pools/jdbc/pools.xml");

	@BeforeAll
	public static void startDatabase() throws Exception
	{
		StandInDatabase.start();
	}

	@Test
	public void poolsPwAndHsqlGiveWorkingConnections() throws Exception
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection pw = cm.getConnection("pw");
		Connection hsql = cm.getConnection("hsql");
		try
		{
			assertTrue(pw.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES").next());
			assertEquals("HSQL Database Engine", hsql.getMetaData().getDatabaseProductName());
			assertTrue(hsql.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES").next());
		}
		finally
		{
			cm.freeConnection(pw);
			cm.freeConnection(hsql);
		}
	}

	@Test
	public void eachPoolKeepsItsOwnKeepAlive() throws Exception
	{
		byte[] saved = Files.readAllBytes(POOLS_FILE);
		try
		{
			// two more pools on pw's database: one with keep-alive off, then one without the setting whose free connections expire at once
			String pools = new String(saved, "UTF-8");
			String pw = pools.substring(pools.indexOf("<pw>") + 4, pools.indexOf("</pw>"));
			Files.write(POOLS_FILE, pools.replace("</pools>", "<pw-unkept>" + pw.replace("<keep-alive>1", "<keep-alive>0") + "</pw-unkept>"
					+ "<pw-kept>" + pw.replace("<keep-alive>1</keep-alive>", "<time-to-keep-connection>-1</time-to-keep-connection>")
					+ "</pw-kept></pools>").getBytes("UTF-8"));
			ConnectionManager cm = ConnectionManager.getInstance();
			cm.freeConnection(cm.getConnection("pw-unkept"));
			Connection kept = cm.getConnection("pw-kept");
			assertFalse(((ConnectionTimestamp) kept).isConnectionOverDue());
			cm.freeConnection(kept);
		}
		finally
		{
			Files.write(POOLS_FILE, saved);
		}
	}

	@Test
	public void addPoolMakesAnAliasOfAnEqualPoolThatTheManagerResolves() throws Exception
	{
		ConnectionPoolsDefinition cpd = ConnectionPoolsDefinition.getInstance();
		String password = new I3Encrypt().encrypt("");
		// same type, host, port and database as pool pw (the compare items): an alias of pw
		cpd.addPool("pw-again", DBTypes.getDBType("mssql"), "8.0", "sa", password, "localhost", 1433, "pw", 30, 10000, 0,
				false, true, null, null);
		assertEquals("pw", QuickRegistry.getValue(POOLS + "pw-again/alias"));

		ConnectionManager cm = ConnectionManager.getInstance();
		assertEquals("pw", cm.getOriginalPoolName("pw-again"));
		assertEquals("mssql", cm.getPoolType("pw-again"));
		Connection con = cm.getConnection("pw-again");
		assertEquals("pw", ((ConnectionTimestamp) con).getPoolName());
		cm.freeConnection(con);

		// the name of an existing pool on another server is refused
		assertThrows(ConnectionPoolException.class, () -> cpd.addPool("pw", DBTypes.getDBType("mssql"), "8.0", "sa",
				password, "otherhost", 1433, "pw", 30, 10000, 0, false, true, null, null));
	}

	@Test
	public void addPoolWithAPlainPasswordKeepsItEncryptedInTheRegistry() throws Exception
	{
		byte[] saved = Files.readAllBytes(POOLS_FILE);
		try
		{
			// pool pw again with a new password given in plain text (decrypted): its update is written encrypted
			ConnectionPoolsDefinition.getInstance().addPool("pw", DBTypes.getDBType("mssql"), "8.0", "sa", "new-password", "localhost",
					1433, "pw", 30, 10000, 0, true, true, null, null);
			assertEquals("new-password", new I3Encrypt().decrypt(QuickRegistry.getValue(POOLS + "pw/password")));
		}
		finally
		{
			Files.write(POOLS_FILE, saved);
		}
	}

	@Test
	public void connectionPoolMoveRebuildsUrlAndSignatureOfThePools() throws Exception
	{
		byte[] saved = Files.readAllBytes(POOLS_FILE);
		try
		{
			String hsqlUrl = QuickRegistry.getValue(POOLS + "hsql/url");
			MainRunner.runHere(ConnectionPoolMove.class);
			assertEquals("jdbc:sqlserver://localhost;database=pw", QuickRegistry.getValue(POOLS + "pw/url"));
			assertEquals(new I3Encrypt().encrypt("pwlocalhostpw"), QuickRegistry.getValue(POOLS + "pw/signature-password"));
			// the system pool hsql is left alone
			assertEquals(hsqlUrl, QuickRegistry.getValue(POOLS + "hsql/url"));
			assertEquals(null, QuickRegistry.getValue(POOLS + "hsql/signature-password"));

			// one pool, named directly or through an alias
			QuickRegistry.setValue(POOLS + "pw/db-name", "pw2");
			QuickRegistry.setValue(POOLS + "pw-moved/alias", "pw");
			MainRunner.runHere(ConnectionPoolMove.class, "pw-moved");
			assertEquals("jdbc:sqlserver://localhost;database=pw2", QuickRegistry.getValue(POOLS + "pw/url"));
			assertEquals(new I3Encrypt().encrypt("pwlocalhostpw2"), QuickRegistry.getValue(POOLS + "pw/signature-password"));
		}
		finally
		{
			Files.write(POOLS_FILE, saved);
		}
	}

	@Test
	public void checkIsPartitionedScriptReportsThePartitionsOfPw() throws Exception
	{
		String out = MainRunner.runChild(CheckIsPartitionedScript.class, null);
		assertEquals("+isPartition false\n+SUCCESS\n+\n+OK\n", out);

		// a wrong password in pool pw: the error of the script
		byte[] saved = Files.readAllBytes(POOLS_FILE);
		try
		{
			QuickRegistry.setValue(POOLS + "pw/password", new I3Encrypt().encrypt("wrong"));
			out = MainRunner.runChild(CheckIsPartitionedScript.class, null);
			assertTrue(out.startsWith("+FAIL\n+8557:Error in getting partition status from PW."), out);
		}
		finally
		{
			Files.write(POOLS_FILE, saved);
		}
	}
}
