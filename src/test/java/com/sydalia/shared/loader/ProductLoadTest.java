/*
 * Exercises the PW load path end to end, then checks loader rules one at a time. startFocalPoints
 * installs the schemas and data, registers a free loopback port for each listener, refreshes the
 * caches, and starts the PW and IN listeners and the product focal point whose FOLDER holds the
 * rowsets files. The two ordered tests share that folder and the job tables. Each run is awaited
 * by polling for a newer finished job group, and results are read back as strings through rows.
 */
package com.sydalia.shared.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.shared.MainRunner;
import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.downtime.DownTimeCache;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.dbms.normalize.NormalizedCache;
import com.sydalia.shared.dbms.utils.SQLScriptHandler;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionSqlServer;
import com.sydalia.shared.partition.PartitionSqlServerOneLevel;
import com.sydalia.shared.partition.SinglePartitionList;
import com.sydalia.shared.pw.PwFocalPointNotifier;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.stubs.fp.ProductFocalPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The load alarms in the PW focal point with the stand-in product focal point of installation 1, on the shipped
 * data scripts and rowsets files: fired by the scheduler, and asked for by the GUI (pw-gui-run-event, run here or
 * forwarded to the product's focal point); the rows read back. And the loader's rules: the row codec, the loader
 * per table and dbms, the partition boundaries per level; hour groups, downtime holes, duplicates and job status
 * are read back from the jobs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ProductLoadTest
{
	/**
	 * Files written here are the ones the alarms load. Loaded files move to the loaded subfolder,
	 * and failed files stay here.
	 */
	private static final String FOLDER = ProductFocalPoint.FOLDER + "/install_1/1/";
	/**
	 * Column lists for the rows that stats and param write as attributes.
	 */
	private static final String STATS = "<columns><column>ORIS_PWII_INSTANCE_ID</column><column>ORIS_TIMESTAMP</column>"
		+ "<column>ORIS_PROGRAM_ID</column><column>ORIS_EXECUTIONS_SUM</column></columns>";
	private static final String PARAMS = "<columns><column>PWIP_PWSE_ID</column><column>PWIP_PARAM_NAME</column>"
		+ "<column>PWIP_INCE_ID</column><column>PWIP_PARAM_VALUE</column></columns>";

	@BeforeAll
	static void startFocalPoints() throws Exception
	{
		StandInDatabase.installInfraSchema();
		assertTrue(MainRunner.runChild(SQLScriptHandler.class, null, "pw", "products/standin-fp/load_data.sql", "PW").contains("+OK"));
		assertTrue(MainRunner.runChild(SQLScriptHandler.class, null, "hsql", "products/standin-fp/load_data_infra.sql", "IN").contains("+OK"));
		for (String product : new String[] {"PW", "IN", "installations/install_1"})
		{
			// Port 0 lets the system choose a free port. Its number goes into the registry, and
			// the socket is closed so that the listener can bind to it.
			ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
			QuickRegistry.setValue("registry/communication/ports/" + product, String.valueOf(probe.getLocalPort()));
			probe.close();
		}
		// what this JVM's caches hold of the schema as it is now (other tests install it again)
		NormalizedCache.getCache("PW_ORPG_PROGRAM_N").refreash();
		SinglePartitionList.refresh();
		// the OR focal point runs (the agents' statuses, which other tests rewrite)
		File agents = new File("products/i3fp/registry/agents.xml");
		String statuses = new String(Files.readAllBytes(agents.toPath()), "UTF-8");
		// The OR/FP agent is added only when missing, so repeated runs do not add it twice.
		if (!statuses.contains("\"OR/FP\""))
		{
			Files.write(agents.toPath(), statuses.replace("</agents>", "<agent key=\"OR/FP\" status=\"START\"/></agents>").getBytes("UTF-8"));
		}
		// Both flags are set before the listeners start.
		PwFocalPointNotifier.inPwFP = true;
		CommunicationForI3FP.inI3FP = true;
		new PreciseServer("PW").startListeners();
		new PreciseServer("IN").startListeners();
		new ProductFocalPoint("1").start();
	}

	@Test
	@Order(1)
	void schedulerFiresTheLoadAlarm() throws Exception
	{
		// the PW scheduler runs alarm 1 alone, 3 seconds from now and then every hour; the OR focal point's alarm 101 later
		Calendar at = Calendar.getInstance();
		at.add(Calendar.SECOND, 3);
		// Alarm 1 fires at the minute and second three seconds from now. Alarm 101 is moved 30
		// minutes later, wrapping past the hour: from minute 50 it goes to minute 20, so it stays
		// quiet during the test.
		StandInDatabase.execute("pw", "UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_MINUTES = " + at.get(Calendar.MINUTE) + ", PWSE_SECONDS = " + at.get(Calendar.SECOND)
			+ ", PWSE_INTERVAL = 60 WHERE PWSE_ID = 1", "UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_MINUTES = "
			+ (at.get(Calendar.MINUTE) + 30) % 60 + ", PWSE_INTERVAL = 60 WHERE PWSE_ID = 101");
		// Every other enabled alarm is disabled only while the scheduler starts, then re-enabled.
		// The list's brackets become parentheses for the IN clause, so [2, 5] turns into (2, 5).
		List<String> others = rows("SELECT PWSE_ID FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID <> 1 AND PWSE_STATUS IS NULL");
		String ids = others.toString().replace('[', '(').replace(']', ')');
		StandInDatabase.execute("pw", "UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_STATUS = 'DISABLED' WHERE PWSE_ID IN " + ids);
		// The last group is taken before the scheduler starts, so waitForGroup returns the group
		// of this run.
		long group = lastGroup(1);
		Scheduler.getInstance("PW");
		StandInDatabase.execute("pw", "UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_STATUS = NULL WHERE PWSE_ID IN " + ids);
		group = waitForGroup(1, group);

		// the shipped files: statistics, instance parameters, availability before and after a downtime
		assertEquals("[OK]", query("SELECT PWJG_STATUS FROM PW_PWJG_JOB_GROUP WHERE PWJG_ID = " + group));
		// One job per processed object, in order. Each ends with status 2 and names its rowsets
		// file where it had one.
		assertEquals("[PRODUCT REQUEST 2 null, PW_ORIS_INSTANCE_STATS_T 2 0001_stats.xml, PW_ORPE_PROGRAM_EXECUTIONS 2 null, "
			+ "PW_ORPE_PROGRAM_EXECUTIONS 2 null, PW_PWIP_INSTANCE_PARAM 2 0002_params.xml, PW_ORAV_AVAILABILITY_T 2 0003_availability.xml, "
			+ "PW_ORAV_AVAILABILITY_T 2 0004_availability.xml]", query("SELECT PWJH_PROCESSED_OBJECT, PWJH_STATUS, PWJH_FILE_NAME "
			+ "FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + group + " ORDER BY PWJH_ID"));
		// programs normalized to ids, Wednesday 10:00-11:45 in hour group 1 (Day), received now, one snapshot per commit
		assertEquals("[sqlplus.exe 144 8 1 10, toad.exe 152 8 1 10]", query("SELECT ORPG_STRING_VALUE, SUM(ORIS_EXECUTIONS_SUM), COUNT(*), "
			+ "MAX(ORIS_PWHG_ID), MIN(ORIS_SUMMARY_LEVEL) FROM PW_ORIS_INSTANCE_STATS_T, PW_ORPG_PROGRAM_N WHERE ORPG_ID = ORIS_PROGRAM_ID "
			+ "AND ORIS_RECIEVED_TIMESTAMP > '2026-01-01 00:00:00' GROUP BY ORPG_STRING_VALUE ORDER BY 1"));
		assertEquals("[56, 88]", query("SELECT ORPE_EXECUTIONS_SUM FROM PW_ORPE_PROGRAM_EXECUTIONS, PW_ORPG_PROGRAM_N WHERE ORPG_ID = "
			+ "ORPE_PROGRAM_ID AND ORPG_STRING_VALUE = 'sqlplus.exe' ORDER BY 1"));
		// The range row spans the first and last statistics timestamps that were loaded.
		assertEquals("[2024-05-15 10:00:00.000000 2024-05-15 11:45:00.000000]", query("SELECT PWTR_START_TIMESTAMP, PWTR_END_TIMESTAMP "
			+ "FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = 1 AND PWTR_TABLE_NAME = 'PW_ORIS_INSTANCE_STATS_T'"));
		// the SQL Server one-level scheme: a table per day in the view, its range row
		assertEquals("[PW_ORIS_INSTANCE_STATS_T_20240515_20240516_T 16]", query("SELECT PWPR_PARTITION_NAME, (SELECT COUNT(*) FROM "
			+ "PW_ORIS_INSTANCE_STATS_T_20240515_20240516_T) FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = 'PW_ORIS_INSTANCE_STATS_T' "
			+ "AND PWPR_START_TIMESTAMP = '2024-05-15 00:00:00'"));
		// The parameter values come from the shipped params file.
		assertEquals("[SAMPLE_RATE 15, TOP_PROGRAMS 2]", query("SELECT PWIP_PARAM_NAME, PWIP_PARAM_VALUE FROM PW_PWIP_INSTANCE_PARAM "
			+ "WHERE PWIP_INCE_ID = 1 ORDER BY 1"));
		// the slices missed in the downtime 12:00-13:30 filled at 100, up to the slice loaded
		assertEquals("[11:30 100 100, 11:45 100 100, 12:00 0 100, 12:15 0 100, 12:30 0 100, 12:45 0 100, 13:00 0 100, 13:15 0 100]",
			query("SELECT SUBSTRING(CAST(ORAV_TIMESTAMP AS VARCHAR(30)), 12, 5), ORAV_REAL_AVAILABILITY_AVG, ORAV_AVAIL_WITH_DOWNTIME_AVG "
			+ "FROM PW_ORAV_AVAILABILITY_T WHERE ORAV_PWII_INSTANCE_ID = 1 ORDER BY ORAV_TIMESTAMP"));
		// files-loaded followed: the product moved the files loaded, PW forgot them
		assertEquals("[]", query("SELECT PWLF_FILE_NAME FROM PS_PWLF_LOADED_FILES WHERE PWLF_PWII_ID = 1"));
		assertEquals("[0001_stats.xml, 0002_params.xml, 0003_availability.xml, 0004_availability.xml]", files(FOLDER + "loaded"));
	}

	@Test
	@Order(2)
	void guiRunsTheAlarmHereOrOnTheProductsFocalPoint() throws Exception
	{
		// Each file exercises one rowset option; the job history below lists them in name order.
		// 13_badrow carries a non-integer count. 14_dups repeats an hour already loaded.
		// 15_settime has only a set-timestamp and no rows. 22 and 23 repeat keys: 22 ignores
		// duplicates, 23 does not. The two nocommit files end with a commit statement.
		write("11_single", "<rowset object=\"PW_ORIS_INSTANCE_STATS_T\" single-commit=\"true\">" + STATS + stats("17 10:00", 1) + stats("17 11:00", 2));
		write("12_nocommit", "<rowset object=\"PW_ORIS_INSTANCE_STATS_T\" no-commit=\"true\">" + STATS + stats("17 12:00", 3) + stats("17 12:15", 4)
			+ "</rowset><statement>commit");
		write("13_badrow", "<rowset object=\"PW_ORIS_INSTANCE_STATS_T\">" + STATS + stats("17 13:00", 5) + stats("17 13:15", "many"));
		write("14_dups", "<rowset object=\"PW_ORIS_INSTANCE_STATS_T\" ignore-duplicates=\"true\">" + STATS + stats("15 10:00", 6) + stats("17 14:00", 7));
		write("15_settime", "<rowset object=\"PW_ORIS_INSTANCE_STATS_T\" set-timestamp=\"2024-05-17 23:45:00\" instance-id=\"1\">");
		write("21_delete", "<rowset object=\"PW_PWIP_INSTANCE_PARAM\" delete=\"true\">" + PARAMS + param("SAMPLE_RATE", 30) + param("B", 2));
		write("22_singleinserts", "<rowset object=\"PW_PWIP_INSTANCE_PARAM\" single-inserts=\"true\" ignore-duplicates=\"true\">" + PARAMS
			+ param("B", 22) + param("C", 3));
		write("23_dup", "<rowset object=\"PW_PWIP_INSTANCE_PARAM\">" + PARAMS + param("C", 33));
		write("24_nocommit", "<rowset object=\"PW_PWIP_INSTANCE_PARAM\" no-commit=\"true\">" + PARAMS + param("D", 4) + "</rowset><statement>commit");
		long group = lastGroup(1);
		// Code 0 only accepts the request. The alarm runs on its own thread, so the test waits for
		// the group to finish.
		assertEquals("<rowsets><error><code>0</code></error></rowsets>", runEvent(1));
		group = waitForGroup(1, group);

		// a rowset that fails (bad row, duplicate) fails its job with the reason, and the next rowset loads
		assertEquals("[FL]", query("SELECT PWJG_STATUS FROM PW_PWJG_JOB_GROUP WHERE PWJG_ID = " + group));
		// Rows processed per file: 13_badrow loads 0, 14_dups loads 1 because the hour already
		// loaded is skipped, and 15_settime loads none. 23_dup counts 1 row and still fails;
		// 24_nocommit loads D only.
		assertEquals("[11_single.xml 2 2, 12_nocommit.xml 2 2, 13_badrow.xml 1 0, 14_dups.xml 2 1, 15_settime.xml 2 0, 21_delete.xml 2 2, "
			+ "22_singleinserts.xml 2 2, 23_dup.xml 1 1, 24_nocommit.xml 2 1]", query("SELECT PWJH_FILE_NAME, PWJH_STATUS, PWJH_ROWS_PROCESSED "
			+ "FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + group + " AND PWJH_FILE_NAME IS NOT NULL ORDER BY PWJH_ID"));
		List<String> reasons = rows("SELECT PWJH_ERROR_MESSAGE FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + group + " AND PWJH_STATUS = 1 "
			+ "ORDER BY PWJH_ID");
		// The bad row's reason starts with 2050081 and gives the value, the type and the column.
		// The duplicate's reason carries the database's unique constraint text.
		assertTrue(reasons.get(0).startsWith("2050081 [many, INTEGER, ORIS_EXECUTIONS_SUM") && reasons.get(1).contains("unique constraint"), reasons.toString());
		// the hour loaded before is not loaded again; set-timestamp moves the range only
		assertEquals("[17 10:00 1, 17 11:00 2, 17 12:00 3, 17 12:15 4, 17 14:00 7]", query("SELECT SUBSTRING(CAST(ORIS_TIMESTAMP AS VARCHAR(30)), "
			+ "9, 8), ORIS_EXECUTIONS_SUM FROM PW_ORIS_INSTANCE_STATS_T WHERE ORIS_TIMESTAMP > '2024-05-16 00:00:00' ORDER BY 1"));
		// The range end comes from set-timestamp's 23:45 on the 17th, even though no row was
		// loaded at that time.
		assertEquals("[2024-05-15 10:00:00.000000 2024-05-17 23:45:00.000000]", query("SELECT PWTR_START_TIMESTAMP, PWTR_END_TIMESTAMP "
			+ "FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = 1 AND PWTR_TABLE_NAME = 'PW_ORIS_INSTANCE_STATS_T'"));
		// After delete="true", SAMPLE_RATE is 30 instead of 15 and B is 2. The ignored duplicate
		// leaves B at 2, and C keeps 3 rather than 33.
		assertEquals("[B 2, C 3, D 4, SAMPLE_RATE 30]", query("SELECT PWIP_PARAM_NAME, PWIP_PARAM_VALUE FROM PW_PWIP_INSTANCE_PARAM "
			+ "WHERE PWIP_INCE_ID = 1 ORDER BY 1"));
		// the files that failed stay with the product (set-timestamp's is loaded)
		assertEquals("[13_badrow.xml FL, 23_dup.xml FL]", query("SELECT PWLF_FILE_NAME, PWLF_STATUS FROM "
			+ "PS_PWLF_LOADED_FILES WHERE PWLF_PWII_ID = 1 ORDER BY 1"));
		// The two failed files stay in the instance folder, and every other file was moved to
		// loaded.
		assertEquals("[13_badrow.xml, 23_dup.xml, loaded]", files(FOLDER));

		// alarm 101 is the OR focal point's: forwarded, it runs on the product's scheduler
		new File(FOLDER + "13_badrow.xml").delete();
		new File(FOLDER + "23_dup.xml").delete();
		write("31_stats", "<rowset object=\"PW_ORIS_INSTANCE_STATS_T\">" + STATS + stats("18 10:00", 8));
		write("32_truncate", "<rowset object=\"PW_PWIP_INSTANCE_PARAM\" truncate=\"true\">" + PARAMS + param("SAMPLE_RATE", 60));
		group = lastGroup(101);
		assertEquals("<rowsets><error><code>0</code></error></rowsets>", runEvent(101));
		group = waitForGroup(101, group);
		assertEquals("[OK]", query("SELECT PWJG_STATUS FROM PW_PWJG_JOB_GROUP WHERE PWJG_ID = " + group));
		// Loading the 18th creates a new day table and its range row.
		assertEquals("[8 PW_ORIS_INSTANCE_STATS_T_20240518_20240519_T]", query("SELECT ORIS_EXECUTIONS_SUM, PWPR_PARTITION_NAME FROM "
			+ "PW_ORIS_INSTANCE_STATS_T, PS_PWPR_PARTITION_RANGE WHERE ORIS_TIMESTAMP >= '2024-05-18 00:00:00' AND PWPR_START_TIMESTAMP = "
			+ "'2024-05-18 00:00:00' AND PWPR_TABLE_NAME = 'PW_ORIS_INSTANCE_STATS_T'"));
		// truncate="true" empties the table before loading, so a single row remains, from any
		// instance.
		assertEquals("[1 SAMPLE_RATE 60]", query("SELECT PWIP_INCE_ID, PWIP_PARAM_NAME, PWIP_PARAM_VALUE FROM PW_PWIP_INSTANCE_PARAM"));
	}

	@Test
	void downtimeHolesBeforeTwoSlicesOfOneHourAreFilledOnce() throws Exception
	{
		// instance 1 down on 16 May from 05:00 to 05:30: loaded up to 04:45, then 05:30 and 05:45 in one rowset
		StandInDatabase.execute("pw", "INSERT INTO PS_INDC_DOWNTIME_CALENDAR (INDC_INCE_ID, INDC_START_TIME, INDC_END_TIME, INDC_DELETED) "
			+ "VALUES (1, '2024-05-16 05:00:00', '2024-05-16 05:30:00', 'F')");
		// The cache is refreshed so that the load sees the downtime row just inserted.
		DownTimeCache.getInstance().refreshCache();
		// The rowset is cut just before the time, and each row appends its own time.
		String rowset = "<rowset object=\"PW_ORAV_AVAILABILITY_T\"><columns><column>ORAV_PWII_INSTANCE_ID</column><column>ORAV_TIMESTAMP</column>"
			+ "<column>ORAV_REAL_AVAILABILITY_AVG</column></columns><row>111_2192024-05-16 ";
		String answer = "<rowsets connection-pool=\"pw\">" + rowset + "04:45:00_13100_</row></rowset>" + rowset + "05:30:00_13100_</row>"
			+ "<row>111_2192024-05-16 05:45:00_13100_</row></rowset></rowsets>";
		assertTrue(new LoadHandler(new ByteArrayInputStream(answer.getBytes("UTF-8")), new ByteArrayOutputStream(), 1, "or", "OR", "srv1",
			new InMemoryJobGroup(1), false).isAllEndedOk());
		// The two slices in the downtime, 05:00 and 05:15, are filled exactly once, although two
		// loaded slices of the same hour follow them.
		assertEquals("[04:45, 05:00, 05:15, 05:30, 05:45]", query("SELECT SUBSTRING(CAST(ORAV_TIMESTAMP AS VARCHAR(30)), 12, 5) FROM "
			+ "PW_ORAV_AVAILABILITY_T WHERE ORAV_PWII_INSTANCE_ID = 1 AND ORAV_TIMESTAMP >= '2024-05-16 00:00:00' ORDER BY 1"));
	}

	@Test
	void guiRunEventOfAnAlarmWithNoScheduledEventIsAnsweredWithAnError() throws Exception
	{
		String answer = runEvent(9999);
		// An alarm id with no scheduled event is answered with error code 8301 and a description
		// naming the id.
		assertTrue(answer.startsWith("<rowsets><error><parameters><parameter name=\"description\"") && answer.contains("9999")
			&& answer.endsWith("<code>8301</code></error></rowsets>"), answer);
	}

	@Test
	void downtimeSpanningTheWholeCacheWindowIsInTheCache() throws Exception
	{
		// instance 77 down from 3 days before today 00:00 to 3 days after: wider than the cache's window of today +-2 days
		Timestamp today = Timestamp.valueOf(new Timestamp(System.currentTimeMillis()).toString().substring(0, 11) + "00:00:00.0");
		long threeDays = 3 * 24 * 3600 * 1000L;
		// substring(0, 19) drops the fraction of a second from each bound.
		StandInDatabase.execute("pw", "INSERT INTO PS_INDC_DOWNTIME_CALENDAR (INDC_INCE_ID, INDC_START_TIME, INDC_END_TIME, INDC_DELETED) "
			+ "VALUES (77, '" + new Timestamp(today.getTime() - threeDays).toString().substring(0, 19) + "', '"
			+ new Timestamp(today.getTime() + threeDays).toString().substring(0, 19) + "', 'F')");
		try
		{
			DownTimeCache.getInstance().refreshCache();
			assertTrue(DownTimeCache.getInstance().isSliceInDownTime(77, today));
		}
		finally
		{
			// The row is removed and the cache refreshed, so later tests see no downtime for
			// instance 77.
			StandInDatabase.execute("pw", "DELETE FROM PS_INDC_DOWNTIME_CALENDAR WHERE INDC_INCE_ID = 77");
			DownTimeCache.getInstance().refreshCache();
		}
	}

	@Test
	void loaderFollowsTheTableAndTheDbms() throws Exception
	{
		// Statistics tables get a batch loader for each dbms. Other tables get the insert handler
		// with single inserts, and the batch handler otherwise. udb is rejected with 2050077 for
		// both kinds of table.
		assertEquals("SAXMssqlStatsBatchLoader", loader("PW_ORIS_INSTANCE_STATS_T", "mssql", false));
		assertEquals("SAXOracleStatsBatchLoader", loader("PW_ORIS_INSTANCE_STATS_T", "oracle", false));
		assertEquals("SAXInsertLoadHandler true", loader("PW_PWIP_INSTANCE_PARAM", "mssql", true));
		// duplicates are ignored by the batch loader on Oracle only
		assertEquals("SAXBatchLoadHandler true", loader("PW_PWIP_INSTANCE_PARAM", "oracle", false));
		assertEquals("SAXBatchLoadHandler false", loader("PW_PWIP_INSTANCE_PARAM", "mssql", false));
		assertTrue(loader("PW_ORIS_INSTANCE_STATS_T", "udb", false).startsWith("2050077"));
		assertTrue(loader("PW_PWIP_INSTANCE_PARAM", "udb", false).startsWith("2050077"));
	}

	@Test
	void partitionsSpanTheDayWeekOrMonthOfTheSummaryLevel() throws Exception
	{
		Locale locale = Locale.getDefault();
		// Under Locale.US a week starts on Sunday. The week level therefore spans from the Sunday
		// before Wednesday the 15th to the following Sunday, the 19th.
		Locale.setDefault(Locale.US);
		try
		{
			// The anonymous subclass makes setPartitionBoundaries callable on a real table
			// definition. Levels 10, 20 and 60 give the day, the week and the month around 10:30.
			PartitionSqlServerOneLevel handler = new PartitionSqlServerOneLevel(DdmlFilesReader.getInstance("pw", true).getTable(
				"PW_ORIS_INSTANCE_STATS_T"), ConnectionManager.getInstance())
			{
				public String toString()
				{
					Partition day = bounds(10);
					return day.getStartDate() + " " + day.getEndDate() + ", " + bounds(20).getStartDate() + " " + bounds(20).getEndDate() + ", "
						+ bounds(60).getStartDate() + " " + bounds(60).getEndDate() + ", " + PartitionSqlServer.getPartitionName(10,
						day.getStartDate(), day.getEndDate(), "PW_ORIS_INSTANCE_STATS_T");
				}

				private Partition bounds(int summaryLevel)
				{
					Partition partition = new Partition();
					try
					{
						setPartitionBoundaries(partition, Timestamp.valueOf("2024-05-15 10:30:00"), summaryLevel, 0, null);
					}
					catch (PssInternalException e)
					{
						// toString cannot throw a checked exception, so the failure is wrapped.
						throw new IllegalStateException(e);
					}
					return partition;
				}
			};
			assertEquals("2024-05-15 00:00:00.0 2024-05-16 00:00:00.0, 2024-05-12 00:00:00.0 2024-05-19 00:00:00.0, 2024-05-01 00:00:00.0 "
				+ "2024-06-01 00:00:00.0, PW_ORIS_INSTANCE_STATS_T_20240515_20240516_T", handler.toString());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	/**
	 * @return the simple name of the loader that RowsetsHandler makes for the table on a connection of the dbms,
	 *         with whether it ignores duplicates (asked to), or the error
	 */
	private static String loader(final String table, String dbms, final boolean singleInserts) throws Exception
	{
		// The initializer sets the fields the factory reads. m_ignoreDups starts at true, so the
		// result shows which loaders keep it.
		RowsetsHandler rowsets = new RowsetsHandler(1, "or", "OR", "srv1", new InMemoryJobGroup(1))
		{
			{
				m_tableName = table;
				m_poolName = "pw";
				m_cm = ConnectionManager.getInstance();
				m_dfr = DdmlFilesReader.getInstance("pw", true);
				m_singleInserts = singleInserts;
				m_ignoreDups = true;
			}
		};
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try
		{
			// The dbms given to ConnectionTimestamp, not the pool's own database, decides the
			// loader.
			SAXLoadHandler handler = rowsets.SAXLoaderFactory(new ConnectionTimestamp(con, dbms, "10", false, 0, 0, null, false, false));
			// Statistics loaders report only their name; the others also report whether they
			// ignore duplicates.
			return handler.getClass().getSimpleName() + (handler instanceof SAXStatisticsBatchLoaderHandler ? "" : " " + handler.m_ignoreDups);
		}
		catch (PssInternalException e)
		{
			return e.getMessage();
		}
		finally
		{
			ConnectionManager.getInstance().freeConnection(con);
		}
	}

	private static String stats(String time, Object executions)
	{
		// The executions value goes in as given, so a non-number such as "many" makes a row that
		// fails.
		return "<row ORIS_PWII_INSTANCE_ID=\"1\" ORIS_TIMESTAMP=\"2024-05-" + time + ":00\" ORIS_PROGRAM_ID=\"a.exe\" ORIS_EXECUTIONS_SUM=\""
			+ executions + "\"/>";
	}

	private static String param(String name, int value)
	{
		return "<row PWIP_PWSE_ID=\"1\" PWIP_PARAM_NAME=\"" + name + "\" PWIP_INCE_ID=\"1\" PWIP_PARAM_VALUE=\"" + value + "\"/>";
	}

	/**
	 * Writes a rowsets file of the product (continue-on-error) into the instance's folder.
	 */
	private static void write(String name, String content) throws Exception
	{
		// Every file gets continue-on-error. Content ending in a commit statement is closed as a
		// statement, and any other content as a rowset.
		Files.write(new File(FOLDER + name + ".xml").toPath(), ("<rowsets continue-on-error=\"true\">" + content
			+ (content.endsWith("<statement>commit") ? "</statement>" : "</rowset>") + "</rowsets>").getBytes("UTF-8"));
	}

	/**
	 * @return the answer of the PW focal point to the GUI's request that runs the alarm
	 */
	private static String runEvent(int alarmId) throws Exception
	{
		// The GUI's run_event request sent to the PW focal point, with the alarm id as its only
		// bind variable.
		ClientData answer = new ClientRequestor("pw-gui-run-event", "/product_n_code/PW/FP").sendAndReceive(new ClientData(new SAXBuilder()
			.build(new StringReader("<root><login-user-id>admin</login-user-id><request id=\"1\" desc=\"run\"><predefined-request "
				+ "name=\"run_event\"><bind-variable value=\"" + alarmId + "\"/></predefined-request><process-tech-code/></request></root>"))));
		// Strips the XML declaration and surrounding whitespace, so the answer can be compared as
		// plain text.
		return new String(answer.getReturnedInputStream().readAllBytes(), "UTF-8").replaceFirst("<\\?xml[^>]*>\\s*", "").trim();
	}

	private static long lastGroup(int alarmId) throws Exception
	{
		// COALESCE returns 0 for an alarm that has no group yet, so the first run's group is still
		// newer.
		return Long.parseLong(rows("SELECT COALESCE(MAX(PWJG_ID), 0) FROM PW_PWJG_JOB_GROUP WHERE PWJG_PWSE_ID = " + alarmId).get(0));
	}

	/**
	 * @return the alarm's job group after the one given, once ended (within 30 seconds)
	 */
	private static long waitForGroup(int alarmId, long after) throws Exception
	{
		// 300 polls of 100 ms give the 30 seconds. Status ST means a group is still running, so
		// only ended groups after the given one are returned.
		for (int i = 0; i < 300; i++)
		{
			List<String> ended = rows("SELECT PWJG_ID FROM PW_PWJG_JOB_GROUP WHERE PWJG_PWSE_ID = " + alarmId + " AND PWJG_ID > " + after
				+ " AND PWJG_STATUS <> 'ST'");
			if (!ended.isEmpty())
			{
				return Long.parseLong(ended.get(0));
			}
			Thread.sleep(100);
		}
		throw new AssertionError("alarm " + alarmId + " did not run");
	}

	private static String files(String folder)
	{
		String[] names = new File(folder).list();
		// Sorted, because File.list returns names in no fixed order.
		Arrays.sort(names);
		return Arrays.asList(names).toString();
	}

	private static String query(String sql) throws Exception
	{
		return rows(sql).toString();
	}

	/**
	 * @return the rows, each its columns separated by a space
	 */
	private static List<String> rows(String sql) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try
		{
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				String row = "";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					// Values are trimmed, and SQL null is written as the word null.
					row += (i > 1 ? " " : "") + (rs.getString(i) == null ? "null" : rs.getString(i).trim());
				}
				rows.add(row);
			}
			stmt.close();
			// The read is committed before the connection returns to the pool.
			con.commit();
		}
		finally
		{
			ConnectionManager.getInstance().freeConnection(con);
		}
		return rows;
	}
}
