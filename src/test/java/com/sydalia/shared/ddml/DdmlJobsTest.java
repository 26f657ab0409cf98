/*
 * Checks the DDML tools by their output. DDML XML comes from test resources found through
 * MainRunner.resource, or is written inline or to temporary files. It is turned into DDL text,
 * upgrade DDL, a v8 DDML file or generated Java classes, and the tests check substrings rather
 * than whole scripts. Tools with a main method are run through MainRunner, and their printed
 * output or written files are read back. Tables is also built directly from a JDOM document so
 * that its DDL and upgrade-DDL methods can be called with chosen arguments.
 */
package com.sydalia.shared.ddml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import com.sydalia.shared.MainRunner;
import com.sydalia.shared.dbms.utils.ConvertDDML;
import com.sydalia.shared.dbms.utils.LoadClassesGenerator;
import com.sydalia.shared.ddml.tables.Tables;

/**
 * The DDML tools run as their users run them from i3root: DdmlFileReader, TranformDDMLtoV8,
 * ConvertDDML (install scripts, and CREATE_JAVA_CLASSES through LoadClassesGenerator).
 */
public class DdmlJobsTest
{
	@Test
	public void ddmlFileReaderWritesTheDdlOfEachDbms() throws Exception
	{
		String ddml = MainRunner.resource("ddml/test_ddml.xml");

		// The arguments are the file, the script mode, the DBMS and "ver=" with its version; the
		// same DDML is rendered for each DBMS so that their syntax can be compared.
		String oracle = MainRunner.runHere(DdmlFileReader.class, ddml, "script", "oracle", "ver=10.2");
		assertTrue(oracle.contains("TEST_ID NUMBER(9) NOT NULL"), oracle);
		assertTrue(oracle.contains("PARTITION BY RANGE(TEST_TIMESTAMP)"), oracle);
		assertTrue(oracle.contains("CREATE OR REPLACE VIEW PS_TEST_ITEMS_V"), oracle);
		assertTrue(oracle.contains("\n/\n"), "oracle statements end with /");

		String mssql = MainRunner.runHere(DdmlFileReader.class, ddml, "script", "mssql", "ver=9.0");
		assertTrue(mssql.contains("CREATE TABLE PW_TEST_STATS_T_19700101_19701231_T"), mssql);
		assertTrue(mssql.contains("CREATE VIEW PW_TEST_STATS_T AS SELECT * FROM PW_TEST_STATS_T_19700101_19701231_T"), mssql);
		assertTrue(mssql.contains("\ngo\n"), "mssql statements end with go");
		// version-dependent DDL: the partition function exists from SQL Server 2005 (9) on
		assertTrue(mssql.contains("CREATE PARTITION FUNCTION PW_TE_InstRangePF"), mssql);
		String mssql8 = MainRunner.runHere(DdmlFileReader.class, ddml, "script", "mssql", "ver=8.0");
		assertFalse(mssql8.contains("InstRangePF"), mssql8);

		String udb = MainRunner.runHere(DdmlFileReader.class, ddml, "script", "db2", "ver=9.5");
		assertTrue(udb.contains("CREATE TABLE PW_TEST_STATS_T ("), udb);
		// The DB2 table is placed in the %%tab_small_tbs_name%% token, which stays unreplaced in
		// the output.
		assertTrue(udb.contains("TEST_EXEC_COUNT_SUM INTEGER) IN %%tab_small_tbs_name%%;"), "no T-SQL key on udb: " + udb);

		// noscript mode writes the DDL without the "/" statement terminators.
		String noscript = MainRunner.runHere(DdmlFileReader.class, ddml, "noscript", "oracle", "ver=10.2");
		assertFalse(noscript.contains("\n/\n"), noscript);
	}

	@Test
	public void ddmlFileReaderReportsAnInvalidFileInsteadOfDdl() throws Exception
	{
		String out = MainRunner.runHere(DdmlFileReader.class, MainRunner.resource("ddml/invalid_ddml.xml"), "script",
				"oracle", "ver=10.2");
		// A bad view name makes the reader print the error and the invalid-file message, and no
		// DDL follows.
		assertTrue(out.contains("Error: View name bad view is invalid."), out);
		assertTrue(out.contains("DDML file is invalid."), out);
		assertFalse(out.contains("CREATE TABLE"), out);

		// a table data type that is no number: the parse fails, the file is no less invalid
		File typed = File.createTempFile("typed-ddml", ".xml");
		// table-data-type is the word "one", which cannot be parsed as a number.
		Files.write(typed.toPath(), ("<tables-definition product=\"PW\"><data-types-definition><data-type-definition resource=\"1\"/>"
				+ "</data-types-definition><table-definition name=\"PS_TEST_ITEMS\" type=\"INTERNAL\" table-data-type=\"one\">"
				+ "<column-definition name=\"TEST_ID\" data-type=\"INTEGER\" data-length=\"9\" null=\"FALSE\"/></table-definition>"
				+ "</tables-definition>").getBytes("UTF-8"));
		out = MainRunner.runHere(DdmlFileReader.class, typed.getPath(), "script", "oracle", "ver=10.2");
		assertTrue(out.contains("DDML file is invalid."), out);
	}

