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
		StandInDatabase.installInfraSchema();
		StandInDatabase.execute("pw", "DELETE FROM PS_INCE_INSTANCE",
				"INSERT INTO PS_INCE_INSTANCE (INCE_ID, INCE_INTE_CODE, INCE_NAME, INCE_SERVER_NAME, INCE_DELETED, INCE_MONITORED, INCE_ENABLED) VALUES (11, 'OR', 'ORCL', 'dbhost1', 'F', 'T', 'T')",
				"INSERT INTO PS_INCE_INSTANCE (INCE_ID, INCE_INTE_CODE, INCE_NAME, INCE_SERVER_NAME, INCE_DELETED, INCE_MONITORED, INCE_ENABLED) VALUES (12, 'OR', 'SALES', 'dbhost2', 'F', 'T', 'T')");
		StandInDatabase.execute("hsql", "DELETE FROM PS_INER_ENV_RELATION", "DELETE FROM PS_INEN_ENVIRONMENT",
				"INSERT INTO PS_INEN_ENVIRONMENT (INEN_ID, INEN_NAME, INEN_DELETED) VALUES (1, 'Production', 'F')",
				"INSERT INTO PS_INEN_ENVIRONMENT (INEN_ID, INEN_NAME, INEN_DELETED) VALUES (2, 'Billing', 'F')",
				"INSERT INTO PS_INER_ENV_RELATION (INER_INEN_ID, INER_REL_INEN_ID) VALUES (1, 2)");
	}

	private static Element runQueries(String request) throws Exception
	{
		File in = File.createTempFile("request", ".xml");
		File out = File.createTempFile("rowsets", ".xml");
		Files.write(in.toPath(), request.getBytes("UTF-8"));
		MainRunner.runHere(QueriesHandler.class, in.getPath(), out.getPath());
		return new SAXBuilder().build(out).getRootElement();
	}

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
		Element rowsets = runQueries("<queries connection-pool=\"pw\" single-connection=\"false\">"
				+ "<free-query id=\"free\"><query-text value=\"SELECT INCE_NAME FROM PS_INCE_INSTANCE WHERE INCE_ID &gt; ? ORDER BY INCE_ID\"/>"
				+ "<bind-variable id=\"1\" value=\"11\" type=\"integer\"/></free-query>"
				+ "<sql-query id=\"sql\"><select><column name=\"INCE_SERVER_NAME\"/></select><source><object name=\"PS_INCE_INSTANCE\"/></source>"
				+ "<where><predicate><first-arg arg-type=\"column\"><column name=\"INCE_ID\"/></first-arg><operator>between</operator>"
				+ "<second-arg arg-type=\"between\"><low-val>10</low-val><high-val>11</high-val></second-arg></predicate></where></sql-query>"
				+ "<predefined-request id=\"pre\" name=\"getAllInstances\" file-name=\"ps_pw_predefined_queries.xml\"/>"
				+ "<free-query id=\"bad\"><query-text value=\"SELECT NO_SUCH_COLUMN FROM PS_INCE_INSTANCE\"/></free-query>"
				+ "</queries>");
		assertEquals("SALES", rowset(rowsets, "free").getChild("row").getChildText("INCE_NAME"));
		assertEquals(1, rowset(rowsets, "free").getChildren("row").size());
		// BETWEEN low AND high
		assertEquals("dbhost1", rowset(rowsets, "sql").getChild("row").getChildText("INCE_SERVER_NAME"));
		assertEquals(1, rowset(rowsets, "sql").getChildren("row").size());
		assertEquals(2, rowset(rowsets, "pre").getChildren("row").size());
		assertEquals("8200", rowset(rowsets, "bad").getChild("error").getChildText("code"));
		assertEquals("0", rowsets.getChild("error").getChildText("code"));
	}

	@Test
	public void aSingleConnectionRequestOnThePoolHsqlReadsTheInfraTables() throws Exception
	{
		Element rowsets = runQueries("<queries connection-pool=\"hsql\" single-connection=\"true\">"
				+ "<predefined-request id=\"envs\" name=\"select_related_envs\" file-name=\"ps_pw_predefined_queries.xml\"/>"
				+ "</queries>");
		Element envs = rowset(rowsets, "envs");
		assertEquals("0", envs.getChild("error").getChildText("code"));
		assertEquals(2, envs.getChildren("row").size(), "the relation both ways");
	}

	@Test
	public void rebuildTableRangeRuns() throws Exception
	{
		String output = MainRunner.runChild(RebuildTableRange.class, null);
		assertTrue(output.contains("Finished rebuild of ps_pwtr_table_range successfully"), output);
	}
}
