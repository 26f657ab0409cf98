/*
 * Runs the retriever's QueriesHandler as a command: it gets an XML request file and writes a
 * rowsets file, here against the pw and hsql pools seeded once in data(). runQueries writes the
 * request to a temp file, runs the handler through MainRunner.runHere and parses what the handler
 * wrote. rowset then picks one answer by its id. The third test runs RebuildTableRange through
 * MainRunner.runChild and reads its results back through the same handler. So the retriever is
 * exercised both as the subject and as the reader of another job's output.
 */
package com.sydalia.shared.retriever;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sydalia.shared.MainRunner;
import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.pw.RebuildTableRange;

/**
 * The retriever's command line (QueriesHandler request file → rowsets file) on pools pw and hsql,
 * and RebuildTableRange, which rides on the same pool.
 */
public class RetrieverJobsTest
{
	@BeforeAll
	public static void data() throws Exception
	{
		// The infra schema must exist before the deletes and inserts below can run on either pool.
		StandInDatabase.installInfraSchema();
		// The two pw instances 11 and 12 replace any existing rows, so the first test's counts are
		// exact. INCE_ID > 11 yields only SALES, BETWEEN 10 AND 11 only dbhost1, and
		// getAllInstances two rows.
		StandInDatabase.execute("pw", "DELETE FROM PS_INCE_INSTANCE",
				"INSERT INTO PS_INCE_INSTANCE (INCE_ID, INCE_INTE_CODE, INCE_NAME, INCE_SERVER_NAME, INCE_DELETED, INCE_MONITORED, INCE_ENABLED) VALUES (11, 'OR', 'ORCL', 'dbhost1', 'F', 'T', 'T')",
				"INSERT INTO PS_INCE_INSTANCE (INCE_ID, INCE_INTE_CODE, INCE_NAME, INCE_SERVER_NAME, INCE_DELETED, INCE_MONITORED, INCE_ENABLED) VALUES (12, 'OR', 'SALES', 'dbhost2', 'F', 'T', 'T')");
		// Relations are cleared before environments. The single relation 1 to 2 is expected back
		// from select_related_envs as two rows.
		StandInDatabase.execute("hsql", "DELETE FROM PS_INER_ENV_RELATION", "DELETE FROM PS_INEN_ENVIRONMENT",
				"INSERT INTO PS_INEN_ENVIRONMENT (INEN_ID, INEN_NAME, INEN_DELETED) VALUES (1, 'Production', 'F')",
				"INSERT INTO PS_INEN_ENVIRONMENT (INEN_ID, INEN_NAME, INEN_DELETED) VALUES (2, 'Billing', 'F')",
				"INSERT INTO PS_INER_ENV_RELATION (INER_INEN_ID, INER_REL_INEN_ID) VALUES (1, 2)");
	}

	/**
	 * Writes the request in UTF-8 to a temp file and passes the request and output paths to
	 * QueriesHandler. It then parses the rowsets file with JDOM and returns its root element.
	 */
	private static Element runQueries(String request) throws Exception
	{
		File in = File.createTempFile("request", ".xml");
		File out = File.createTempFile("rowsets", ".xml");
		Files.write(in.toPath(), request.getBytes("UTF-8"));
		MainRunner.runHere(QueriesHandler.class, in.getPath(), out.getPath());
		return new SAXBuilder().build(out).getRootElement();
	}

	/**
	 * Returns the first rowset child whose id attribute matches. A missing id fails the test with
	 * an AssertionError instead of returning null.
	 */
	private static Element rowset(Element rowsets, String id)
	{
		for (Object rowset : rowsets.getChildren("rowset"))
		{
			if (id.equals(((Element) rowset).getAttributeValue("id")))
			{
				return (Element) rowset;
			}
		}
		throw new AssertionError("no rowset " + id);
	}

	@Test
	public void eachQueryOfARequestAnswersItsRowsetAndAnErrorStopsOnlyItsOwn() throws Exception
	{
		// Three query kinds (free, sql and predefined) plus a free query on an unknown column go
		// in one request with single-connection false. Only the last of them should report an
		// error.
		Element rowsets = runQueries("<queries connection-pool=\"pw\" single-connection=\"false\">"
				+ "<free-query id=\"free\"><query-text value=\"SELECT INCE_NAME FROM PS_INCE_INSTANCE WHERE INCE_ID &gt; ? ORDER BY INCE_ID\"/>"
				+ "<bind-variable id=\"1\" value=\"11\" type=\"integer\"/></free-query>"
				+ "<sql-query id=\"sql\"><select><column name=\"INCE_SERVER_NAME\"/></select><source><object name=\"PS_INCE_INSTANCE\"/></source>"
				+ "<where><predicate><first-arg arg-type=\"column\"><column name=\"INCE_ID\"/></first-arg><operator>between</operator>"
				+ "<second-arg arg-type=\"between\"><low-val>10</low-val><high-val>11</high-val></second-arg></predicate></where></sql-query>"
				+ "<predefined-request id=\"pre\" name=\"getAllInstances\" file-name=\"ps_pw_predefined_queries.xml\"/>"
				+ "<free-query id=\"bad\"><query-text value=\"SELECT NO_SUCH_COLUMN FROM PS_INCE_INSTANCE\"/></free-query>"
				+ "</queries>");
		// Bind variable 1 is 11, so INCE_ID > 11 leaves only instance 12, SALES.
		assertEquals("SALES", rowset(rowsets, "free").getChild("row").getChildText("INCE_NAME"));
		assertEquals(1, rowset(rowsets, "free").getChildren("row").size());
		// BETWEEN low AND high
		assertEquals("dbhost1", rowset(rowsets, "sql").getChild("row").getChildText("INCE_SERVER_NAME"));
		assertEquals(1, rowset(rowsets, "sql").getChildren("row").size());
		assertEquals(2, rowset(rowsets, "pre").getChildren("row").size());
		// The failing query's own rowset carries code 8200, while the request-level error stays 0.
		// This shows one failed query did not abort the others.
		assertEquals("8200", rowset(rowsets, "bad").getChild("error").getChildText("code"));
		assertEquals("0", rowsets.getChild("error").getChildText("code"));
	}

