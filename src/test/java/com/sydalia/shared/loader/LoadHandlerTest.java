/*
 * Drives LoadHandler with answers held in memory. The first character of an answer tells whether
 * the product already loaded its data or whether a rowsets document follows, and that document's
 * connection pool must exist. On the database, the tests check four things. With
 * continue-on-error, a failing rowset fails the handler while the other rowsets load. A file
 * recorded in LoadedFiles is skipped on a later run. retry-time sets an absolute retryTime unless
 * the run is itself a retry. LoadedInstanceInformation tracks a load's start, end and hour changes
 * against the stored table range. All tests use instance 7 and clear its rows first, so they can
 * run again.
 */
package com.sydalia.shared.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * The load of a product's answer: the first-character rule, rowsets loaded into their tables once per file,
 * and what a statistics load records per instance (LoadedInstanceInformation), on the stand-in.
 */
public class LoadHandlerTest
{
	/**
	 * The column names, in the order that each row's values fill them.
	 */
	private static final String FILTER_COLUMNS = "<columns><column>PWSF_TECHNOLOGY</column><column>PWSF_OPERATOR</column>"
		+ "<column>PWSF_VALUE</column></columns>";
	/** two rows in the row codec: T7 GT 100, T7 LT x */
	private static final String FILTER_ROWSET = "<rowset object=\"ps_pwsf_simple_filter\" name=\"f1.xml\">" + FILTER_COLUMNS
		+ "<row>12T7_12GT_13100_</row><row>12T7_12LT_11x_</row></rowset>";

