/*
 * Checks the schema jobs end to end against the HSQL server that DatabaseServer runs. A @BeforeAll
 * installs the PW schema once. Each test then runs a job through MainRunner, either in a child
 * process or in this one, passing its parameters as name-value lines. It compares the job's
 * "+"-prefixed output and reads the resulting rows back with the query helper. The database, the
 * registry written through QuickRegistry and the shipped DDML folder are shared by every test, so
 * rows, registry keys and System.in that a test changes are put back where later checks read them.
 */
package com.sydalia.shared.dbms.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sydalia.shared.MainRunner;
import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.connectionpool.utils.RunUpgradeQueries;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.stubs.mssql.DatabaseServer;

/**
 * The schema jobs run as their users run them from i3root, against the database stand-in: SchemaInstaller
 * (the install, the existing install's answer, a missing parameter, UPGRADE to a changed DDML), SchemaUnInstaller,
 * pwSchemaDefaults, RunUpgradeQueries and ManualSchemaCustomizer; the version lists that LoginVerifier reads.
 * Each test leaves the PW schema installed.
 */
public class SchemaJobsTest
{
	/**
	 * After an uninstall a file with this name plus ".uninstall" exists, and after an install this
	 * name exists again; the tests check both on disk.
	 */
	private static final String CONTROL_FILE = BaseSchemaInstaller.DDMLS_FOLDER + "pw_mssql_ddmls.xml";

	@BeforeAll
	public static void installSchema() throws Exception
	{
		// Runs once before any test, so each test starts with the schema and the rows written by
		// pwSchemaDefaults already in place.
		StandInDatabase.installPwSchema();
	}

