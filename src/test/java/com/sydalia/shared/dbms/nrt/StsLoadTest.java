/*
 * Loads rows through StsLoaderPW on the pw-sts pool and checks the STS tables, the snapshot totals
 * and the job histories recorded for each load. It also runs the tasks of alarms 73 and 74 on
 * entry files written under SERVER and CORRELATION. install runs once, before every test: it
 * installs the infrastructure schema and registers installation 9 with port 17079. Loader tests
 * put a RecordingJobGroup in place as the current group of their alarm and reset it in finally, so
 * no later test records into it. query(sql) reads over a connection of its own, while query(con,
 * sql) reads inside the load's transaction.
 */
package com.sydalia.shared.dbms.nrt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.pw.summary.StsSummaryController;
import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.nrt.loader.StsLoaderPW;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.stubs.mssql.DatabaseServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * STS (near-real-time) loading on the database stand-in with the shipped STS DDML and the generated load classes:
 * alarms 73 and 74 load what the STS server and the Insight correlation server stand-ins are given; the loader's
 * rules: rows go in batches of 2000 with the hour group of their slice, statistics with snapshots go through the
 * #TMP table, each load and snapshot has a job history, a slice's partition.
 */
public class StsLoadTest
{
	/**
	 * Folders for the entry files the alarms pick up; write creates them when missing.
	 */
	private static final String SERVER = "products/i3fp/sts/servers/sts1/";
	private static final String CORRELATION = "products/i3fp/sts/correlation/localhost/";
	/**
	 * The column order of the loader's rows for PW_ORSE_SESSION_STATS_S; each addRow array follows
	 * it position by position.
	 */
	private static final String[] ORSE_COLUMNS = {"ORSE_PWII_INSTANCE_ID", "ORSE_TIMESTAMP", "ORSE_SESSION_ID", "ORSE_PROGRAM",
		"ORSE_EXECUTIONS_SUM", "ORSE_CPU_TIME_SUM", "ORSE_WAIT_PCT_AVG"};
	/**
	 * The same order for PW_TCTS_TRANS_STMTS_S, which the tcts helper's arrays follow.
	 */
	private static final String[] TCTS_COLUMNS = {"TCTS_PWII_INSTANCE_ID", "TCTS_TIMESTAMP", "TCTS_TRANSACTION", "TCTS_STATEMENT_HASH",
		"TCTS_EXECUTIONS_SUM", "TCTS_DURATION_SUM"};

	@BeforeAll
	static void install() throws Exception
	{
		StandInDatabase.installInfraSchema();
		// Insight's focal point: installation 9, whose route leads to this host
		Connection con = ConnectionManager.getInstance().getConnection("hsql");
		con.createStatement().execute("INSERT INTO PS_INLL_INSTALLATION VALUES (9, 'IS', 'FP', 'F')");
		// The connection goes back to the hsql pool as soon as the row is inserted.
		ConnectionManager.getInstance().freeConnection(con);
		QuickRegistry.setValue("registry/communication/ports/installations/install_9", "17079");
	}

