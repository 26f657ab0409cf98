/*
 * Starts a PW focal point and an infra focal point inside the test JVM, on loopback ports chosen
 * at setup, and drives their request handlers through ClientRequestor over the PW route. Setup
 * seeds installation rows, copies pool pw into a pw-upgraded pool aimed at database master, and
 * edits the registry copy so that SLICE_SIZE_SETTINGS messages reach SliceSizeRecorder, which
 * records environment ids in the shared static vector. Each test seeds tables through sql, calls a
 * handler with send, then reads the result back with query or from the registry. Edits to shared
 * files, passwords and pools are undone in finally blocks so later tests see the shipped state,
 * and drainInformer holds assertions until asynchronous informer messages have been delivered.
 */
package com.sydalia.shared.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.MainRunner;
import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.utils.CheckConnections;
import com.sydalia.shared.dbms.normalize.NormalizeCommunicationWrapper;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.AbstractSliceSizeRequestHandler;
import com.sydalia.shared.pw.PwFocalPointNotifier;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.agents.AgentKeyCreator;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.db.Installation;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.stubs.mssql.DatabaseServer;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PW focal point as PreciseServer.main starts it, with the infra focal point, in this JVM on free ports of
 * the registry copy, after the stand-in with the PW schema: each handler of its request table reached through
 * ClientRequestor on data put in the stand-in; the informer, permissions, agents and controller rules behind them.
 */
public class PwFocalPointTest
{
	/**
	 * Registry path prefix of the pool definitions, so POOLS + "pw/password" addresses one
	 * attribute of one pool.
	 */
	private static final String POOLS = "registry/connection-pools/jdbc/pools/";
	/**
	 * Directory of the registry files on disk, relative to the working directory; edit rewrites
	 * files under it.
	 */
	private static final String REGISTRY = "products/i3fp/registry/";
	/**
	 * Directory where the reload test writes its temporary control file and table file.
	 */
	private static final String DDMLS = "products/dbms/files/tables_definition/";
	/**
	 * Route that every ClientRequestor in this class uses to reach the PW focal point instead of
	 * the default infra one.
	 */
	private static final String PW_ROUTE = "/product_n_code/PW/FP";
	/**
	 * Built once in startFocalPoints and stopped in stopFocalPoints, so all tests share the same
	 * running servers.
	 */
	private static PreciseServer s_pw;
	private static PreciseServer s_in;
	/**
	 * A Vector, because SliceSizeRecorder appends from the informer's delivery thread while the
	 * test thread reads and removes; entries of -1 are drainInformer's markers.
	 */
	static Vector<Integer> s_sliceSizeEnvs = new Vector<Integer>();

	@BeforeAll
	static void startFocalPoints() throws Exception
	{
		// The infra schema must exist before the inserts below and before the servers start.
		StandInDatabase.installInfraSchema();
		// controllerAndInstallationAnswerFromTheirData expects installation 4 to be per instance
		// and an agent, and installation 3 to be neither.
		sql(ConnectionManager.getInstance().getConnection("hsql"), "INSERT INTO PS_INIT_INSTALLATION_TYPE VALUES ('SQCL', 'T', 'T', 'F')",
				"INSERT INTO PS_INLL_INSTALLATION VALUES (3, 'PW', 'FP', 'F')", "INSERT INTO PS_INLL_INSTALLATION VALUES (4, 'SQ', 'SQCL', 'F')");
		// Ports are written before the PreciseServer objects are built. freePort closes its probe
		// first, so the port is only free at the moment it is checked.
		QuickRegistry.setValue("registry/communication/ports/PW", freePort());
		QuickRegistry.setValue("registry/communication/ports/IN", freePort());
		// the old schema's pool (here in database master) that UpgradeSchemaPerInstance reads
		Iterator<?> pw = QuickRegistry.getTree(POOLS + "pw").getChildren().iterator();
		// Each child element of pool pw is copied by name and text, so pw-upgraded starts as a
		// duplicate of pw whose url is then overridden.
		while (pw.hasNext())
		{
			Element e = (Element) pw.next();
			QuickRegistry.setValue(POOLS + "pw-upgraded/" + e.getName(), e.getText());
		}
		// Only the url differs from pw. It points at database master, where
		// upgradeSchemaPerInstanceCopiesTheOldInstanceRows creates the old instance's tables.
		QuickRegistry.setValue(POOLS + "pw-upgraded/url", "jdbc:sqlserver://localhost;databaseName=master");
		// a receiver of SLICE_SIZE_SETTINGS (the first commit has none)
		edit(REGISTRY + "products/pw/requests.xml", "</requests>", "<request code=\"pw-test-slice-size\" class=\""
				+ SliceSizeRecorder.class.getName() + "\"/></requests>");
		// Routes SLICE_SIZE_SETTINGS to the request just added. The replace must match the
		// self-closing message element exactly; if it does not match, no handler is registered and
		// drainInformer fails after its wait.
		edit(REGISTRY + "informer/messages.xml", "<message code=\"SLICE_SIZE_SETTINGS\"/>",
				"<message code=\"SLICE_SIZE_SETTINGS\"><handler product=\"PW\" request=\"pw-test-slice-size\"/></message>");
		// The static flags are set before the servers are built and cleared in stopFocalPoints,
		// because they outlive this class.
		PwFocalPointNotifier.inPwFP = true;
		CommunicationForI3FP.inI3FP = true;
		s_pw = new PreciseServer("PW");
		s_pw.startListeners();
		s_in = new PreciseServer("IN");
		s_in.startListeners();
	}