	/** @return the first column of the rows the query gives, each followed by a blank */
	private static String query(String sql) throws SQLException
	{
		// A new JDBC connection is opened on each call, straight to database pw on the port
		// DatabaseServer reports, bypassing the connection pools so the checks see what the jobs
		// wrote.
		Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + DatabaseServer.getPort() + "/pw", "sa", "");
		try
		{
			StringBuffer rows = new StringBuffer();
			Statement stmt = con.createStatement();
			// execute returns false for statements such as DELETE, so those calls give "" and only
			// a result set is read.
			if (stmt.execute(sql))
			{
				ResultSet rs = stmt.getResultSet();
				while (rs.next())
				{
					// Each value is followed by a blank, so one COUNT(*) row of 57 gives "57 " and
					// no rows give ""; a null value is appended as "null".
					rows.append(rs.getString(1)).append(' ');
				}
			}
			return rows.toString();
		}
		finally
		{
			// Closed in finally so that a failing query does not leave a connection open on the
			// server.
			con.close();
		}
	}

	@Test
	public void installerCreatesTheSchemaThenReportsItAndMissingParameters() throws Exception
	{
		// installSchema's run: the DDML's tables, pwSchemaDefaults' rows
		assertEquals("9.0 ", query("SELECT PWGI_VERSION FROM PW_PWGI_GENERAL_INFORMATION"));
		assertEquals("57 ", query("SELECT COUNT(*) FROM PS_PWSE_SCHEDULED_EVENTS"));
		assertEquals("0 ", query("SELECT COUNT(*) FROM PW_ORIS_INSTANCE_STATS_T"));

		// the PMDB is found (the check goes through the stand-in's USE [pw]); its control file stays as it is
		String out = MainRunner.runChild(SchemaInstaller.class, StandInDatabase.PW_INSTALL_PARAMETERS);
		// endsWith is used because progress lines come before the failure; the install stops
		// because the schema is already there.
		assertTrue(out.endsWith("+FAIL\n+8536:The selected database already contains a PMDB\n"), out);
		assertTrue(new File(CONTROL_FILE).isFile());

		// Dropping the "sid pw" line makes the job fail while it reads its parameters, so the
		// whole output is compared, including the PARAM lines that fill %parameter% and %module%.
		out = MainRunner.runChild(SchemaInstaller.class, StandInDatabase.PW_INSTALL_PARAMETERS.replace("sid pw\n", ""));
		assertEquals("+PROGRESS\n+0 100 INIT FAIL Error getting %parameter% for %module%\n+FAIL\n"
				+ "+17301:Error getting %parameter% for %module%\n+PARAM parameter=sid\n+PARAM module=Schema Installer\n", out);
	}

	@Test
	public void uninstallerDropsWhatTheInstallerCreated() throws Exception
	{
		// in manual mode, two products installed and no answer left on the input: it stops, nothing removed
		String installed = InstallParamsManager.PARAMS_URL + "installed/";
		QuickRegistry.setValue(installed + "or", "or");
		QuickRegistry.setValue(installed + "sq", "sq");
		InputStream savedIn = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try
		{
			// assertTimeoutPreemptively runs the call in another thread and fails after 30
			// seconds, so an uninstaller that kept waiting for an answer fails the test instead of
			// hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new SchemaUnInstaller(null, System.out, true, null).removeSchema());
		}
		finally
		{
			// Restored in finally so that a failure here leaves later tests neither an empty input
			// nor the two extra installed products.
			System.setIn(savedIn);
			QuickRegistry.delete(installed + "or/");
			QuickRegistry.delete(installed + "sq/");
		}
		// The version row is still there, which shows the stopped uninstall dropped nothing.
		assertEquals("9.0 ", query("SELECT PWGI_VERSION FROM PW_PWGI_GENERAL_INFORMATION"));

		String out = MainRunner.runChild(SchemaUnInstaller.class, StandInDatabase.PW_INSTALL_PARAMETERS);
		assertTrue(out.endsWith("+100 100 DROP END Schema removal completed successfully.\n"), out);
		// An empty result means that none of the listed tables remains, the dated partition table
		// included.
		assertEquals("", query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('PW_PWGI_GENERAL_INFORMATION',"
				+ " 'PS_PWSE_SCHEDULED_EVENTS', 'PS_PWPR_PARTITION_RANGE', 'PW_ORIS_INSTANCE_STATS_T', 'PW_ORIS_INSTANCE_STATS_T_19700101_19701231_T',"
				+ " 'PW_ORPG_PROGRAM_N')"));
		assertTrue(new File(CONTROL_FILE + ".uninstall").isFile());

		// installed again: the installer takes its control file back
		out = MainRunner.runChild(SchemaInstaller.class, StandInDatabase.PW_INSTALL_PARAMETERS);
		// The reinstall puts back the schema that the other tests rely on.
		assertTrue(out.endsWith("+100 100 CREATE END Schema creation completed successfully.\n"), out);
		assertTrue(new File(CONTROL_FILE).isFile());
	}

	@Test
	public void upgradeAppliesAChangedDdml() throws Exception
	{
		// the new DDML: a column more in PS_PWLI_STS_LOAD_INFORMATION, and a new table
		File newFolder = new File("upgrade-ddml");
		newFolder.mkdirs();
		// The DDML files are copied so that the changes are made on copies, and the shipped folder
		// stays the old DDML that the upgrade compares against.
		for (String name : new String[] {"pw_mssql_ddmls.xml", "pw_schema.xml", "pw_statistics.xml", "pw_sts.xml"})
		{
			Files.copy(new File(BaseSchemaInstaller.DDMLS_FOLDER + name).toPath(), new File(newFolder, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		File schema = new File(newFolder, "pw_schema.xml");
		// The new column is inserted by text replacement right after this exact definition; if
		// pw_schema.xml spells it differently, the replace does nothing and the PWLI_NOTE query
		// fails.
		String sliceSize = "<column-definition name=\"PWLI_SLICE_SIZE\" data-type=\"INTEGER\" data-length=\"9\" null=\"FALSE\"/>";
		String ddml = new String(Files.readAllBytes(schema.toPath()), "UTF-8")
				.replace(sliceSize, sliceSize + "<column-definition name=\"PWLI_NOTE\" data-type=\"VARCHAR\" data-length=\"80\" null=\"TRUE\"/>")
				.replace("</tables-definition>", "<table-definition name=\"PS_PWUP_UPGRADES\" type=\"INTERNAL\">"
						+ "<column-definition name=\"PWUP_VERSION\" data-type=\"VARCHAR\" data-length=\"30\" null=\"FALSE\"/>"
						+ "</table-definition></tables-definition>");
		Files.write(schema.toPath(), ddml.getBytes("UTF-8"));

		// The old DDML folder and, below, the new one are given as extra parameter lines after the
		// install parameters.
		String upgrade = StandInDatabase.PW_INSTALL_PARAMETERS + "old-ddmls-folder " + BaseSchemaInstaller.DDMLS_FOLDER + "\n";
		String out = MainRunner.runChild(SchemaInstaller.class, upgrade + "new-ddmls-folder upgrade-ddml/\n", "UPGRADE");
		assertTrue(out.endsWith("+100 100 UPGRADE Finished Upgrade schema ...\n"), out);
		// The single existing row survives the ALTER: its slice size of 15 is kept and the new
		// nullable column reads null.
		assertEquals("15 null ", query("SELECT CAST(PWLI_SLICE_SIZE AS VARCHAR(9)) || ' ' || COALESCE(PWLI_NOTE, 'null') FROM PS_PWLI_STS_LOAD_INFORMATION"));
		assertEquals("0 ", query("SELECT COUNT(*) FROM PS_PWUP_UPGRADES"));

		// a missing parameter stops it there
		out = MainRunner.runChild(SchemaInstaller.class, upgrade, "UPGRADE");
		// With no new-ddmls-folder line, the job fails and names that parameter.
		assertTrue(out.endsWith("+FAIL\n+17301:Error getting %parameter% for %module%\n+PARAM parameter=new-ddmls-folder\n"
				+ "+PARAM module=Schema Installer\n"), out);
	}

	@Test
	public void schemaDefaultsPutTheDefaultRowsAndAlarms() throws Exception
	{
		// query returns "" for the DELETE; emptying the table lets the rerun show that all 57
		// events are inserted again.
		query("DELETE FROM PS_PWSE_SCHEDULED_EVENTS");
		assertEquals("+PROGRESS\n+100 100\n", MainRunner.runHere(pwSchemaDefaults.class));
		assertEquals("57 ", query("SELECT COUNT(*) FROM PS_PWSE_SCHEDULED_EVENTS"));
		// Row 73 is checked in full as a sample: the scheduled class, an interval of 15 and the
		// unit SECONDS.
		assertEquals("com.sydalia.shared.dbms.nrt.loader.StsLoadServersPullPwProcess 15 SECONDS ", query("SELECT PWSE_SCHEDULED_OBJECT || ' '"
				+ " || CAST(PWSE_INTERVAL AS VARCHAR(9)) || ' ' || PWSE_TIME_UNITS FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID = 73"));
		assertEquals("57 ", query("SELECT COUNT(*) FROM PW_PWJH_JOB_HISTORY"));
		assertEquals("501 ", query("SELECT COUNT(*) FROM PS_PWDS_DUMMY_SEQUENCE"));
		// from pw_settings.xml: the purge defaults of 7 technologies, the slice size, the baseline
		assertEquals("35 ", query("SELECT COUNT(*) FROM PS_PWPI_PURGE_INFORMATION"));
		assertEquals("15 ", query("SELECT PWLI_SLICE_SIZE FROM PS_PWLI_STS_LOAD_INFORMATION"));
		assertEquals("Default Baseline ", query("SELECT PWBI_BASELINE_NAME FROM PS_PWBI_BASELINES_INFORMATION"));
		// alone, as inside the install, it writes the general information row again
		assertEquals("9.0 ", query("SELECT PWGI_VERSION FROM PW_PWGI_GENERAL_INFORMATION"));
	}

	@Test
	public void runUpgradeQueriesPutsBackTheV9Alarms() throws Exception
	{
		// the install parameters that the setup keeps in the focal point's registry
		QuickRegistry.setValue(pwSchemaDefaults.REGISTRRY_DATABASE_PATH + "dbms", "mssql");
		QuickRegistry.setValue(pwSchemaDefaults.REGISTRRY_DATABASE_PATH + "version", "8.0");
		// Rows 73 and 74 are removed so that the output shows them restored between the untouched
		// rows 70, 71 and 75.
		query("DELETE FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID IN (73, 74)");
		assertEquals("+OK\n", MainRunner.runChild(RunUpgradeQueries.class, null));
		assertEquals("70 71 73 74 75 ", query("SELECT PWSE_ID FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID >= 70 ORDER BY PWSE_ID"));
	}

	@Test
	public void manualSchemaCustomizerWritesTheCustomerScript() throws Exception
	{
		// dbms mssql, version 2005 and partitioned false select the output folder
		// mssql2005/nopartition read below.
		String out = MainRunner.runChild(ManualSchemaCustomizer.class,
				"dbms mssql\nversion 2005\npartitioned false\nuserid pw\npassword pw\nstats-fg-name PW_FG\n");
		// Only the start and the end of the output are compared, since the text of the action item
		// after its code is not fixed here.
		assertTrue(out.startsWith("+PROGRESS\n+0 100\n+80 100\n+ACTION-ITEM\n+8554:") && out.endsWith("+OK\n"), out);
		String script = new String(Files.readAllBytes(new File("products/i3fp/install/pw-manual-schemas/customer-specific/"
				+ "mssql2005/nopartition/install_precise_schema.sql").toPath()), "UTF-8");
		// the template, ConvertDDML's script for SQL Server 2005, in the customer's file group
		assertTrue(script.contains("-- Commands of script: PW_install_mssql_9.sql\n--\n\nCREATE TABLE PW_PWGI_GENERAL_INFORMATION (\n"
				+ "\tPWGI_VERSION VARCHAR(30) NOT NULL) ON [PW_FG]\ngo\n"), script);
		// With stats-fg-name set, no table is left on the [PRIMARY] file group.
		assertFalse(script.contains("[PRIMARY]"));
	}

	@Test
	public void versionListsTakeSqlServer2000To2008() throws Exception
	{
		String mssql = "registry/products/pw/versions/parameters/mssql";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String version : new String[] {"8.00.2039", "9.00.1399", "10.00.1600"})
		{
			// setDdbVersion sets the version that the next isValidVersion call checks, so it is
			// called before each check.
			LoginVerifier.setDdbVersion(version);
			// Each call writes to the same buffer, so the startsWith check further down also
			// requires the three accepted versions to have printed nothing.
			assertTrue(LoginVerifier.isValidVersion(new PrintStream(out, true), mssql), version);
		}
		LoginVerifier.setDdbVersion("7.00.1063");
		assertFalse(LoginVerifier.isValidVersion(new PrintStream(out, true), mssql));
		// The rejected version and the accepted list come back as PARAM lines, with the list items
		// joined by "~".
		assertTrue(out.toString().startsWith("+FAIL\n+8216:") && out.toString().endsWith("+PARAM version=7.00.1063\n"
				+ "+PARAM list=~   * SQL Server 2000~   * SQL Server 2005~   * SQL Server 2008\n"), out.toString());
	}
}