	@Test
	void rowsGoInBatchesOf2000WithTheHourGroupOfTheirSlice() throws Exception
	{
		// day is 10:00 GMT and night is 12 hours later at 22:00, far enough apart to fall in
		// different hour groups, as the assertNotEquals below checks.
		long day = PsDateFormat.parseGMT("2024-02-07 10:00:00").getTime();
		long night = day + 12 * 3600 * 1000L;
		RecordingJobGroup group = new RecordingJobGroup(74);
		Connection con = ConnectionManager.getInstance().getConnection("pw-sts");
		try
		{
			// With autocommit off, rows the loader has sent but not committed are visible only on
			// this connection, which is what query(con, ...) reads.
			con.setAutoCommit(false);
			// The loader's job histories go to alarm 74's current group, here the recording one.
			CurrentInMemoryJobGroupsHolder.setCurrentJobGroup(74, group);
			StsLoaderPW loader = StsLoaderPW.getLoader(con, new StsEntryProperties("PW_TCTS_TRANS_STMTS_S", 3, day), TCTS_COLUMNS);
			// 2001 rows make one full batch of 2000 plus one row left over for commitRows.
			for (int i = 1; i <= 2001; i++)
			{
				loader.addRow(tcts(day, i));
				// At row 1999 nothing has been sent yet; at row 2000 the whole batch has.
				if (i == 1999 || i == 2000)
				{
					// seen by the load's own transaction: the first 2000 rows are sent at the 2000th
					assertEquals(i == 2000 ? "2000 " : "0 ", query(con, "SELECT COUNT(*) FROM PW_TCTS_TRANS_STMTS_S WHERE TCTS_PWII_INSTANCE_ID = 3"));
				}
			}
			// commitRows sends the one remaining row and ends the first load.
			loader.commitRows();
			// A second load with a single row at the night slice.
			loader = StsLoaderPW.getLoader(con, new StsEntryProperties("PW_TCTS_TRANS_STMTS_S", 3, night), TCTS_COLUMNS);
			loader.addRow(tcts(night, 1));
			loader.commitRows();
			final StsLoaderPW failing = StsLoaderPW.getLoader(con, new StsEntryProperties("PW_TCTS_TRANS_STMTS_S", 3, night), TCTS_COLUMNS);
			// With x in the timestamp position, addRow itself throws, before any commit. This load
			// still gets a job history, the last one with 0 rows.
			assertThrows(PssInternalException.class, () -> failing.addRow(new String[] {"3", "x", "t", "1", "1", "1"}));
			// The rollback does not remove the rows of the two commitRows calls: the counts below
			// still find 2001 + 1 rows.
			con.rollback();
		}
		finally
		{
			// Runs even if a check fails, so alarm 74 does not keep the recording group.
			CurrentInMemoryJobGroupsHolder.resetCurrentJobGroup(74);
			ConnectionManager.getInstance().freeConnection(con);
		}
		HourGroupsManager groups = HourGroupsManager.getInstance();
		assertNotEquals(groups.getHourGroupIdOfGMT(day), groups.getHourGroupIdOfGMT(night));
		// Grouping by hour group and timestamp gives one line per slice, ordered by time: 2001
		// rows in the day's hour group and 1 in the night's.
		assertEquals(groups.getHourGroupIdOfGMT(day) + " 2001 " + groups.getHourGroupIdOfGMT(night) + " 1 ",
			query("SELECT TCTS_PWHG_ID, COUNT(*) FROM PW_TCTS_TRANS_STMTS_S WHERE TCTS_PWII_INSTANCE_ID = 3 GROUP BY TCTS_PWHG_ID, TCTS_TIMESTAMP ORDER BY TCTS_TIMESTAMP"));
		// Three histories in creation order: table, subprocess, getJobStatus value, then row
		// count. The failed load has 0 rows.
		assertEquals("PW_TCTS_TRANS_STMTS_S LOAD 2 2001, PW_TCTS_TRANS_STMTS_S LOAD 2 1, PW_TCTS_TRANS_STMTS_S LOAD 1 0", group.toString());
	}

	@Test
	void statisticsWithSnapshotsGoThroughTheTemporaryTable() throws Exception
	{
		RecordingJobGroup group = new RecordingJobGroup(73);
		Connection con = ConnectionManager.getInstance().getConnection("pw-sts");
		try
		{
			con.setAutoCommit(false);
			CurrentInMemoryJobGroupsHolder.setCurrentJobGroup(73, group);
			// the first load creates the connection's #TMP table, the second empties it
			for (String slice : new String[] {"2024-02-07 10:00:00", "2024-02-07 10:00:15"})
			{
				long time = PsDateFormat.parseGMT(slice).getTime();
				StsLoaderPW loader = StsLoaderPW.getLoader(con, new StsEntryProperties("PW_ORSE_SESSION_STATS_S", 4, time), ORSE_COLUMNS);
				loader.addRow(new String[] {"4", slice, "21", "sqlplus", "2", "100", "1.25"});
				// The second row leaves the program and wait percentage null.
				loader.addRow(new String[] {"4", slice, "22", null, "3", "200", null});
				loader.commitRows();
			}
		}
		finally
		{
			CurrentInMemoryJobGroupsHolder.resetCurrentJobGroup(73);
			ConnectionManager.getInstance().freeConnection(con);
		}
		// Two rows for each of the two timestamps.
		assertEquals("2 2 ", query("SELECT COUNT(*) FROM PW_ORSE_SESSION_STATS_S WHERE ORSE_PWII_INSTANCE_ID = 4 GROUP BY ORSE_TIMESTAMP"));
		// Each slice's totals are 2 sessions, 2 + 3 = 5 executions and 100 + 200 = 300 CPU time.
		// The second load's totals therefore hold only its own rows, not the first load's too.
		assertEquals("2 5 300 2 5 300 ", query("SELECT ORSI_SESSIONS_SUM, ORSI_EXECUTIONS_SUM, ORSI_CPU_TIME_SUM FROM PW_ORSI_SESSION_TOTALS_S "
			+ "WHERE ORSI_PWII_INSTANCE_ID = 4 ORDER BY ORSI_TIMESTAMP"));
		// Each load records a LOAD history of 2 rows, then a SNAPSHOT history of 1 row on the
		// totals table.
		assertEquals("PW_ORSE_SESSION_STATS_S LOAD 2 2, PW_ORSI_SESSION_TOTALS_S SNAPSHOT 2 1, "
			+ "PW_ORSE_SESSION_STATS_S LOAD 2 2, PW_ORSI_SESSION_TOTALS_S SNAPSHOT 2 1", group.toString());
	}