	@AfterAll
	static void stopFocalPoints()
	{
		s_pw.stop();
		s_in.stop();
		// Cleared only after both servers stopped, so later code in the same JVM no longer runs in
		// focal point mode.
		PwFocalPointNotifier.inPwFP = false;
		CommunicationForI3FP.inI3FP = false;
	}

	@Test
	void checkConnectionsAnswersPartitionsAndScansPools() throws Exception
	{
		// MainRunner.runHere returns what CheckConnections printed; the answer to its request id 1
		// must report USE_PARTITIONS false.
		assertTrue(MainRunner.runHere(CheckConnections.class).contains("<response id=\"1\"><USE_PARTITIONS>false</USE_PARTITIONS></response>"));
		// Only the fixed header and the line for pool pw are checked, because the connection
		// counts depend on what other tests hold.
		String scan = send("pw-dbms-connections", "<request id=\"2\"/>");
		assertTrue(scan.startsWith("scanning connection pools ...\nthere are "), scan);
		assertTrue(scan.contains("Checking pool \"pw\" :\n\t free connections: "), scan);
	}

	/**
	 * Both handlers answer only a finished progress report. send strips the XML declaration and
	 * normalizes line ends, so an exact compare works.
	 */
	@Test
	void textHandlersAnswerTheirProgress() throws Exception
	{
		// in the PW focal point GuiUpdHourMap leaves the hour groups alone, as its code says
		assertEquals("+PROGRESS\n+100 100\n", send("pw-gui-upd-hour-map", "<request/>"));
		// pw is SQL Server: no subpartition template to rebuild
		assertEquals("+PROGRESS\n+100 100\n", send("pw-sts-oracle-subpartition-template-update",
				"<root><source-technology-code>OR</source-technology-code></root>"));
	}

	@Test
	void connectionPoolRefreshReadsTheEditedPools() throws Exception
	{
		// The pools file on disk is edited, so the refresh handler has to reread it for the
		// manager's attribute to change from 30 to 29.
		String pools = REGISTRY + "connection-pools/jdbc/pools.xml";
		// edit replaces every occurrence, so any pool with 30 connections changes; only pw is
		// checked.
		edit(pools, "<max-connections>30</max-connections>", "<max-connections>29</max-connections>");
		try
		{
			assertEquals("<rowsets><error><code>0</code></error></rowsets>", send("pw-connection-pool-refresh", "<request/>"));
			assertEquals("29", ConnectionManager.getInstance().getPoolAttribute("pw", "max-connections"));
		}
		finally
		{
			// Restores 30 and refreshes again, even after a failed assertion, so the live pool
			// matches the file for later tests.
			edit(pools, "<max-connections>29</max-connections>", "<max-connections>30</max-connections>");
			send("pw-connection-pool-refresh", "<request/>");
		}
	}

	@Test
	void ddmlFilesReloaderReadsANewControlFile() throws Exception
	{
		File control = new File(DDMLS + "tst_mssql_ddmls.xml");
		File ddml = new File(DDMLS + "tst_extra.xml");
		// Checked before the files are written, so the later assertNotNull proves the reload and
		// not a leftover table.
		assertNull(DdmlFilesReader.getInstance("pw", true).getTable("PW_TSXX_EXTRA_N"));
		Files.write(ddml.toPath(), "<tables-definition><table-definition name=\"PW_TSXX_EXTRA_N\" type=\"NORMALIZED\"/></tables-definition>".getBytes("UTF-8"));
		Files.write(control.toPath(), "<ddml-files><pw-ddml-file name=\"tst_extra.xml\"/></ddml-files>".getBytes("UTF-8"));
		try
		{
			// After the reload the reader's instance for pw holds the table named in the new
			// control file.
			assertEquals("+PROGRESS\n+100 100\n", send("pw-ddml-files-reload", "<request/>"));
			assertNotNull(DdmlFilesReader.getInstance("pw", true).getTable("PW_TSXX_EXTRA_N"));
		}
		finally
		{
			// Files are deleted before the final reload, which lets the last assertion confirm
			// that the table is dropped again.
			control.delete();
			ddml.delete();
			send("pw-ddml-files-reload", "<request/>");
		}
		assertNull(DdmlFilesReader.getInstance("pw", true).getTable("PW_TSXX_EXTRA_N"));
	}

