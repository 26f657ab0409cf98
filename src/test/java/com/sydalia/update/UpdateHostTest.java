/*
 * Drives UpdateClassUtilitiesExample, the example host of the upgrade framework, in three ways. It
 * runs a script that never ends against a timeout, a chain of recording steps where one install
 * fails, and the pw upgrade class in a child process on the schema installed by StandInDatabase.
 * The static CALLS list is filled by the step classes and cleared by the test that reads it. The
 * pw test changes registry files, a DDML file and a package zip in the working directory, saving
 * the files first and restoring them in a finally block.
 */
package com.sydalia.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.MainRunner;
import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.dbms.install.BaseSchemaInstaller;
import com.sydalia.shared.dbms.install.SchemaInstaller;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XMLUtility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The upgrade classes run by the example host of the upgrade framework.
 */
public class UpdateHostTest
{
	/**
	 * The first of the V87_TO_V9_CLASSES, passed as the child's argument and expected in its
	 * output.
	 */
	private static final String PWFP = UpdateClassUtilitiesExample.V87_TO_V9_CLASSES[0];
	private static final String REGISTRY = "products/i3fp/registry";
	/**
	 * Registry prefix, ending in a slash, under which each installation parameter is stored by its
	 * own name.
	 */
	private static final String DATABASE = "registry/products/pw/focalpoint/database/";
	/**
	 * Static because the host builds the steps itself from their class names, so the test cannot
	 * hand them a list.
	 */
	private static final List<String> CALLS = new ArrayList<String>();

	/** an upgrade step that records the host's calls */
	public static class StepA implements InterfaceUpdateClass
	{
		public void initialize(Element dtd)
		{
			// getSimpleName makes the subclasses record under their own names, StepB and StepC.
			CALLS.add(getClass().getSimpleName() + " initialize");
		}

		public void createPreActionItems(InterfaceUpdateClassUtilities util)
		{
			CALLS.add(getClass().getSimpleName() + " pre-action items");
		}

		public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities util)
		{
			CALLS.add(getClass().getSimpleName() + " disk space");
			return 1;
		}

		public void install(InterfaceUpdateClassUtilities util) throws PssInternalException
		{
			CALLS.add(getClass().getSimpleName() + " install");
		}

