/*
 * Drives FreeQuery and PredefinedQuery end to end. Each helper builds the request element, runs
 * executeBuildAndAddQuery on one shared in-memory HSQLDB connection, and parses the XML rowset the
 * query wrote into a byte stream. The tests then read rows, their rownum attributes, column text
 * and the error block. The predefined-query test writes its file into the i3 root's folder, and
 * dropDatabase removes that file when it shuts the database down.
 */
package com.sydalia.shared.retriever;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rowset that one retriever query writes, on an in-memory HSQLDB connection (pool type "hsql"):
 * rows, skip/fetch/count, bind types, pres, holes filling, predefined queries, and an SQL error
 * written as the rowset's error block. The pres commands file and the default predefined queries
 * folder are those of the i3 root (the working directory).
 */
public class BaseSqlQueryTest
{
	private static final String QUERIES_FILE = "retriever_test_queries.xml";

	/**
	 * Opened once for all tests; since every test only reads table T, the order in which they run
	 * does not change the rows seen.
	 */
	private static Connection s_conn;

	@BeforeAll
	public static void createTable() throws Exception
	{
		s_conn = DriverManager.getConnection("jdbc:hsqldb:mem:retriever_test", "SA", "");
		Statement st = s_conn.createStatement();
		st.execute("CREATE TABLE T (ID INTEGER, NAME VARCHAR(20), OBS_TIME TIMESTAMP)");
		// Row 3 has a NULL name, and the times fall at hours 0, 2 and 3, which leaves hour 1 as
		// the gap that the hole-filling test expects to be filled.
		st.execute("INSERT INTO T VALUES (1, 'a', '2006-10-01 00:00:00'), (2, 'b', '2006-10-01 02:00:00'), (3, NULL, '2006-10-01 03:00:00')");
		st.close();
	}

	@AfterAll
	public static void dropDatabase() throws Exception
	{
		s_conn.createStatement().execute("SHUTDOWN");
		new File("products/dbms/files/predefined_queries/" + QUERIES_FILE).delete();
	}

	/** Runs the query and returns the rowset it wrote to os. */
	private static Element rowset(BaseSqlQuery query, ByteArrayOutputStream os) throws Exception
	{
		// The stream is parsed only after this call returns, once the whole rowset has been
		// written.
		query.executeBuildAndAddQuery(true, false);
		return new SAXBuilder().build(new ByteArrayInputStream(os.toByteArray())).getRootElement();
	}