	@Test
	void aSliceIsInTheFifteenMinutePartitionThatEndsAfterIt() throws Exception
	{
		// 10:07 falls in the quarter ending at 10:15.
		assertEquals("_20240103_1015", StsLoaderPW.getPartitionName(PsDateFormat.parseGMT("2024-01-03 10:07:00").getTime()));
		// A time exactly on a boundary, 10:15, goes to the next quarter, ending at 10:30.
		assertEquals("_20240103_1030", StsLoaderPW.getPartitionName(PsDateFormat.parseGMT("2024-01-03 10:15:00").getTime()));
		// 23:59:45 rolls over into the next day: _20240104_0000.
		assertEquals("_20240104_0000", StsLoaderPW.getPartitionName(PsDateFormat.parseGMT("2024-01-03 23:59:45").getTime()));
		// the partition of that name in the Oracle DDL of an STS table
		long end = StsSummaryController.getPartitionEndTime(PsDateFormat.parseGMT("2024-01-03 10:07:00").getTime());
		// The partition end of the same slice, 10:15, gives the same name with a P prefix.
		assertEquals("P_20240103_1015", OracleDateUtil.getStsPartitionNameByTimestamp(new Timestamp(end)));
	}

	@Test
	void alarms73And74LoadTheEntriesOfTheServers() throws Exception
	{
		String slice = "2024-02-05 08:30:00";
		// Three rows of entity 1, the third without ORSE_PROGRAM. The columns attribute is the
		// space-joined column list, and attributes a row leaves out are read back as null.
		write(SERVER + "0001.xml", "<sts-entry table=\"PW_ORSE_SESSION_STATS_S\" entity-id=\"1\" timeslice=\"" + slice + "\" columns=\""
			+ String.join(" ", ORSE_COLUMNS) + "\">" + orse(slice, 11, "sqlplus", 5) + orse(slice, 12, "batch", 7) + orse(slice, 13, null, 1)
			+ "</sts-entry>");
		// Entity 2's two rows: checkout has no TCTS_DURATION_SUM and login has no
		// TCTS_EXECUTIONS_SUM.
		write(CORRELATION + "0001.xml", "<sts-entry table=\"PW_TCTS_TRANS_STMTS_S\" entity-id=\"2\" timeslice=\"" + slice + "\" columns=\""
			+ String.join(" ", TCTS_COLUMNS) + "\"><row TCTS_PWII_INSTANCE_ID=\"2\" TCTS_TIMESTAMP=\"" + slice + "\" TCTS_TRANSACTION=\"checkout\" "
			+ "TCTS_STATEMENT_HASH=\"881234567890\" TCTS_EXECUTIONS_SUM=\"3\"/><row TCTS_PWII_INSTANCE_ID=\"2\" TCTS_TIMESTAMP=\"" + slice
			+ "\" TCTS_TRANSACTION=\"login\" TCTS_STATEMENT_HASH=\"-17\" TCTS_DURATION_SUM=\"40\"/></sts-entry>");
		// Both alarms run to completion, one after the other, before any check.
		runAlarm(73);
		runAlarm(74);
		String totals = "SELECT ORSI_SESSIONS_SUM, ORSI_EXECUTIONS_SUM FROM PW_ORSI_SESSION_TOTALS_S WHERE ORSI_PWII_INSTANCE_ID = 1 AND ORSI_TIMESTAMP = '" + slice + "'";
		String correlated = "SELECT TCTS_TRANSACTION, TCTS_EXECUTIONS_SUM, TCTS_DURATION_SUM FROM PW_TCTS_TRANS_STMTS_S WHERE TCTS_PWII_INSTANCE_ID = 2 ORDER BY 1";
		assertEquals("11 sqlplus 12 batch 13 null ", query("SELECT ORSE_SESSION_ID, ORSE_PROGRAM FROM PW_ORSE_SESSION_STATS_S "
			+ "WHERE ORSE_PWII_INSTANCE_ID = 1 AND ORSE_TIMESTAMP = '" + slice + "' ORDER BY 1"));
		// The three rows total 3 sessions and 5 + 7 + 1 = 13 executions.
		assertEquals("3 13 ", query(totals));
		// ORDER BY 1 puts checkout before login; the missing attributes come back as null.
		assertEquals("checkout 3 null login null 40 ", query(correlated));
		// the slice recorded for the summary of the table's next level
		assertEquals("1 ", query("SELECT COUNT(*) FROM PS_PWSC_SUMMARY_CONTROLLER WHERE PWSC_TABLE_NAME = 'PW_ORSE_SESSION_STATS_S' "
			+ "AND PWSC_PWII_INSTANCE_ID = 1 AND PWSC_DATA_START_TIMESTAMP = '" + slice + "'"));
		// each entry handed over once
		assertFalse(new File(SERVER + "0001.xml").exists());
		assertFalse(new File(CORRELATION + "0001.xml").exists());
	}