		public void rollback(Throwable t, InterfaceUpdateClassUtilities util)
		{
			// The throwable's message is recorded so the test sees which failure each rollback was
			// given.
			CALLS.add(getClass().getSimpleName() + " rollback " + t.getMessage());
		}
	}

	/** a step whose install fails */
	public static class StepB extends StepA
	{
		public void install(InterfaceUpdateClassUtilities util) throws PssInternalException
		{
			// Records the install before throwing, so the failing step appears in CALLS both as
			// installed and as rolled back.
			super.install(util);
			throw new PssInternalException("B failed");
		}
	}

	/**
	 * Adds nothing to StepA. It shows that a step after the failing one is prepared but neither
	 * installed nor rolled back.
	 */
	public static class StepC extends StepA
	{
	}

	/** a script that prints its progress, then does not end for two minutes */
	public static class Hangs
	{
		public static void main(String[] args) throws Exception
		{
			// The flush pushes the progress line out before the long sleep.
			System.out.println("+PROGRESS");
			System.out.flush();
			Thread.sleep(120000);
		}
	}

	@Test
	public void aScriptThatDoesNotEndFailsAtItsTimeout()
	{
		// The host is given 3000 ms, and the script sleeps 120 s. JUnit's 60 s preemptive limit
		// only stops the test if the host's own timeout does not fire.
		PssInternalException e = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(PssInternalException.class,
				() -> new UpdateClassUtilitiesExample().runJavaScriptOnCurrentServer(Hangs.class.getName(), null, null, null, "", "",
						"PW", "FP", 3000)));
		assertTrue(e.getMessage().contains("did not end in 3000 ms"), e.getMessage());
	}

	@Test
	public void failedInstallRollsBackItAndTheStepsBeforeLastFirst() throws Exception
	{
		CALLS.clear();
		assertFalse(new UpdateClassUtilitiesExample().runUpdate(new String[] {StepA.class.getName(), StepB.class.getName(),
				StepC.class.getName()}));
		// All three steps are initialized and asked for pre-action items and disk space before any
		// install. After StepB's install throws, StepC is not installed, and rollbacks run from
		// StepB back to StepA with B's exception.
		assertEquals(Arrays.asList("StepA initialize", "StepA pre-action items", "StepA disk space",
				"StepB initialize", "StepB pre-action items", "StepB disk space",
				"StepC initialize", "StepC pre-action items", "StepC disk space",
				"StepA install", "StepB install", "StepB rollback B failed", "StepA rollback B failed"), CALLS);
	}

	@Test
	public void pwUpgradeClassRunsThroughTheHostOnTheInstalledStandIn() throws Exception
	{
		StandInDatabase.installPwSchema();
		// Files the upgrade may rewrite. Index 3 is the DDML that the package is built from below.
		List<Path> changed = Arrays.asList(Paths.get(REGISTRY, "connection-pools/jdbc/pools.xml"),
				Paths.get(REGISTRY, "connection-pools/jdbc/drivers.xml"), Paths.get(REGISTRY, "products/pw/focalpoint.xml"),
				Paths.get(BaseSchemaInstaller.DDMLS_FOLDER, "pw_schema.xml"));
		List<byte[]> saved = new ArrayList<byte[]>();
		for (Path file : changed)
		{
			saved.add(Files.readAllBytes(file));
		}
		try
		{
			// the installation's parameters, as the setup records them (the README's)
			for (String line : "dbms mssql\nversion 8.0\nhost localhost\nsid pw\ninstanceName localhost\nuserid sa\npassword \nos_flavor Linux".split("\n"))
			{
				// Splits each line at its first blank, so password gets the empty string. It is
				// stored encrypted, since decrypt is how the registry reads passwords back.
				String name = line.substring(0, line.indexOf(' '));
				String value = line.substring(line.indexOf(' ') + 1);
				QuickRegistry.setValue(DATABASE + name, name.equals("password") ? new I3Encrypt().encrypt(value) : value);
			}
			// the package: its DDML adds a column; the alarms that the upgrade queries put in are not there yet
			String column = "<column-definition name=\"PWGI_VERSION\" data-type=\"VARCHAR\" data-length=\"30\" null=\"FALSE\"/>";
			String ddml = new String(Files.readAllBytes(changed.get(3)), "UTF-8");
			Files.createDirectories(Paths.get("packages"));
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get("packages", "pspw_pwfp_ALL.zip"))))
			{
				zip.putNextEntry(new ZipEntry(BaseSchemaInstaller.DDMLS_FOLDER + "pw_schema.xml"));
				// The packaged DDML repeats PWGI_VERSION's definition right after itself as
				// PWGI_PACKAGE, made nullable. The upgrade should add exactly that column.
				zip.write(ddml.replace(column, column + column.replace("PWGI_VERSION", "PWGI_PACKAGE").replace("FALSE", "TRUE")).getBytes("UTF-8"));
			}
			// Alarms 73 and 74 are removed so their presence afterwards proves the upgrade queries
			// inserted them.
			StandInDatabase.execute("pw", "DELETE FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID IN (73, 74)");

			// Runs the upgrade class in a child with PWFP as its only argument. Success is read
			// from the end of the printed output.
			String output = MainRunner.runChild(UpdateClassUtilitiesExample.class, null, PWFP);
			assertTrue(output.endsWith(PWFP + " installed\n+OK\n"), output);
			assertTrue(output.contains("+100 100 UPGRADE Finished"), output);
			List<String> columns = new ArrayList<String>();
			for (Object row : new UpdateClassUtilitiesExample().queryPwFree("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
					+ " WHERE TABLE_NAME = 'PW_PWGI_GENERAL_INFORMATION' ORDER BY ORDINAL_POSITION").getChild("rowset").getChildren("row"))
			{
				columns.add(((Element) row).getChildText("COLUMN_NAME"));
			}
			// Ordinal order puts the added PWGI_PACKAGE right after PWGI_VERSION.
			assertEquals(Arrays.asList("PWGI_VERSION", "PWGI_PACKAGE"), columns);
			// partition detection on SQL Server 8.0, then the SQL Server registry defaults (the nine file groups, which
			// the schema upgrade keeps) and pool pw-sts
			assertEquals("false", QuickRegistry.getValue(DATABASE + "partitioned"));
			List<Element> filegroups = XMLUtility.getChildren(QuickRegistry.getTree("registry/products/pw/ddml/filegroups"));
			assertEquals(9, filegroups.size());
			for (Element filegroup : filegroups)
			{
				assertEquals("PRIMARY", filegroup.getText(), filegroup.getName());
			}
			assertEquals("net.sourceforge.jtds.jdbc.Driver", QuickRegistry.getValue("registry/connection-pools/jdbc/drivers/mssql-sts"));
			assertEquals("jdbc:jtds:sqlserver://localhost/pw", QuickRegistry.getValue("registry/connection-pools/jdbc/pools/pw-sts/url"));
			// the upgrade queries: the v9 alarms in, alarms 3 and 31 out
			Element rowset = new UpdateClassUtilitiesExample().queryPwFree(
					"SELECT PWSE_ID FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID IN (3, 31, 70, 71, 73, 74, 75) ORDER BY PWSE_ID").getChild("rowset");
			List<String> ids = new ArrayList<String>();
			for (Object row : rowset.getChildren("row"))
			{
				ids.add(((Element) row).getChildText("PWSE_ID"));
			}
			// 73 and 74, deleted before the run, are back, and 3 and 31 are absent.
			assertEquals(Arrays.asList("70", "71", "73", "74", "75"), ids);

			// without the dbms parameter the class fails with the installer's message and its parameters
			QuickRegistry.delete(DATABASE + "dbms");
			output = MainRunner.runChild(UpdateClassUtilitiesExample.class, null, PWFP);
			assertTrue(output.contains(PWFP + " failed: com.sydalia.shared.exception.PssInternalException: " + SchemaInstaller.class.getName()
					+ " failed: [+17301:Error getting %parameter% for %module%, +PARAM parameter=dbms, +PARAM module=Schema Installer]\n"), output);
		}
		finally
		{
			// Writes each file back by index from saved, which was filled in the same order.
			for (int i = 0; i < changed.size(); i++)
			{
				Files.write(changed.get(i), saved.get(i));
			}
			// Removes the package zip; the packages folder created above is left in place.
			Files.deleteIfExists(Paths.get("packages", "pspw_pwfp_ALL.zip"));
		}
	}
}