	@Test
	public void appendedTablesWithoutSubstitutionsGiveTheDdlOfAllTheirParts() throws Exception
	{
		// as DdmlFilesReader joins the DDML files, read without substitutions: the standalone index of the appended file too
		Tables tables = new Tables(new SAXBuilder().build(new StringReader("<tables-definition product=\"PW\"><table-definition"
				+ " name=\"PS_TEST_OTHERS\" type=\"INTERNAL\"><column-definition name=\"TEST_ID\" data-type=\"INTEGER\" data-length=\"9\""
				+ " null=\"FALSE\"/></table-definition></tables-definition>")), System.out, "oracle", "10.2");
		tables.append(new Tables(new SAXBuilder().build(new File(MainRunner.resource("ddml/test_ddml.xml"))), System.out, "oracle", "10.2"));
		String ddl = tables.getDBMSSpecificDDL("oracle", "10.2", false, "\n", "\t", "", true, false, null);
		assertTrue(ddl.contains("CREATE TABLE PS_TEST_OTHERS"), ddl);
		// The index from test_ddml.xml appears, which shows that appended tables bring their
		// indexes into the joined DDL.
		assertTrue(ddl.contains("INDEX IS_TEST_NAME ON PS_TEST_ITEMS"), ddl);
	}

	@Test
	public void tranformDdmlToV8RenamesStatisticsTablesToTheirFirstLevel() throws Exception
	{
		File out = File.createTempFile("ddml-v8", ".xml");
		// The arguments are the v7 DDML and the path of the output file.
		MainRunner.runHere(TranformDDMLtoV8.class, MainRunner.resource("ddml/v7_ddml.xml"), out.getPath());
		String v8 = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// The statistics table takes the _S name and records T as its first summary level.
		assertTrue(v8.contains("name=\"PW_TEST_STATS_S\" type=\"STATISTICS\" first-summary-level=\"T\""), v8);
		assertTrue(v8.contains("name=\"TEST_SUMMARY_LEVEL\""), v8);
		assertTrue(v8.contains("name=\"IW_TEST_INST_S\""), v8);
		// The v7 attributes filterable and last-level are gone from the result.
		assertFalse(v8.contains("filterable") || v8.contains("last-level"), v8);
	}

	@Test
	public void convertDdmlWritesTheInstallScriptOfEveryDbmsAndVersion() throws Exception
	{
		File outDir = Files.createTempDirectory("convert").toFile();
		String folder = "products/dbms/files/tables_definition/";
		// The control files are joined with "@", and ConvertDDML writes one script per DBMS,
		// version and partitioning under outDir.
		String controls = folder + "pw_oracle_ddmls.xml@" + folder + "pw_mssql_ddmls.xml@" + folder + "pw_udb_ddmls.xml";
		MainRunner.runChild(ConvertDDML.class, null, "PW", controls, outDir.getPath());

		String[] scripts = { "oracle10g/partitioned/PW_install_oracle_10g.sql", "MSSQL2005/nopartition/PW_install_mssql_9.sql",
				"MSSQL2008/partitioned/PW_install_mssql_10.sql", "UDB9.5/nopartition/PW_install_udb_9.5.sql" };
		for (String script : scripts)
		{
			String sql = new String(Files.readAllBytes(new File(outDir, script).toPath()), "UTF-8");
			assertTrue(sql.contains("CREATE TABLE PS_PWSE_SCHEDULED_EVENTS"), script);
			assertFalse(sql.contains("{pss"), script + " has pres commands left");
		}
		// the partitioned SQL Server script creates every partition scheme that it places the statistics tables on
		String partitioned = new String(Files.readAllBytes(new File(outDir, scripts[2]).toPath()), "UTF-8");
		// Each ") on NAMEPScheme (" placement captures the scheme name, and each name must have
		// its CREATE PARTITION SCHEME in the same script.
		Matcher scheme = Pattern.compile("\\) on (\\w+PScheme) \\(").matcher(partitioned);
		assertTrue(partitioned.contains(") on OR_OR_InstRangePScheme ("), partitioned);
		while (scheme.find())
			assertTrue(partitioned.contains("CREATE PARTITION SCHEME " + scheme.group(1) + " "), scheme.group(1));
		// a control file's sql-script follows its own DDL once, and the next control file leaves both there
		MainRunner.runChild(ConvertDDML.class, null, "PW", MainRunner.resource("ddml/pw_mssql_ddmls.xml") + "@" + folder + "pw_udb_ddmls.xml", outDir.getPath());
		String sql = new String(Files.readAllBytes(new File(outDir, scripts[1]).toPath()), "UTF-8");
		assertTrue(sql.contains("CREATE TABLE PS_TEST_ITEMS"), sql);
		// split gives one more piece than there are matches, so 1 means the INSERT appears once,
		// even though the udb control file was converted after it.
		assertEquals(1, sql.split("INSERT INTO PS_TEST_ITEMS").length - 1, sql);
	}

