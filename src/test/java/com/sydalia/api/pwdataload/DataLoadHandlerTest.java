package com.sydalia.api.pwdataload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.pw.PwFocalPointNotifier;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pw-data-load request served by the PW focal point (in this JVM on a free port of the registry copy, after the
 * stand-in with the PW schema) as a PW alarm sends it: the data files of the request's instance are loaded into their
 * tables under the request's job group; and the rules under it: the file prefix, the row codec, the failed files.
 */
public class DataLoadHandlerTest
{
	/** the data folder of the shipped configuration */
	private static final String DIR = "products/pw/data-load-files/";

	@BeforeAll
	static void startFocalPoint() throws Exception
	{
		StandInDatabase.installPwSchema();
		// Port 0 gives a free loopback port. It is recorded in the registry and released so the
		// focal point can bind it.
		ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		QuickRegistry.setValue("registry/communication/ports/PW", String.valueOf(probe.getLocalPort()));
		probe.close();
		// The flag is set while the focal point runs in this JVM and cleared after all tests.
		PwFocalPointNotifier.inPwFP = true;
		new PreciseServer("PW").startListeners();
		new File(DIR).mkdirs();
	}

	@AfterAll
	static void leaveFocalPoint()
	{
		PwFocalPointNotifier.inPwFP = false;
	}

	@Test
	void loadsTheTokenedFilesOfTheRequestInstanceUnderItsJobGroup() throws Exception
	{
		// Rows left by earlier runs are removed so the counts asserted below hold.
		StandInDatabase.execute("pw", "DELETE FROM PS_INDC_DOWNTIME_CALENDAR WHERE INDC_INCE_ID = 731", "DELETE FROM PW_PWII_INSTANCE_ID WHERE PWII_ID > 730");
		String day1 = row("731", "2026-12-01 10:00:00.0", "2026-12-01 11:00:00.0", "F");
		String day2 = row("731", "2026-12-02 10:00:00.0", "2026-12-02 12:30:00.0", "F");
		// day2 appears twice and both copies are inserted, so the job history shows 3 rows for
		// this file.
		dataFile("OR_731_downtime", "PS_INDC_DOWNTIME_CALENDAR", "", "INDC_INCE_ID INDC_START_TIME INDC_END_TIME INDC_DELETED", day1, day2, day2);
		// With ignore-duplicates, the repeated 731 row is skipped, leaving 2 rows processed.
		dataFile("OR_731_instances", "PW_PWII_INSTANCE_ID", "ignore-duplicates=\"true\"", "PWII_ID PWII_TECHNOLOGY",
				row("731", "OR"), row("732", "OR"), row("731", "OR"));
		// The rowset is cut off in mid-XML, so this file fails to parse and is renamed to .pser.
		write("OR_731_broken.psat", "<rowset object=\"PW_PWII_INSTANCE_ID\"><columns>");
		write("OR_731_broken.psok", "");
		// This token has no data file. It is deleted with no load.
		write("OR_731_lost.psok", "");
		// This file belongs to instance 732, so the 731 request leaves it and its token in place.
		dataFile("OR_732_downtime", "PS_INDC_DOWNTIME_CALENDAR", "", "INDC_INCE_ID INDC_START_TIME INDC_END_TIME INDC_DELETED", day1);
		long group = JobGroup.produce(-1).getId();

		assertEquals("1", load(group, "731"));
		// identical rows stay rows of their own, unless duplicates are ignored
		assertEquals("[2026-12-01 10:00:00.000000 1, 2026-12-02 10:00:00.000000 2]",
				query("SELECT INDC_START_TIME, COUNT(*) FROM PS_INDC_DOWNTIME_CALENDAR WHERE INDC_INCE_ID = 731 GROUP BY INDC_START_TIME ORDER BY 1").toString());
		assertEquals("[731 OR, 732 OR]", query("SELECT PWII_ID, PWII_TECHNOLOGY FROM PW_PWII_INSTANCE_ID WHERE PWII_ID > 730 ORDER BY 1").toString());
		assertEquals("[PS_INDC_DOWNTIME_CALENDAR 2 3 OR_731_downtime.psat, PW_PWII_INSTANCE_ID 2 2 OR_731_instances.psat]",
				query("SELECT PWJH_PROCESSED_OBJECT, PWJH_STATUS, PWJH_ROWS_PROCESSED, PWJH_FILE_NAME FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = "
						+ group + " ORDER BY 1").toString());
		// Only a job group that has been ended, with an end timestamp, counts here.
		assertEquals("[OK]", query("SELECT PWJG_STATUS FROM PW_PWJG_JOB_GROUP WHERE PWJG_END_TIMESTAMP IS NOT NULL AND PWJG_ID = " + group).toString());
		// loaded files and the token without data go, the bad file is set aside, the other instance's files stay
		assertEquals("[OR_731_broken.pser, OR_732_downtime.psat, OR_732_downtime.psok]", files("OR_73"));
		// a request without its job group is answered with the failure
		CommunicationException refused = assertThrows(CommunicationException.class, () -> send("<queries><sql-query><meta-data><job-group/></meta-data></sql-query></queries>"));
		assertTrue(refused.getMessage().contains("HTTP 500"), refused.getMessage());
	}