	@Test
	public void aSingleConnectionRequestOnThePoolHsqlReadsTheInfraTables() throws Exception
	{
		// Same predefined file as the pw test, but read over one connection of the hsql pool.
		Element rowsets = runQueries("<queries connection-pool=\"hsql\" single-connection=\"true\">"
				+ "<predefined-request id=\"envs\" name=\"select_related_envs\" file-name=\"ps_pw_predefined_queries.xml\"/>"
				+ "</queries>");
		Element envs = rowset(rowsets, "envs");
		// Here the status sits inside the rowset itself, with code 0 for success.
		assertEquals("0", envs.getChild("error").getChildText("code"));
		assertEquals(2, envs.getChildren("row").size(), "the relation both ways");
	}

	@Test
	public void rebuildTableRangeWritesARangePerInstanceTableAndSummaryLevel() throws Exception
	{
		// Template for the partition rows of instance 905. %1$d is the summary level, used both in
		// the partition name and in PWPR_SUMMARY_LEVEL.
		String partition = "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME, PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, "
				+ "PWPR_PWII_ID, PWPR_SUMMARY_LEVEL) VALUES ('PW_ORIS_INSTANCE_STATS_T', 'P905_%1$d', '2024-05-15 00:00:00', '2024-05-16 00:00:00', 905, %1$d)";
		// the rows in the member table of the view, where they can be deleted afterwards
		String member = "PW_ORIS_INSTANCE_STATS_T_19700101_19701231_T";
		// Stats row template: %1$s is the time of day used for both timestamps, %2$d the summary
		// level and %3$d ORIS_ROWID.
		String stats = "INSERT INTO " + member + " (ORIS_PWHG_ID, ORIS_PWII_INSTANCE_ID, ORIS_TIMESTAMP, ORIS_RECIEVED_TIMESTAMP, "
				+ "ORIS_SUMMARY_LEVEL, ORIS_ROWID) VALUES (1, 905, '1970-05-15 %1$s', '1970-05-15 %1$s', %2$d, %3$d)";
		// Level 10 gets rows at 10:00 and 10:15, and level 20 one row at 11:00. The rebuild should
		// therefore give one range per level, with level 10 spanning 10:00 to 10:15.
		StandInDatabase.execute("pw", "INSERT INTO PW_PWII_INSTANCE_ID VALUES (905, 'OR')", String.format(partition, 10), String.format(partition, 20),
				String.format(stats, "10:00:00", 10, 1), String.format(stats, "10:15:00", 10, 2), String.format(stats, "11:00:00", 20, 3));
		// Success is judged only from the child's printed output, which the assertion also shows
		// when it fails.
		String output = MainRunner.runChild(RebuildTableRange.class, null);
		assertTrue(output.contains("Finished rebuild of ps_pwtr_table_range successfully"), output);
		// ORDER BY 1 sorts by summary level, so row 0 is level 10 and row 1 is level 20.
		Element ranges = rowset(runQueries("<queries connection-pool=\"pw\" single-connection=\"false\"><free-query id=\"tr\"><query-text value=\""
				+ "SELECT PWTR_SUMMARY_LEVEL, PWTR_START_TIMESTAMP, PWTR_END_TIMESTAMP FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = 905 "
				+ "AND PWTR_TABLE_NAME = 'PW_ORIS_INSTANCE_STATS_T' ORDER BY 1\"/></free-query></queries>"), "tr");
		assertEquals(2, ranges.getChildren("row").size());
		Element level10 = (Element) ranges.getChildren("row").get(0);
		// Only the prefix down to minutes is compared, so the seconds and fractions in the
		// timestamp format do not matter. On failure the whole rowset is printed as XML.
		assertTrue(level10.getChildText("PWTR_START_TIMESTAMP").startsWith("1970-05-15 10:00") && level10.getChildText("PWTR_END_TIMESTAMP")
				.startsWith("1970-05-15 10:15"), new org.jdom.output.XMLOutputter().outputString(ranges));
		assertEquals("20", ((Element) ranges.getChildren("row").get(1)).getChildText("PWTR_SUMMARY_LEVEL"));
		// Removes the stats rows inserted above from the member table.
		StandInDatabase.execute("pw", "DELETE FROM " + member + " WHERE ORIS_PWII_INSTANCE_ID = 905");
	}
}