	@Test
	void normalizationValuesGetTheirIds() throws Exception
	{
		// Each call asks the focal point for the ids of the given strings in the normalized table;
		// the query below shows a new string being stored.
		HashMap<String, Long> ids = new NormalizeCommunicationWrapper().getIds(new String[] {"sqlplus.exe", "toad.exe"}, "PW_ORPG_PROGRAM_N");
		HashMap<String, Long> again = new NormalizeCommunicationWrapper().getIds(new String[] {"toad.exe", "isql.exe"}, "PW_ORPG_PROGRAM_N");
		// toad.exe is in both calls, so the second call must return the same id rather than a
		// fresh one.
		assertEquals(ids.get("toad.exe"), again.get("toad.exe"));
		// Three distinct strings across the two calls must give three distinct ids.
		assertEquals(3, new java.util.HashSet<Long>(java.util.Arrays.asList(ids.get("sqlplus.exe"), ids.get("toad.exe"), again.get("isql.exe"))).size());
		// The id returned for isql.exe maps back to its string in the table.
		List<String> row = query(pw(), "select ORPG_STRING_VALUE from PW_ORPG_PROGRAM_N where ORPG_ID = " + again.get("isql.exe"));
		assertEquals("[isql.exe]", row.toString());
		// a value that the table does not take (VARCHAR(2048)) after one it takes: the request fails, not a part of the map
		assertThrows(PssInternalException.class, () -> new NormalizeCommunicationWrapper().getIds(
				new String[] {"sqlldr.exe", "x".repeat(3000)}, "PW_ORPG_PROGRAM_N"));
	}