	@Test
	void aFileThatFailsIsSetAsideWithItsRowsRolledBack() throws Exception
	{
		StandInDatabase.execute("pw", "DELETE FROM PW_PWII_INSTANCE_ID WHERE PWII_ID > 740");
		// With single inserts, "x742" fails on its own row.
		dataFile("OR_741_instances", "PW_PWII_INSTANCE_ID", "single-inserts=\"true\"", "PWII_ID PWII_TECHNOLOGY", row("741", "OR"), row("x742", "OR"));
		long group = JobGroup.produce(-1).getId();

		assertEquals("1", load(group, "741"));
		// The valid 741 row is rolled back with the failing row, so the whole file loads nothing.
		assertEquals("[]", query("SELECT PWII_ID FROM PW_PWII_INSTANCE_ID WHERE PWII_ID > 740").toString());
		assertEquals("[1 OR_741_instances.psat]", query("SELECT PWJH_STATUS, PWJH_FILE_NAME FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + group).toString());
		assertEquals("[FL]", query("SELECT PWJG_STATUS FROM PW_PWJG_JOB_GROUP WHERE PWJG_ID = " + group).toString());
		assertEquals("[OR_741_instances.pser]", files("OR_741"));

		// the handler itself: a failed file gets the error extension, a loaded one goes, each with its token
		LoadedFilesHandler handler = new LoadedFilesHandler();
		write("OR_743_a.psat", "a");
		write("OR_743_a.psok", "");
		write("OR_743_b.psat", "b");
		write("OR_743_b.psok", "");
		assertTrue(handler.handleFailLoad("OR_743_a.psat"));
		assertTrue(handler.handleFineFiles("OR_743_b.psat"));
		// A token file is not handled on its own, and a missing data file gives false.
		assertFalse(handler.handleFailLoad("OR_743_a.psok"));
		assertFalse(handler.handleFineFiles("OR_743_none.psat"));
		// The file is renamed with its content kept.
		assertEquals("a", new String(Files.readAllBytes(new File(DIR + "OR_743_a.pser").toPath()), "UTF-8"));
		assertEquals("[OR_743_a.pser]", files("OR_743"));
	}

	@Test
	void filePrefixAndRowCodec() throws Exception
	{
		CommonDataLoader loader = new CommonDataLoader(false, JobGroup.produce(-1), null);
		// the configuration's prefix fields, in its order, each followed by the separator; a missing one is empty
		assertEquals("SQ_12_", loader.getFilePrefix(new DataLoadRequest(xml(request(0, "<predicate>" + predicate("INSTANCE_ID", "12")
				+ "</predicate><predicate>" + predicate("TECHNOLOGY", "SQ") + "</predicate>")))));
		assertEquals("_12_", loader.getFilePrefix(new DataLoadRequest(xml(request(0, "<predicate>" + predicate("INSTANCE_ID", "12") + "</predicate>")))));
		// <digits of the length><length><value><separator>; "]|>" stands for "]]>"
		assertEquals(Arrays.asList("31", "", "a b]]>c", "0123456789"), loader.buildRowValues("1231|10|17a b]|>c|2100123456789|"));
		// rows are read in their order, identical ones kept
		write("rows.psat", "<rowset object=\"T\"><columns><c>A</c></columns><row>12b|</row><row>12a|</row><row>12b|</row></rowset>");
		loader.parseFileContent(new File(DIR + "rows.psat"));
		assertEquals("[12b|, 12a|, 12b|]", loader.m_fileRows.get("rows.psat").toString());
		new File(DIR + "rows.psat").delete();
	}

	/** @return the answer of the focal point to the pw-data-load request of the job group and the instance (technology OR) */
	private static String load(long group, String instanceId) throws Exception
	{
		String predicates = "<predicate>" + predicate("TECHNOLOGY", "OR") + "</predicate><predicate>" + predicate("INSTANCE_ID", instanceId) + "</predicate>";
		return send(request(group, predicates));
	}

	private static String send(String request) throws Exception
	{
		ClientRequestor requestor = new ClientRequestor("pw-data-load", "/product_n_code/PW/FP");
		requestor.setTimeout(60000);
		ClientData answer = requestor.sendAndReceive(new ClientData(xml(request)));
		return new String(answer.getReturnedInputStream().readAllBytes(), "UTF-8");
	}

	private static String request(long group, String predicates) throws Exception
	{
		// With group 0 no job-group-start is sent. Otherwise it is the group's begin timestamp as
		// the database returns it.
		String start = group == 0 ? "" : "<job-group-start>" + query("SELECT PWJG_BEGIN_TIMESTAMP FROM PW_PWJG_JOB_GROUP WHERE PWJG_ID = " + group).get(0)
				+ "</job-group-start>";
		return "<queries><sql-query><meta-data><job-group><process-id>-1</process-id><job-group-id>" + group + "</job-group-id>" + start
				+ "</job-group></meta-data><where>" + predicates + "</where></sql-query></queries>";
	}

	private static Document xml(String text) throws Exception
	{
		return new SAXBuilder().build(new StringReader(text));
	}

	private static String predicate(String column, String value)
	{
		return "<first-arg arg-type=\"column\"><column name=\"" + column + "\"/></first-arg><second-arg arg-type=\"value\"><data>" + value
				+ "</data></second-arg>";
	}

	/** @return the row in the loader's codec */
	private static String row(String... values)
	{
		StringBuilder row = new StringBuilder();
		for (String value : values)
		{
			String length = String.valueOf(value.length());
			// For example, "731" becomes "13731|": 1 digit of length, length 3, the value, then
			// the separator.
			row.append(length.length()).append(length).append(value).append('|');
		}
		return row.toString();
	}

	/** writes the data file of the rowset and its token */
	private static void dataFile(String name, String table, String attributes, String columns, String... rows) throws Exception
	{
		StringBuilder text = new StringBuilder("<rowset object=\"" + table + "\" name=\"" + name + ".psat\" " + attributes + "><columns>");
		for (String column : columns.split(" "))
		{
			text.append("<c>").append(column).append("</c>");
		}
		text.append("</columns>");
		for (String row : rows)
		{
			text.append("<row>").append(row).append("</row>");
		}
		write(name + ".psat", text.append("</rowset>").toString());
		write(name + ".psok", "");
	}

	private static void write(String name, String text) throws Exception
	{
		Files.write(new File(DIR + name).toPath(), text.getBytes("UTF-8"));
	}

	/** @return the names of the files of the data folder that start with the prefix, sorted */
	private static String files(String prefix)
	{
		List<String> names = new ArrayList<String>();
		for (String name : new File(DIR).list())
		{
			if (name.startsWith(prefix))
			{
				names.add(name);
			}
		}
		// Names are sorted because File.list has no guaranteed order, which keeps the asserted
		// strings stable.
		Collections.sort(names);
		return names.toString();
	}

	/** @return the rows, each its columns joined by blanks */
	private static List<String> query(String select) throws Exception
	{
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery(select);
		List<String> rows = new ArrayList<String>();
		while (rs.next())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				row.append(i > 1 ? " " : "").append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		stmt.close();
		// The connection is returned to the pool so repeated queries do not exhaust it.
		ConnectionManager.getInstance().freeConnection(con);
		return rows;
	}
}