	private static Element predefinedQuery(Element request) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		return rowset(new PredefinedQuery(request, s_conn, "hsql", os, "false", "hsql", "2.7"), os);
	}

	private static Element freeQuery(String sql, Element metaData, String... bindVars) throws Exception
	{
		Element query = new Element("free-query").setAttribute("id", "q1");
		if (metaData != null)
		{
			query.addContent(metaData);
		}
		query.addContent(new Element("query-text").setAttribute("value", sql));
		addBindVariables(query, bindVars);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		return rowset(new FreeQuery(query, s_conn, "hsql", os, "false", "hsql", "2.7"), os);
	}

	/** bindVars: position, value, type, ... */
	private static void addBindVariables(Element query, String... bindVars)
	{
		// Reads bindVars three at a time; a count that is not a multiple of three runs past the
		// array and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < bindVars.length; i += 3)
		{
			query.addContent(new Element("bind-variable").setAttribute("id", bindVars[i]).setAttribute("value", bindVars[i + 1]).setAttribute("type", bindVars[i + 2]));
		}
	}

	private static String column(Element rowset, int row, String column)
	{
		// row is the zero-based index among the row elements, whereas the rownum attribute counts
		// from 1.
		return ((Element) rowset.getChildren("row").get(row)).getChildText(column);
	}

	@Test
	public void rowsAreNumberedAndVariablesBoundByTheirTypes() throws Exception
	{
		// Binding 02:00 and ID 0 leaves rows 2 and 3. Row 3's NULL name is written as empty text
		// rather than left out.
		Element rowset = freeQuery("SELECT ID, NAME FROM T WHERE OBS_TIME >= ? AND ID <> ? ORDER BY ID", null,
			"1", "2006-10-01 02:00:00", "timestamp", "2", "0", "integer");

		assertEquals("q1", rowset.getAttributeValue("id"));
		List<?> rows = rowset.getChildren("row");
		assertEquals(2, rows.size());
		assertEquals("1", ((Element) rows.get(0)).getAttributeValue("rownum"));
		assertEquals("2", ((Element) rows.get(1)).getAttributeValue("rownum"));
		assertEquals("2", column(rowset, 0, "ID"));
		assertEquals("b", column(rowset, 0, "NAME"));
		assertEquals("", column(rowset, 1, "NAME"));
		assertEquals("0", rowset.getChild("error").getChildText("code"));
	}

	@Test
	public void skipAndFetchRowsAndCountAllRows() throws Exception
	{
		// With these settings one row is skipped and one returned, ID 2 renumbered as rownum 1,
		// while the count query still reports all 3 rows.
		MetaDataBuilder metaData = new MetaDataBuilder(1, 1, 10);
		metaData.setPerformCountQueries(true);
		Element rowset = freeQuery("SELECT ID FROM T ORDER BY ID", metaData.toElement());

		assertEquals(1, rowset.getChildren("row").size());
		assertEquals("2", column(rowset, 0, "ID"));
		assertEquals("1", ((Element) rowset.getChildren("row").get(0)).getAttributeValue("rownum"));
		assertEquals("3", rowset.getAttributeValue("count"));

		rowset = freeQuery("SELECT ID FROM T ORDER BY ID", new MetaDataBuilder(2, -1, -1).toElement());
		assertEquals(2, rowset.getChildren("row").size());
		assertNull(rowset.getAttributeValue("count"));
	}

	@Test
	public void presCommandsAreTranslatedForThePoolsDbmsAndVersion() throws Exception
	{
		// For version 2.7, the hsql 2.0 alternative gives 'new', while the 9.0 and oracle
		// alternatives give nothing, so V is 'new'.
		Element rowset = freeQuery("SELECT {pss dbms_specific(hsql, 2.0, 'new')}{pss dbms_specific(hsql, 9.0, 'future')}"
			+ "{pss dbms_specific(oracle, 8.0, 'ora')} AS V FROM T WHERE ID = 1", null);

		assertEquals("new", column(rowset, 0, "V"));
	}

	@Test
	public void sqlErrorIsTheRowsetsErrorBlock() throws Exception
	{
		// fails when prepared (object not found)
		Element rowset = freeQuery("SELECT X FROM NO_SUCH_TABLE", null);
		assertEquals(0, rowset.getChildren("row").size());
		// Failures at prepare time and at run time both give code 8200 with the HSQLDB error code
		// as external-code, and no rows.
		assertEquals("8200", rowset.getChild("error").getChildText("code"));
		assertEquals("-5501", rowset.getChild("error").getChildText("external-code"));

		// fails when run (division by zero)
		rowset = freeQuery("SELECT 10 / ? AS R FROM T", null, "1", "0", "INTEGER");
		assertEquals(0, rowset.getChildren("row").size());
		assertEquals("8200", rowset.getChild("error").getChildText("code"));
		assertEquals("-3432", rowset.getChild("error").getChildText("external-code"));
	}

	@Test
	public void holesOfTheTimeAxisAreFilled() throws Exception
	{
		// The "before" mode repeats the preceding row for each missing hour from 00:00 to 04:00.
		// Hour 1 repeats ID 1 and hour 4 repeats ID 3, each marked id="true", so 3 rows become 5.
		HoleFillingData before = new HoleFillingData("2006-10-01 00:00:00", "2006-10-01 04:00:00", "H", "OBS_TIME", "before");
		Element rowset = freeQuery("SELECT OBS_TIME, ID FROM T ORDER BY OBS_TIME", new MetaDataBuilder(-1, -1, -1, before).toElement());

		List<?> rows = rowset.getChildren("row");
		assertEquals(5, rows.size());
		String[] ids = { "1", "1", "2", "3", "3" };
		String[] filled = { null, "true", null, null, "true" };
		for (int i = 0; i < 5; i++)
		{
			Element row = (Element) rows.get(i);
			assertEquals(Integer.toString(i + 1), row.getAttributeValue("rownum"));
			assertEquals(ids[i], row.getChildText("ID"));
			assertEquals(filled[i], row.getAttributeValue("id"));
		}
		assertEquals("2006-10-01 01:00:00.0", column(rowset, 1, "OBS_TIME"));

		// With a constant, only 01:00 is added, with ID 0; the 03:00 row past the range end is
		// still returned, which gives 4 rows.
		HoleFillingData constant = new HoleFillingData("2006-10-01 00:00:00", "2006-10-01 02:00:00", "H", "OBS_TIME", "0");
		rowset = freeQuery("SELECT OBS_TIME, ID FROM T ORDER BY OBS_TIME", new MetaDataBuilder(-1, -1, -1, constant).toElement());
		assertEquals(4, rowset.getChildren("row").size());
		assertEquals("0", column(rowset, 1, "ID"));
	}

	@Test
	public void predefinedQueryIsFoundByNameSectionAndVersion() throws Exception
	{
		File file = new File("products/dbms/files/predefined_queries/" + QUERIES_FILE);
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		// Both queries are named by_id; only the one with section s and version 2 holds the ${COL}
		// placeholder.
		writer.write("<predefined-queries>"
			+ "<query name=\"by_id\">SELECT NAME FROM T WHERE ID = ?</query>"
			+ "<query name=\"by_id\" section=\"s\" version=\"2\">SELECT ${COL} FROM T WHERE ID = ?</query>"
			+ "</predefined-queries>");
		writer.close();

		Element request = new Element("predefined-request").setAttribute("id", "p1").setAttribute("name", "by_id")
			.setAttribute("file-name", QUERIES_FILE).setAttribute("section", "s").setAttribute("version", "2");
		request.addContent(new Element("parameter").setAttribute("name", "COL").setAttribute("value", "ID + 100 AS V"));
		addBindVariables(request, "1", "2", "integer");
		Element rowset = predefinedQuery(request);
		assertEquals("p1", rowset.getAttributeValue("id"));
		// ${COL} is replaced by the parameter's text, and ID 2 is bound, so V is 2 + 100 = 102.
		assertEquals("102", column(rowset, 0, "V"));

		request.removeAttribute("section");
		request.removeAttribute("version");
		// Without section and version, the plain by_id query is chosen, and the same bind returns
		// row 2's name.
		rowset = predefinedQuery(request);
		assertEquals("b", column(rowset, 0, "NAME"));
	}
}