	@Test
	void firstCharacterSaysWhetherTheProductLoadedItself() throws Exception
	{
		// An answer starting with '1' means the product loaded itself. Only that one byte is read,
		// so the rest of the stream stays available. The handler reports success, a worst job
		// history id of 0, no retry, and writes nothing.
		ByteArrayInputStream direct = stream("1<rowsets connection-pool=\"pw\"/>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LoadHandler handler = new LoadHandler(direct, out, 7, "t7", "srv", "T7", null, false);
		assertTrue(handler.isAllEndedOk());
		assertEquals(0, handler.getWorstJobHistoryId());
		assertEquals(0, handler.retryTime);
		assertEquals("<rowsets connection-pool=\"pw\"/>".length(), direct.available());
		assertEquals(0, out.size());

		// An empty answer has no first character and is rejected.
		assertThrows(LoaderException.class, () -> load(""));
		// any other first character is the first of a rowsets document: here its pool does not exist
		LoaderException noPool = assertThrows(LoaderException.class, () -> load("<rowsets connection-pool=\"nosuch\"/>"));
		assertTrue(noPool.getMessage().contains("nosuch"), noPool.getMessage());
		// A '0' is taken as the first character of a document, which fails without naming any
		// pool.
		LoaderException notXml = assertThrows(LoaderException.class, () -> load("0"));
		assertFalse(notXml.getMessage().contains("nosuch"), notXml.getMessage());
	}

	@Test
	void rowsetsLoadIntoTheirTablesAndAFileLoadsOnce() throws Exception
	{
		startDatabase();
		StandInDatabase.execute("pw", "DELETE FROM PS_PWLF_LOADED_FILES WHERE PWLF_PWII_ID = 7", "DELETE FROM PS_PWSF_SIMPLE_FILTER WHERE PWSF_TECHNOLOGY = 'T7'");
		// Taken before the load, this time serves as the lower bound for retryTime below.
		long before = System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LoadHandler handler = new LoadHandler(stream("<rowsets connection-pool=\"pw\" continue-on-error=\"true\" retry-time=\"5\">"
			+ FILTER_ROWSET + "<rowset object=\"NO_SUCH_TABLE\">" + FILTER_COLUMNS + "<row>11x_11y_11z_</row></rowset></rowsets>"),
			out, 7, "t7", "srv", "T7", new InMemoryJobGroup(7), false);
		// The NO_SUCH_TABLE rowset fails, and its failure is written to out. continue-on-error
		// still lets the filter rowset load both of its rows.
		assertFalse(handler.isAllEndedOk());
		assertTrue(out.toString().startsWith("NO_SUCH_TABLE: failed"), out.toString());
		assertEquals(2, count("SELECT COUNT(*) FROM PS_PWSF_SIMPLE_FILTER WHERE PWSF_TECHNOLOGY = 'T7' AND PWSF_OPERATOR IN ('GT', 'LT')"));
		// retry-time counts in minutes and retryTime is absolute milliseconds. For 5, retryTime
		// must lie between before + 300000 and now + 300000.
		assertTrue(handler.retryTime >= before + 5 * 60 * 1000 && handler.retryTime <= System.currentTimeMillis() + 5 * 60 * 1000);
		LoadedFiles files = new LoadedFiles(7, "t7", "T7", "srv");
		assertTrue(files.isFileLoaded("f1.xml"));

		// the same file again is not loaded; a retry is not retried
		handler = new LoadHandler(stream("<rowsets connection-pool=\"pw\" retry-time=\"5\">" + FILTER_ROWSET + "</rowsets>"),
			out, 7, "t7", "srv", "T7", new InMemoryJobGroup(7), true);
		assertTrue(handler.isAllEndedOk());
		assertEquals(0, handler.retryTime);
		assertEquals(2, count("SELECT COUNT(*) FROM PS_PWSF_SIMPLE_FILTER WHERE PWSF_TECHNOLOGY = 'T7'"));

		// the product is told of the file, and its answer deletes the record
		assertEquals(1, files.filesNum(files.getFilesLoaded(0)));
		assertEquals(0, files.filesNum(files.getFilesLoaded(1)));
		assertEquals(1, files.deleteFilesLoaded(files.getFilesLoaded(0)));
		assertFalse(files.isFileLoaded("f1.xml"));
	}

	@Test
	void instanceInformationTracksTheLoadAgainstTheRangeLoadedBefore() throws Exception
	{
		startDatabase();
		String table = "PW_ORIS_INSTANCE_STATS_T";
		// Instance 7 gets technology OR and a stored range from 10:00 to 11:00 at summary level
		// 10, which LoadedInstanceInformation reads when it is built.
		StandInDatabase.execute("pw", "DELETE FROM PW_PWII_INSTANCE_ID WHERE PWII_ID = 7", "INSERT INTO PW_PWII_INSTANCE_ID (PWII_ID, PWII_TECHNOLOGY) VALUES (7, 'OR')",
			"DELETE FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = 7", "INSERT INTO PS_PWTR_TABLE_RANGE (PWTR_PWII_ID, PWTR_TABLE_NAME, "
				+ "PWTR_START_TIMESTAMP, PWTR_END_TIMESTAMP, PWTR_SUMMARY_LEVEL) VALUES (7, '" + table + "', '2024-05-15 10:00:00', "
				+ "'2024-05-15 11:00:00', 10)");
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try
		{
			LoadedInstanceInformation lii = new LoadedInstanceInformation(con, table, 7);
			// Both ends of the stored range count as loaded; times just outside, 09:45 and 11:15,
			// do not.
			assertTrue(lii.isHourLoaded(at("10:00")) && lii.isHourLoaded(at("11:00")));
			assertFalse(lii.isHourLoaded(at("09:45")) || lii.isHourLoaded(at("11:15")));
			// Start ends as the earliest time given (11:05) and end as the latest (12:00). The two
			// flags describe only the latest call: 11:45 sets neither, while 12:00 and then 11:05
			// each report an hour change.
			lii.updateTime(at("11:15"));
			assertTrue(lii.wasMinTimeChanged());
			assertFalse(lii.wasHourChanged());
			lii.updateTime(at("11:45"));
			assertFalse(lii.wasMinTimeChanged() || lii.wasHourChanged());
			lii.updateTime(at("12:00"));
			assertTrue(lii.wasHourChanged());
			lii.updateTime(at("11:05"));
			assertTrue(lii.wasMinTimeChanged() && lii.wasHourChanged());
			assertEquals(at("11:05"), lii.getStartTime());
			assertEquals(at("12:00"), lii.getEndTime());
			// Before updatePrevTime, the previous start is still 11:15, the start that 11:05
			// replaced. updatePrevTime copies the current start and end into the previous ones.
			assertEquals(at("11:15"), lii.getPrevStartTime());
			lii.updatePrevTime();
			assertEquals(at("11:05"), lii.getPrevStartTime());
			assertEquals(at("12:00"), lii.getPrevEndTime());
			lii.updateTableRange();
			// The test commits the range row itself. The finally block turns autocommit back on
			// before the connection returns to the pool.
			con.commit();
			// the range loaded before this load stays what the load is checked against
			assertFalse(lii.isHourLoaded(at("11:45")));
			lii.closeTableRange();
		}
		finally
		{
			con.setAutoCommit(true);
			ConnectionManager.getInstance().freeConnection(con);
		}
		// The stored row keeps its earlier start of 10:00 and takes the load's end of 12:00.
		assertEquals(1, count("SELECT COUNT(*) FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = 7 AND PWTR_START_TIMESTAMP = '2024-05-15 10:00:00' "
			+ "AND PWTR_END_TIMESTAMP = '2024-05-15 12:00:00'"));
	}

	@Test
	void aDuplicateIgnoredBySingleInsertsDoesNotCommitAFailedRowset() throws Exception
	{
		startDatabase();
		StandInDatabase.execute("pw", "DELETE FROM PW_PWIP_INSTANCE_PARAM WHERE PWIP_PWSE_ID = 7");
		// E, E again (a duplicate, ignored), then a row that fails: the rowset is one commit, so nothing stays
		LoadHandler handler = new LoadHandler(stream("<rowsets connection-pool=\"pw\" continue-on-error=\"true\"><rowset "
			+ "object=\"PW_PWIP_INSTANCE_PARAM\" single-inserts=\"true\" ignore-duplicates=\"true\" single-commit=\"true\"><columns>"
			+ "<column>PWIP_PWSE_ID</column><column>PWIP_PARAM_NAME</column><column>PWIP_INCE_ID</column><column>PWIP_PARAM_VALUE</column>"
			+ "</columns><row>117_11E_117_115_</row><row>117_11E_117_116_</row><row>117_11F_11x_117_</row></rowset></rowsets>"),
			new ByteArrayOutputStream(), 7, "t7", "srv", "T7", new InMemoryJobGroup(7), false);
		assertFalse(handler.isAllEndedOk());
		// With single-commit, the first E row and the ignored duplicate are rolled back together
		// with the failing row.
		assertEquals(0, count("SELECT COUNT(*) FROM PW_PWIP_INSTANCE_PARAM WHERE PWIP_PWSE_ID = 7"));
	}

	private static void startDatabase() throws Exception
	{
		StandInDatabase.installPwSchema();
	}

	private static LoadHandler load(String answer) throws Exception
	{
		return new LoadHandler(stream(answer), new ByteArrayOutputStream(), 7, "t7", "srv", "T7", new InMemoryJobGroup(7), false);
	}

	private static ByteArrayInputStream stream(String text) throws Exception
	{
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	private static Timestamp at(String time)
	{
		// Places a time of day on the same fixed day as the range rows above.
		return Timestamp.valueOf("2024-05-15 " + time + ":00");
	}

	private static int count(String query) throws Exception
	{
		// Reads the first column of the first row, then returns the connection to the pool.
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery(query);
		rs.next();
		int count = rs.getInt(1);
		stmt.close();
		ConnectionManager.getInstance().freeConnection(con);
		return count;
	}
}