	/**
	 * Runs the alarm's task once as the scheduler builds it from the alarm's row (the PW scheduler itself is not
	 * started: in this JVM it would go on running every alarm in the build).
	 */
	private static void runAlarm(int alarmId) throws Exception
	{
		// The alarm's row is read through the pw pool, and the connection is given back in
		// finally.
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try
		{
			ResultSet rs = con.createStatement().executeQuery("SELECT PWSE_SCHEDULED_OBJECT, PWSE_SECONDS, PWSE_TIME_UNITS, PWSE_INTERVAL, "
				+ "PWSE_THREAD_GROUP, PWSE_TIMEOUT FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID = " + alarmId);
			rs.next();
			// The class named in the row is built through its nine-argument constructor. The
			// arguments are three -1 values, then the seconds, the time units, the interval, the
			// alarm id, the thread group and the timeout.
			ReusableTask task = (ReusableTask) Class.forName(rs.getString(1).trim()).getConstructor(int.class, int.class, int.class,
				int.class, String.class, int.class, int.class, String.class, int.class).newInstance(-1, -1, -1, rs.getInt(2), rs.getString(3).trim(), rs.getInt(4), alarmId,
				rs.getString(5), rs.getInt(6));
			rs.close();
			// run executes on this thread, so the task's work is done before the caller's checks.
			task.run();
		}
		finally
		{
			ConnectionManager.getInstance().freeConnection(con);
		}
	}

	/** an in-memory job group that keeps what its job histories are of */
	private static class RecordingJobGroup extends InMemoryJobGroup
	{
		/**
		 * The two lists grow together: entry i of each describes the same job history.
		 */
		private List<String> m_names = new Vector<String>();
		private List<JobHistory> m_histories = new Vector<JobHistory>();

		RecordingJobGroup(int alarmId)
		{
			super(alarmId);
		}

		@Override
		public JobHistory getNewJobHistory(int instance, String tableName, String subProcess)
		{
			// The parent's history object itself is kept, so its status and row count can be read
			// after the load has updated it.
			JobHistory history = super.getNewJobHistory(instance, tableName, subProcess);
			m_names.add(tableName + " " + subProcess);
			m_histories.add(history);
			return history;
		}

		/** @return "table subprocess status rows" of each job history, in their order */
		public String toString()
		{
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < m_names.size(); i++)
			{
				// Entries are joined by ", ", with none before the first.
				text.append(i == 0 ? "" : ", ").append(m_names.get(i)).append(' ').append(m_histories.get(i).getJobStatus()).append(' ')
					.append(m_histories.get(i).getRowsProcessed());
			}
			return text.toString();
		}
	}

	private static String[] tcts(long slice, int n)
	{
		// Row n of entity 3 at the given slice: transaction "trans" + n, hash n, 1 execution and a
		// null duration.
		return new String[] {"3", PsDateFormat.formatGMT(slice), "trans" + n, String.valueOf(n), "1", null};
	}

	private static String orse(String slice, int session, String program, int executions)
	{
		// A null program leaves the attribute out of the row element altogether.
		return "<row ORSE_PWII_INSTANCE_ID=\"1\" ORSE_TIMESTAMP=\"" + slice + "\" ORSE_SESSION_ID=\"" + session + "\""
			+ (program == null ? "" : " ORSE_PROGRAM=\"" + program + "\"") + " ORSE_EXECUTIONS_SUM=\"" + executions + "\"/>";
	}

	private static void write(String path, String text) throws Exception
	{
		File file = new File(path);
		// Parent folders are made first so the entry can be written before any job has created
		// them.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** @return the columns of the rows of the query in the stand-in's database pw, each followed by a blank */
	private static String query(String sql) throws Exception
	{
		Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + DatabaseServer.getPort() + "/pw", "sa", "");
		try
		{
			return query(con, sql);
		}
		finally
		{
			con.close();
		}
	}

	private static String query(Connection con, String sql) throws Exception
	{
		StringBuffer rows = new StringBuffer();
		// Every column of each row is appended, so multi-column results come out as flat text such
		// as "2 5 300 ".
		ResultSet rs = con.createStatement().executeQuery(sql);
		while (rs.next())
		{
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				rows.append(rs.getString(i)).append(' ');
			}
		}
		rs.close();
		return rows.toString();
	}
}
