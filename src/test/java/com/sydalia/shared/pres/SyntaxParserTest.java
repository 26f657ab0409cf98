/*
 * Checks SyntaxParser.substitutePresCommands, which rewrites each {pss ...} command in an SQL
 * string into the text for a given DBMS and version, using the pres file that the registry names.
 * Expected texts for each DBMS are compared as exact strings. Nested commands must resolve inner
 * ones first, and unknown commands and DBMS must throw. The hsql forms are also run on an
 * in-memory HSQLDB to check that they execute and return the expected values.
 */
package com.sydalia.shared.pres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.registry.RegistryRequestBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * {pss ...} substitution of the first commit's own SQL, per DBMS, with pres.properties found as shipped
 * (the working directory is a copy of i3root).
 */
public class SyntaxParserTest
{
	/** SequenceGenerator.CHECK_IF_EXISTS_COMMAND */
	private static final String SEQUENCE = "SELECT 1 FROM PS_PWSQ_SEQUENCES WHERE PWSQ_ID = {pss cast(VARCHAR,?)}";

	/** PersistentJobGroup.setFinished, with JobHistory.FL = 1 and ST = 0 */
	private static final String JOB_STATUS = "SELECT {pss DECODE(MIN(PWJH_STATUS), 1,'FL',0,'ST','OK')} FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID=?";

	/** PartitionHandler.GET_PARTITION_BY_TIME (start) */
	private static final String NOLOCK = "SELECT 1 FROM PS_PWPR_PARTITION_RANGE {pss dbms_specific(mssql, 8, WITH (NOLOCK))} WHERE X = 1";

	/** ConnectionPoolsDefinition: the case-sensitivity test */
	private static final String CASE_TEST = "select 1 as a {pss from_dual()} where 'a' = 'A'";

	/** BaselineTable: the monthly view's timestamp */
	private static final String MONTH = "SELECT {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char(PWMO_MONTH)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} FROM PW_PWMO_MONTHS";

	/** BaselineTable: the quarterly view's timestamp */
	private static final String QUARTER = "{pss to_char({pss trunc((PWMO_MONTH-1)/3,0)}+1)}";

	/** BaselineTable: the 15 minutes view's column */
	private static final String PER_15_MINUTES = "X_SUM/ ({pss cast(float,X_MINUTES_COUNT_SUM )}/15)";

	/**
	 * Builds a new SyntaxParser for each call, so each case depends only on the sql, dbms and
	 * version passed.
	 */
	private static String substitute(String sql, String dbms, String version) throws Exception
	{
		return new SyntaxParser().substitutePresCommands(sql, dbms, version);
	}

	@Test
	public void theRegistryNamesTheShippedPresFile() throws Exception
	{
		// The get is sent with id 2 and its answer is read back under the same id. The returned
		// path is relative, so File.isFile resolves it against the working directory and holds
		// only when that directory is the i3root copy.
		RegistryRequestBuilder rrb = new RegistryRequestBuilder(Configuration.PRES_TEMP_FILE);
		rrb.addGet(2, Configuration.PRES_FILE);
		String location = PresRegistryHelper.transformResponseToProerties(rrb.sendRequestToFocal(), 2).getProperty(Configuration.PRES_FILE_SHORT);
		assertEquals("products/dbms/files/pres/pres.properties", location);
		assertTrue(new File(location).isFile());
	}