	@Test
	public void createJavaClassesGeneratesTheStsLoaderClass() throws Exception
	{
		File outDir = Files.createTempDirectory("classes").toFile();
		// The arguments are the DBMS, its version, the control file and the output root; the
		// generated source lands in a package folder below it.
		LoadClassesGenerator.generate("mssql", "9.0", MainRunner.resource("ddml/pw_mssql_ddmls.xml"), outDir.getPath());
		File[] generated = new File(outDir, "com/precise/shared/dbms/nrt/loader/TS").listFiles();
		// Exactly one class is expected, for the single statistics table of the test control file.
		assertEquals(1, generated.length);
		String java = new String(Files.readAllBytes(generated[0].toPath()), "UTF-8");
		// The name starts with the table name, and the rest of the name is not checked.
		assertTrue(generated[0].getName().startsWith("PW_TSTS_SESSIONS_S_"), generated[0].getName());
		assertTrue(java.contains("package com.sydalia.shared.dbms.nrt.loader.TS;"), java);
		assertTrue(java.contains("implements LoadClassInterface"), java);
	}

	@Test
	public void mssqlUpgradeRecreatesTheDefaultOfAChangedColumn() throws Exception
	{
		// %s takes the column definitions that differ, so both DDMLs share the TEST_ID column.
		String table = "<tables-definition product=\"PW\"><table-definition name=\"PS_TEST_ITEMS\" type=\"INTERNAL\">"
				+ "<column-definition name=\"TEST_ID\" data-type=\"INTEGER\" data-length=\"9\" null=\"FALSE\"/>%s</table-definition></tables-definition>";
		String oldDdml = String.format(table, "<column-definition name=\"TEST_NAME\" data-type=\"VARCHAR\" data-length=\"30\" null=\"TRUE\" default=\"a\"/>"
				+ "<column-definition name=\"TEST_CNT\" data-type=\"INTEGER\" data-length=\"9\" null=\"TRUE\"/>");
		String newDdml = String.format(table, "<column-definition name=\"TEST_NAME\" data-type=\"VARCHAR\" data-length=\"60\" null=\"TRUE\" default=\"b\"/>"
				+ "<column-definition name=\"TEST_CNT\" data-type=\"INTEGER\" data-length=\"9\" null=\"TRUE\" default=\"5\"/>");
		Tables oldTables = new Tables(new SAXBuilder().build(new StringReader(oldDdml)), System.out, "mssql", "9.0");
		Tables newTables = new Tables(new SAXBuilder().build(new StringReader(newDdml)), System.out, "mssql", "9.0");
		// The new Tables produces the upgrade DDL against the old ones: TEST_NAME changes its
		// length and default, and TEST_CNT gains a default.
		String sql = newTables.getDBMSSpecificUpgradeDDL("mssql", "9.0", false, "\n", "\t", true, null, oldTables);
		// ALTER COLUMN takes no DEFAULT: the old default is dropped, the column altered, the new default added
		assertTrue(sql.contains("alter table PS_TEST_ITEMS alter column TEST_NAME VARCHAR(60) NULL\n"), sql);
		assertTrue(sql.contains("alter table PS_TEST_ITEMS add  DEFAULT 'b' for TEST_NAME\n"), sql);
		assertTrue(sql.contains("alter table PS_TEST_ITEMS add  DEFAULT 5 for TEST_CNT\n"), sql);
		// split gives the match count plus one, so one declare @l_SQL is allowed for the whole
		// output, although two columns get a new default.
		assertEquals(1, sql.split("declare @l_SQL").length - 1, "one cursor variable per batch: " + sql);
	}
}