	@Test
	void upgradeSchemaPerInstanceCopiesTheOldInstanceRows() throws Exception
	{
		// A direct driver connection to database master, which the pw-upgraded pool from setup
		// points at; the old instance 100 lives there.
		Connection master = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + DatabaseServer.getPort() + "/master", "SA", "");
		// Old instance 100 has one scheduled row, one purge row and two parameter rows.
		sql(master, "CREATE TABLE PS_PWSI_SCHEDULED_INSTANCES (PWSI_PWSE_ID INTEGER, PWSI_PWII_ID INTEGER, PWSI_INTERVAL INTEGER, PWSI_ENABLED CHAR(1))",
				"CREATE TABLE PS_PWPI_PURGE_INFORMATION (PWPI_PWII_ID INTEGER, PWPI_SUMMARY_LEVEL CHAR(1), PWPI_TIME_TO_KEEP INTEGER, PWPI_TECHNOLOGY CHAR(2), PWPI_PARTITION_LEVEL CHAR(1))",
				"CREATE TABLE PW_PWIP_INSTANCE_PARAM (PWIP_PWSE_ID INTEGER, PWIP_PARAM_NAME VARCHAR(50), PWIP_INCE_ID INTEGER, PWIP_PARAM_VALUE VARCHAR(255))",
				"INSERT INTO PS_PWSI_SCHEDULED_INSTANCES VALUES (14, 100, 2, 'T')", "INSERT INTO PS_PWPI_PURGE_INFORMATION VALUES (100, 'H', 7, 'OR', 'D')",
				"INSERT INTO PW_PWIP_INSTANCE_PARAM VALUES (26, 'TOP-BATCHES', 100, '10')", "INSERT INTO PW_PWIP_INSTANCE_PARAM VALUES (32, 'SERVICE-TIME', 100, '5')");
		// its input is `name value` lines, carried in the request document's text
		assertEquals("+OK\n", send("pw-upgrade-schema-per-instance", "<request><![CDATA[\nfree-parameters-text <free-parameters><mode>upgrade</mode>"
				+ "<old-instance-id>100</old-instance-id><new-instance-id>200</new-instance-id></free-parameters>\n]]></request>"));
		// The scheduled row is copied to instance 200 unchanged: service 14, interval 2, enabled
		// T.
		assertEquals("[14 2 T]", query(pw(), "select PWSI_PWSE_ID, PWSI_INTERVAL, PWSI_ENABLED from PS_PWSI_SCHEDULED_INSTANCES where PWSI_PWII_ID = 200").toString());
		// The purge row comes back with summary level 20, while time to keep 7 and partition level
		// D are copied as they were.
		assertEquals("[20 7 D]", query(pw(), "select PWPI_SUMMARY_LEVEL, PWPI_TIME_TO_KEEP, PWPI_PARTITION_LEVEL from PS_PWPI_PURGE_INFORMATION where PWPI_PWII_ID = 200").toString());
		// Parameters are not copied verbatim: TOP-BATCHES 10 becomes 30, and SERVICE-TIME is
		// renamed OA-SERVICE-TIME but keeps 5. Ordering by the first column puts 26 before 32.
		assertEquals("[26 TOP-BATCHES 30, 32 OA-SERVICE-TIME 5]", query(pw(), "select PWIP_PWSE_ID, PWIP_PARAM_NAME, PWIP_PARAM_VALUE from PW_PWIP_INSTANCE_PARAM where PWIP_INCE_ID = 200 order by 1").toString());
		// A request without text carries no parameters, and the handler answers FAIL with its
		// error line instead of failing the call.
		assertEquals("+FAIL\n+11347: Error occured see PW trc log file\n", send("pw-upgrade-schema-per-instance", "<request/>"));
	}

	@Test
	void sliceSizeUpdateTranslatesEnvironmentsAndInformsTheirHandlers() throws Exception
	{
		// Cleared so that only the environments informed by this test are counted.
		s_sliceSizeEnvs.clear();
		// Rows with an environment id above zero are removed, so the first update runs with none;
		// rows at zero or below stay.
		sql(pw(), "DELETE FROM PS_PWLI_STS_LOAD_INFORMATION WHERE PWLI_ENV_ID > 0");
		// An update with no positive environments still answers a finished progress report.
		assertEquals("+PROGRESS\n+100 100\n", send("pw-slice-size-env-setting-update", "<root/>"));
		// Environment 5 has a translation to 8 under INEN; environment 6 has none.
		sql(pw(), "INSERT INTO PS_PWLI_STS_LOAD_INFORMATION VALUES (5, 30)", "INSERT INTO PS_PWLI_STS_LOAD_INFORMATION VALUES (6, 15)",
				"INSERT INTO PS_INAT_ATTACH_TRANSLATION VALUES ('INEN', 5, 8)");
		assertEquals("+PROGRESS\n+100 100\n", send("pw-slice-size-env-setting-update", "<root/>"));
		// After the update, 5 is replaced by its translation 8 while 6 stays, giving 6 and 8.
		assertEquals("[6, 8]", query(pw(), "select PWLI_ENV_ID from PS_PWLI_STS_LOAD_INFORMATION where PWLI_ENV_ID > 0 order by 1").toString());
		// The handler informs the environments asynchronously, so the recorder is read only after
		// the queue drains.
		drainInformer();
		// The TreeSet sorts and drops duplicates, so the check depends neither on delivery order
		// nor on how often an id arrives.
		assertEquals("[6, 8]", new java.util.TreeSet<Integer>(s_sliceSizeEnvs).toString());
	}

	@Test
	void changeDbPasswordRefusesChecksAndChangesRegistryAndPool() throws Exception
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		String saved = QuickRegistry.getValue(POOLS + "pw/password");
		// The new password is sent encrypted, in the same form the registry holds.
		String newPassword = new I3Encrypt().encrypt("newpw1");
		String request = "<root name=\"GUI\"><login-user-id>%s</login-user-id><request id=\"5\" desc=\"change\"><update-password-in-db>%s</update-password-in-db>"
				+ "<password>" + saved + "</password><new-password>" + newPassword + "</new-password><test-connection>false</test-connection></request></root>";
		// The first %s is the login user and the second is update-password-in-db. A user without
		// ADMINISTRATE_FULL_CONTROL on IN is refused.
		String refused = send("pw-change-db-password", String.format(request, "bob", "true"));
		assertTrue(refused.contains("The user bob lacks the permission ADMINISTRATE_FULL_CONTROL on the technology IN."), refused);
		// sp_password is not emulated by the stand-in: the database refuses the change, the registry keeps the password
		assertTrue(send("pw-change-db-password", String.format(request, "admin", "true")).contains("<code>8304</code>"));
		assertEquals(saved, QuickRegistry.getValue(POOLS + "pw/password"));
		// recovery (no database update) with a new password that the database does not take: refused, the registry keeps the old one
		String notTaken = send("pw-change-db-password", String.format(request, "admin", "false"));
		assertTrue(notTaken.contains("<code>8305</code>"), notTaken);
		assertEquals(saved, QuickRegistry.getValue(POOLS + "pw/password"));
		// Delivers the notifications of the earlier attempts before the database password really
		// changes.
		drainInformer();
		try
		{
			// the DBA changed it in the database: the focal point takes it
			sql(pwAsSa(""), "ALTER USER SA SET PASSWORD 'newpw1'");
			// The database now accepts newpw1, so recovery without a database update stores it,
			// encrypted, in the registry and in the pool.
			String done = send("pw-change-db-password", String.format(request, "admin", "false"));
			assertTrue(done.contains("<code>0</code><description>Warehouse password was changed successfully</description>"), done);
			assertEquals("newpw1", new I3Encrypt().decrypt(QuickRegistry.getValue(POOLS + "pw/password")));
			assertEquals("newpw1", new I3Encrypt().decrypt(cm.getPoolPassword("pw")));
			// the focal point's own notifications (disable, refresh, enable) are through: a new connection logs in
			drainInformer();
			// "where 1 = 0" gives a single count of 0 whatever the table holds, so only the login
			// through the pool is tested.
			assertEquals("[0]", query(pw(), "select count(*) from PS_PWTR_TABLE_RANGE where 1 = 0").toString());
		}
		finally
		{
			// Drained first so that no notification still in flight acts on the pool after it is
			// restored below.
			drainInformer();
			// The database is reset first, logging in with newpw1, then the registry, then the
			// pool is refreshed, so later tests log in with the original password.
			sql(pwAsSa("newpw1"), "ALTER USER SA SET PASSWORD ''");
			QuickRegistry.setValue(POOLS + "pw/password", saved);
			cm.refreshPWPool();
		}
	}

	@Test
	void informerDeliversChangePasswordActions() throws Exception
	{
		// disable_connections makes the manager refuse pw connections; the assertion right after
		// send expects the action to be applied by then.
		inform("disable_connections");
		assertThrows(PssInternalException.class, () -> ConnectionManager.getInstance().getConnection("pw"));
		inform("enable_connections");
		// Takes a connection and frees it at once: the pool serves again without the test holding
		// a connection.
		ConnectionManager.getInstance().freeConnection(ConnectionManager.getInstance().getConnection("pw"));
		// The same action is also accepted as a direct request whose free-parameters carry it.
		assertEquals("+PROGRESS\n+100 100\n", send("pw-change-db-password-notify", "<root><free-parameters><action>refresh_pool</action></free-parameters></root>"));
		InformerRequestor unknown = new InformerRequestor();
		// A message code the informer does not know makes send throw.
		unknown.addRequest(new InformerParameters("PW", "FP", "", 1, "NO-SUCH-MESSAGE"));
		assertThrows(PssInternalException.class, () -> unknown.send());
	}

	@Test
	void unknownCodesAndFailingHandlersAnswerErrors() throws Exception
	{
		// An unknown request code fails with 404 in the message. A throwing handler fails with 500
		// and its exception class, here because the root lacks the free-parameters the notify
		// request needs.
		CommunicationException unknown = assertThrows(CommunicationException.class, () -> send("pw-no-such-request", "<root/>"));
		assertTrue(unknown.getMessage().contains("404"), unknown.getMessage());
		CommunicationException failed = assertThrows(CommunicationException.class, () -> send("pw-change-db-password-notify", "<root/>"));
		assertTrue(failed.getMessage().contains("500") && failed.getMessage().contains("NullPointerException"), failed.getMessage());
		// no route: the default, infra, focal point, whose retriever answers on pool hsql
		QueriesBuilder infra = new QueriesBuilder("hsql", true);
		infra.addFreeQuery("1", "SELECT INPX_ID FROM PS_INPX_PROXY", null);
		// Expects INPX_ID 1 in the first row of the proxy table.
		assertEquals("1", infra.sendRequestToFocal().getRootElement().getChild("rowset").getChild("row").getChildText("INPX_ID"));
	}

	@Test
	void controllerAndInstallationAnswerFromTheirData() throws Exception
	{
		// Agent keys use the form AgentKeyCreator builds in agentTask for installation 4; instance
		// 10 is in FAULT and 11 in STOP.
		Files.write(new File(REGISTRY + "agents.xml").toPath(), ("<agents><agent key=\"PW/FP\" status=\"START\"/>"
				+ "<agent key=\"4/10\" status=\"FAULT\"/><agent key=\"4/11\" status=\"STOP\"/></agents>").getBytes("UTF-8"));
		// These answers come from the installation rows inserted in startFocalPoints.
		assertTrue(new Installation(4).isPerInstance() && new Installation(4).isAgent());
		assertFalse(new Installation(3).isPerInstance() || new Installation(3).isAgent());
		// The agent of instance 10 in FAULT may run the task; the one of instance 11 in STOP may
		// not.
		assertTrue(Controller.getInstance().canRun("LoadSpecificInstanceData", agentTask("10")));
		assertFalse(Controller.getInstance().canRun("LoadSpecificInstanceData", agentTask("11")));
		TaskParameters focalPoint = new TaskParameters();
		focalPoint.addProduct("PW/FP");
		assertTrue(Controller.getInstance().canRun("LoadProcessIntegrity", focalPoint));
		// Adding OR/FP to the same task makes the rule refuse it.
		focalPoint.addProduct("OR/FP");
		assertFalse(Controller.getInstance().canRun("LoadProcessIntegrity", focalPoint));
		// An unknown rule throws rather than answering false.
		assertThrows(PssInternalException.class, () -> Controller.getInstance().canRun("NoSuchRule", focalPoint));
	}

	/**
	 * Waits for the informer's queue to deliver what it holds: a SLICE_SIZE_SETTINGS message sent last, unsynchronized,
	 * reaches SliceSizeRecorder after them.
	 */
	private static void drainInformer() throws Exception
	{
		// -1 is no real environment; it marks the end of the queue and is removed afterwards, so
		// tests see only their own ids.
		InformerParameters marker = new InformerParameters("PW", "FP", "", 1, "SLICE_SIZE_SETTINGS");
		marker.addFreeParameter(AbstractSliceSizeRequestHandler.UPDATED_ENV_LIST, "-1");
		marker.setSynchronized(false);
		InformerRequestor informer = new InformerRequestor();
		informer.addRequest(marker);
		informer.send();
		// Polls up to 200 times at 50 ms, about ten seconds in all, before giving up.
		for (int i = 0; i < 200 && !s_sliceSizeEnvs.contains(-1); i++)
		{
			Thread.sleep(50);
		}
		// remove reports whether the marker came, so it doubles as the timeout check; it removes
		// only one -1.
		assertTrue(s_sliceSizeEnvs.remove(Integer.valueOf(-1)));
	}

	/**
	 * An agent task on server srv1 with the key of installation 4 and the given instance, matching
	 * the keys written to agents.xml.
	 */
	private static TaskParameters agentTask(String instanceId)
	{
		TaskParameters task = new TaskParameters();
		task.addServer("srv1");
		task.addAgentId(AgentKeyCreator.getKeyCreator("4", instanceId).getAgentKey());
		return task;
	}

	/**
	 * Sends CHANGE-PW-PASSWORD to PW/FP, with the action as its single free parameter.
	 */
	private static void inform(String action) throws Exception
	{
		InformerParameters message = new InformerParameters("PW", "FP", "", 1, "CHANGE-PW-PASSWORD");
		message.addFreeParameter("action", action);
		InformerRequestor informer = new InformerRequestor();
		informer.addRequest(message);
		informer.send();
	}

	/** records the environments of the SLICE_SIZE_SETTINGS messages it gets */
	public static class SliceSizeRecorder extends AbstractSliceSizeRequestHandler
	{
		/**
		 * Reached through the pw-test-slice-size request registered in setup, with the ids of the
		 * message's UPDATED_ENV_LIST.
		 */
		protected String handleSliceSize(ArrayList<Integer> envIds)
		{
			s_sliceSizeEnvs.addAll(envIds);
			return null;
		}
	}

	/** @return the answer to the request, as text */
	@Test
	void dataRetrieveServesQueriesBuilderInAndOutOfTheFocalPoint() throws Exception
	{
		// Instance 31 gets its own SAMPLE_RATE and KEEP_DAYS, and instance 0 holds a default
		// SAMPLE_RATE.
		sql(pw(), "DELETE FROM PS_INCE_INSTANCE", "DELETE FROM PW_PWIP_INSTANCE_PARAM",
				"INSERT INTO PS_INCE_INSTANCE (INCE_ID, INCE_INTE_CODE, INCE_NAME, INCE_SERVER_NAME, INCE_DELETED, INCE_MONITORED, INCE_ENABLED) VALUES (31, 'OR', 'ORCL', 'dbhost1', 'F', 'T', 'T')",
				"INSERT INTO PW_PWIP_INSTANCE_PARAM VALUES (1, 'SAMPLE_RATE', 0, '15')", "INSERT INTO PW_PWIP_INSTANCE_PARAM VALUES (1, 'SAMPLE_RATE', 31, '5')",
				"INSERT INTO PW_PWIP_INSTANCE_PARAM VALUES (1, 'KEEP_DAYS', 31, '30')");
		// The same predefined query is run four ways: as a PW request, parsed in the focal point,
		// as a raw ResultSet, and streamed.
		QueriesBuilder qb = new QueriesBuilder("pw", true);
		qb.addPreDefinedRequest("i", "getAllInstances", "ps_pw_predefined_queries.xml", null, null, null);
		Element rowset = qb.sendRequestToPW().getReturnedXml().getRootElement().getChild("rowset");
		assertEquals("dbhost1", rowset.getChild("row").getChildText("SERVER_NAME"));
		assertEquals("ORCL", qb.runRequestInFocal().getRootElement().getChild("rowset").getChild("row").getChildText("INSTANCE_NAME"));
		// The ResultSet stays open until freeQueryResultSet releases it.
		java.sql.ResultSet rs = qb.executeQueryInFocalNoParse();
		assertTrue(rs.next());
		assertEquals(31, rs.getInt("INSTANCE_ID"));
		qb.freeQueryResultSet();
		// the streamed answer, row by row
		final List<String> rows = new ArrayList<String>();
		// The callback sees the rowset id, each row with its number starting at 1, and the error
		// blocks. Here two blocks with code 0 follow the one row.
		qb.sendRequestToFocalStream(new com.sydalia.shared.retriever.RetrieverRowsetsStreamInterface()
		{
			public void setNextRowset(String id) { rows.add("rowset " + id); }
			public void setNextRow(HashMap<String, String> row, int rownum, boolean filled) { rows.add(rownum + " " + row.get("INSTANCE_NAME")); }
			public void setErrorBlock(int code, String desc, int extCode, String extDesc) { rows.add("error " + code); }
		}, new ClientRequestor("pw-data-retrieve", PW_ROUTE));
		assertEquals("[rowset i, 1 ORCL, error 0, error 0]", rows.toString());
		// the callers that ride on it: instance parameters (the infra focal point's retriever on pool pw), hour groups
		Element params = com.sydalia.shared.dbms.utils.InstanceParamsManager.getProcessParameters(1).getRootElement().getChild("rowset");
		for (Object row : params.getChildren("row"))
		{
			if ("31".equals(((Element) row).getChildText("INSTANCE_ID")))
			{
				assertEquals("30", ((Element) row).getChildText("KEEP_DAYS"));
				assertEquals("F", ((Element) row).getChildText("USE_DEFAULTS"));
			}
		}
		// Two rows in all; only the row of instance 31 is checked in the loop.
		assertEquals(2, params.getChildren("row").size());
		// Monday 10:00 is the day group (1), Sunday 10:00 the weekend's (3), as pwSchemaDefaults maps them
		com.sydalia.shared.pw.HourGroupsManager groups = com.sydalia.shared.pw.HourGroupsManager.getInstance();
		assertEquals(1, groups.getHourGroupIdOfPWLocal(java.sql.Timestamp.valueOf("2026-12-07 10:00:00")));
		assertEquals(3, groups.getHourGroupIdOfPWLocal(java.sql.Timestamp.valueOf("2026-12-13 10:00:00")));
	}

	@Test
	void refreshPredefinedQueriesMakesTheRetrieverReadAnEditedFile() throws Exception
	{
		String file = "products/dbms/files/predefined_queries/ps_pw_predefined_queries.xml";
		sql(pw(), "DELETE FROM PS_INCE_INSTANCE", "INSERT INTO PS_INCE_INSTANCE (INCE_ID, INCE_INTE_CODE, INCE_NAME, "
				+ "INCE_SERVER_NAME, INCE_DELETED, INCE_MONITORED, INCE_ENABLED) VALUES (31, 'OR', 'ORCL', 'dbhost1', 'F', 'T', 'T')");
		QueriesBuilder qb = new QueriesBuilder("pw", true);
		qb.addPreDefinedRequest("g", "getAllInstances", "ps_pw_predefined_queries.xml", null, null, null);
		// The first run loads the file before the edit, so the later result proves the refresh and
		// not a first read.
		qb.runRequestInFocal();
		// Replaces the server name column with a constant, so the edited query is visible in the
		// answer.
		edit(file, "INCE_SERVER_NAME SERVER_NAME", "'edited' SERVER_NAME");
		try
		{
			// trim drops the line end that follows the answer.
			assertEquals("<OK />", send("pw-refresh-predefined-queries", "<request/>").trim());
			Element row = qb.sendRequestToPW().getReturnedXml().getRootElement().getChild("rowset").getChild("row");
			assertEquals("edited", row.getChildText("SERVER_NAME"));
		}
		finally
		{
			// Restores the query text and refreshes again, so later tests read the shipped query.
			edit(file, "'edited' SERVER_NAME", "INCE_SERVER_NAME SERVER_NAME");
			send("pw-refresh-predefined-queries", "<request/>");
		}
	}

	@Test
	void relatedEnvironmentsFollowIndirectLinksThroughTheInfraFocalPoint() throws Exception
	{
		// On pool hsql, 1 links to 2 and 2 links to 3; environment 4 has no link.
		sql(ConnectionManager.getInstance().getConnection("hsql"), "DELETE FROM PS_INER_ENV_RELATION", "DELETE FROM PS_INEN_ENVIRONMENT",
				"INSERT INTO PS_INEN_ENVIRONMENT VALUES (1, 'Production', 'F')", "INSERT INTO PS_INEN_ENVIRONMENT VALUES (2, 'Billing', 'F')",
				"INSERT INTO PS_INEN_ENVIRONMENT VALUES (3, 'Reports', 'F')", "INSERT INTO PS_INEN_ENVIRONMENT VALUES (4, 'Alone', 'F')",
				"INSERT INTO PS_INER_ENV_RELATION VALUES (1, 2)", "INSERT INTO PS_INER_ENV_RELATION VALUES (2, 3)");
		// Starting from 3, the snapshot reaches 2 directly and 1 through 2, so 4 is the only one
		// left out.
		assertEquals("{1=Production, 2=Billing, 3=Reports}", MainRunner.runHere(com.sydalia.shared.pw.RelatedEnvironmentsSnapshot.class, "3").trim());
	}

	/**
	 * Builds the request document, waits up to 60 seconds and reads the whole answer as UTF-8.
	 * CRLF becomes LF and a leading XML declaration with its line break is removed, so callers
	 * compare exact text.
	 */
	private static String send(String code, String request) throws Exception
	{
		ClientRequestor requestor = new ClientRequestor(code, PW_ROUTE);
		requestor.setTimeout(60000);
		ClientData answer = requestor.sendAndReceive(new ClientData(new SAXBuilder().build(new StringReader(request))));
		String text = new String(answer.getReturnedInputStream().readAllBytes(), "UTF-8");
		return text.replace("\r\n", "\n").replaceFirst("^<\\?xml[^>]*>\n", "");
	}

	/**
	 * A pooled connection; sql and query give it back through close.
	 */
	private static Connection pw() throws Exception
	{
		return ConnectionManager.getInstance().getConnection("pw");
	}

	/**
	 * Logs in as SA directly with the given password, bypassing the pool while its registered
	 * password does not match the database.
	 */
	private static Connection pwAsSa(String password) throws Exception
	{
		return DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + DatabaseServer.getPort() + "/pw", "SA", password);
	}

	/**
	 * Runs the statements in the order given, then releases the connection, so every call needs a
	 * fresh connection.
	 */
	private static void sql(Connection con, String... statements) throws Exception
	{
		Statement stmt = con.createStatement();
		for (String statement : statements)
		{
			stmt.execute(statement);
		}
		stmt.close();
		close(con);
	}

	/** @return the rows, each its columns joined by blanks */
	private static List<String> query(Connection con, String select) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery(select);
		while (rs.next())
		{
			StringBuilder row = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
			{
				row.append(' ').append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		stmt.close();
		close(con);
		return rows;
	}

	/**
	 * Pool connections are ConnectionTimestamp and go back to the manager; direct driver
	 * connections are closed.
	 */
	private static void close(Connection con) throws Exception
	{
		if (con instanceof com.sydalia.shared.connectionpool.ConnectionTimestamp)
		{
			ConnectionManager.getInstance().freeConnection(con);
		}
		else
		{
			con.close();
		}
	}

	private static void edit(String file, String from, String to) throws Exception
	{
		File f = new File(file);
		// Replaces every occurrence; when from is absent the file is rewritten unchanged.
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}

	private static String freePort() throws Exception
	{
		// Port 0 lets the system pick a free loopback port; the probe is closed so the server can
		// bind to that port later.
		ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		String port = String.valueOf(probe.getLocalPort());
		probe.close();
		return port;
	}
}