	@Test
	public void statementsPerDbms() throws Exception
	{
		// Each row is sql, dbms, version and expected text. A command that expands to nothing
		// leaves its surrounding spaces, as in the oracle NOLOCK and mssql CASE_TEST rows, so the
		// expected texts keep double spaces exactly.
		String[][] cases = {
			{SEQUENCE, "oracle", "11", "SELECT 1 FROM PS_PWSQ_SEQUENCES WHERE PWSQ_ID = CAST(? AS VARCHAR2(4000))"},
			{SEQUENCE, "mssql", "8.0", "SELECT 1 FROM PS_PWSQ_SEQUENCES WHERE PWSQ_ID = CAST(? AS VARCHAR(4000))"},
			{JOB_STATUS, "oracle", "11", "SELECT DECODE(MIN(PWJH_STATUS), 1, 'FL', 0, 'ST', 'OK') FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID=?"},
			{JOB_STATUS, "udb", "9.5", "SELECT CASE MIN(PWJH_STATUS) WHEN 1 THEN 'FL' WHEN 0 THEN 'ST' ELSE 'OK' END FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID=?"},
			{NOLOCK, "mssql", "8.0", "SELECT 1 FROM PS_PWPR_PARTITION_RANGE WITH (NOLOCK) WHERE X = 1"},
			{NOLOCK, "oracle", "11", "SELECT 1 FROM PS_PWPR_PARTITION_RANGE  WHERE X = 1"},
			{CASE_TEST, "oracle", "11", "select 1 as a FROM DUAL where 'a' = 'A'"},
			{CASE_TEST, "mssql", "8.0", "select 1 as a  where 'a' = 'A'"},
			{CASE_TEST, "udb", "9.5", "select 1 as a FROM SYSIBM.SYSDUMMY1 where 'a' = 'A'"},
			{PER_15_MINUTES, "udb", "9.5", "X_SUM/ (CAST(X_MINUTES_COUNT_SUM AS float)/15)"},
			{QUARTER, "mssql", "8.0", "CONVERT(VARCHAR(4000), ROUND((PWMO_MONTH-1)/3, 0, 1)+1)"},
			{QUARTER, "udb", "9.5", "RTRIM(CHAR(TRUNC((PWMO_MONTH-1)/3, 0)+1))"},
		};
		for (int i = 0; i < cases.length; i++)
		{
			// The message names the statement and DBMS, so a failing row can be told apart inside
			// the loop.
			assertEquals(cases[i][3], substitute(cases[i][0], cases[i][1], cases[i][2]), cases[i][0] + " on " + cases[i][1]);
		}
	}

	@Test
	public void nestedCommandsAreSubstitutedInnermostFirst() throws Exception
	{
		// MONTH nests three levels: the to_char commands are replaced first, then concat, then
		// to_date, which is why each DBMS's concatenation form ends up inside its own date
		// conversion.
		assertEquals("SELECT TO_DATE((TO_CHAR(PWMO_YEAR) || '-' || TO_CHAR(PWMO_MONTH) || '-01'), 'YYYY-MM-DD HH24:MI:SS') FROM PW_PWMO_MONTHS",
				substitute(MONTH, "oracle", "11"));
		assertEquals("SELECT CONVERT(DATETIME, (CONVERT(VARCHAR(4000), PWMO_YEAR) + '-' + CONVERT(VARCHAR(4000), PWMO_MONTH) + '-01'), 120) FROM PW_PWMO_MONTHS",
				substitute(MONTH, "mssql", "8.0"));
		assertEquals("SELECT TIMESTAMP_FORMAT((RTRIM(CHAR(PWMO_YEAR)) || '-' || RTRIM(CHAR(PWMO_MONTH)) || '-01'), 'YYYY-MM-DD HH24:MI:SS') FROM PW_PWMO_MONTHS",
				substitute(MONTH, "udb", "9.5"));
		assertEquals("SELECT CAST((CAST(PWMO_YEAR AS VARCHAR(4000)) || '-' || CAST(PWMO_MONTH AS VARCHAR(4000)) || '-01') AS TIMESTAMP) FROM PW_PWMO_MONTHS",
				substitute(MONTH, "hsql", "2.7"));
		// GetDateCommand's gmt form answers pres commands, which are substituted in turn
		String offset = "-(" + HourOfOffSet.getHourOfOffSet() + ")";
		// The expected texts are built from HourOfOffSet at run time, so they hold in any time
		// zone; the upper-case dbms name MSSQL with version 8 is matched as well.
		assertEquals("(sysdate + (" + offset + ")*60/1440)", substitute("{pss getdate(gmt)}", "oracle", "11"));
		assertEquals("DATEADD(minute, (" + offset + ")*60, getdate())", substitute("{pss getdate(gmt)}", "MSSQL", "8"));
		assertEquals("(current timestamp + ((" + offset + ")*60) MINUTES)", substitute("{pss getdate(gmt)}", "udb", "9.5"));
	}

	@Test
	public void unknownCommandsAndDbmsAreRejected() throws Exception
	{
		// An unknown command throws InvalidPresFunctionException itself, while an unknown DBMS
		// surfaces as an exception whose cause is a PresException.
		assertThrows(InvalidPresFunctionException.class, () -> substitute("SELECT {pss no_such_command(A)} FROM T", "oracle", "11"));
		Exception e = assertThrows(Exception.class, () -> substitute(SEQUENCE, "sybase", "12"));
		assertTrue(e.getCause() instanceof PresException);
	}

	@Test
	public void hsqlFormsRunOnHsqldb() throws Exception
	{
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:syntaxparsertest", "SA", "");
		try
		{
			Statement st = con.createStatement();
			st.execute("CREATE TABLE PS_PWSQ_SEQUENCES (PWSQ_ID VARCHAR(30))");
			st.execute("INSERT INTO PS_PWSQ_SEQUENCES VALUES ('PWJG')");
			st.execute("CREATE TABLE PW_PWJH_JOB_HISTORY (PWJH_PWJG_ID INT, PWJH_STATUS INT)");
			// Group 7 has statuses 0 and 2, so MIN is 0 and decodes to 'ST'. Group 8 has only 2,
			// which matches neither 1 nor 0 and falls through to 'OK'.
			st.execute("INSERT INTO PW_PWJH_JOB_HISTORY VALUES (7, 0), (7, 2), (8, 2)");
			st.execute("CREATE TABLE PW_PWMO_MONTHS (PWMO_YEAR INT, PWMO_MONTH INT, X_SUM INT, X_MINUTES_COUNT_SUM INT, PWMO_TS TIMESTAMP)");
			// This single row drives the checks below. Quarter of month 12 is trunc(11/3)+1 = 4,
			// and 30/(60/15) = 7.5. 23:30 plus 330 minutes is 05:00 the next day, and 23:30 minus
			// 5.5 hours is 18:00.
			st.execute("INSERT INTO PW_PWMO_MONTHS VALUES (2024, 12, 30, 60, TIMESTAMP '2024-12-31 23:30:00')");

			PreparedStatement ps = con.prepareStatement(substitute(SEQUENCE, "hsql", "2.7"));
			ps.setString(1, "PWJG");
			assertTrue(ps.executeQuery().next());

			ps = con.prepareStatement(substitute(JOB_STATUS, "hsql", "2.7"));
			ps.setInt(1, 7);
			assertEquals("ST", single(ps.executeQuery()));
			ps.setInt(1, 8);
			assertEquals("OK", single(ps.executeQuery()));

			// HSQLDB compares case-sensitively: no row
			assertFalse(st.executeQuery(substitute(CASE_TEST, "hsql", "2.7")).next());

			// (a one-digit month, '2024-7-01', is read by Oracle and SQL Server but not by HSQLDB)
			assertEquals(Timestamp.valueOf("2024-12-01 00:00:00"), single(st.executeQuery(substitute(MONTH, "hsql", "2.7"))));
			// GetDateCommand's I3constant form: a to_date with the time
			assertTrue(single(st.executeQuery(substitute("SELECT {pss getdate(I3constant)} FROM PW_PWMO_MONTHS", "hsql", "2.7"))) instanceof Timestamp);
			assertEquals("4", single(st.executeQuery("SELECT " + substitute(QUARTER, "hsql", "2.7") + " FROM PW_PWMO_MONTHS")));
			// Without the float cast, integer division would give 30/4 = 7 instead of 7.5.
			assertEquals(Double.valueOf(7.5), single(st.executeQuery("SELECT " + substitute(PER_15_MINUTES, "hsql", "2.7") + " FROM PW_PWMO_MONTHS")));
			// GMTToLocalCommand's form: a fractional number of minutes
			assertEquals(Timestamp.valueOf("2025-01-01 05:00:00"),
					single(st.executeQuery("SELECT " + substitute("{pss dateadd(minute,330.0,PWMO_TS  )}", "hsql", "2.7") + " FROM PW_PWMO_MONTHS")));
			// The negated fractional hour count must keep its half hour: 23:30 minus 5.5 hours is
			// 18:00, not 18:30.
			assertEquals(Timestamp.valueOf("2024-12-31 18:00:00"),
					single(st.executeQuery("SELECT " + substitute("{pss dateadd(hour,-(5.5),PWMO_TS)}", "hsql", "2.7") + " FROM PW_PWMO_MONTHS")));
		}
		finally
		{
			// SHUTDOWN discards the named in-memory database even when an assertion has failed, so
			// a later run starts without the tables.
			con.createStatement().execute("SHUTDOWN");
			con.close();
		}
	}

	/**
	 * Returns column 1 of the only row, asserting that exactly one row came back, and closes the
	 * result set.
	 */
	private static Object single(ResultSet rs) throws Exception
	{
		assertTrue(rs.next());
		Object value = rs.getObject(1);
		assertFalse(rs.next());
		rs.close();
		return value;
	}
}
