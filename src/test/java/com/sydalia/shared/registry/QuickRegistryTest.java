/*
 * Exercises QuickRegistry, which keeps keys in XML files under products/i3fp/registry, and
 * RegistryRequestBuilder, which sends numbered set, get and delete requests and answers one
 * response for each. Below the test folder, a key's first segment names the file that holds it:
 * a/b lives in a.xml. Every test writes under registry/test-quick-registry. removeTree deletes
 * that folder and the backup file after each test.
 */
package com.sydalia.shared.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The file-backed registry, run in a copy of i3root under its own key registry/test-quick-registry.
 */
public class QuickRegistryTest
{
	private static final String DIR = "products/i3fp/registry/test-quick-registry";
	private static final String FP = "registry/test-quick-registry/focalpoint";
	private static final String BACKUP = "products/dbms/files/tmp/test-quick-registry.backup";

	@AfterEach
	public void removeTree()
	{
		delete(new File(DIR));
		new File(BACKUP).delete();
	}

	@Test
	public void keyFormsAreOneKey() throws Exception
	{
		QuickRegistry.setValue("registry/test-quick-registry/a/b", "v");
		assertTrue(new File(DIR + "/a.xml").isFile());
		// Leading and trailing slashes, and File.separator in place of '/', all name the same key.
		assertEquals("v", QuickRegistry.getValue("/registry/test-quick-registry/a/b/"));
		assertEquals("v", QuickRegistry.getValue(File.separator + "registry" + File.separator + "test-quick-registry"
				+ File.separator + "a" + File.separator + "b"));
		QuickRegistry.setValue("/registry/test-quick-registry/a/b/", "w");
		assertEquals("w", QuickRegistry.getValue("registry/test-quick-registry/a/b"));
		// A key that does not begin with the registry segment is rejected with an exception
		// instead of being answered as missing.
		assertThrows(PssInternalException.class, () -> QuickRegistry.getValue("test-quick-registry/a/b"));
	}

	@Test
	public void setGetDeleteThroughTheFiles() throws Exception
	{
		QuickRegistry.createDir(FP + "/");
		assertTrue(new File(DIR + "/focalpoint.xml").isFile());
		QuickRegistry.setValue(FP + "/database/partitioned", true);
		QuickRegistry.setValue(FP + "/database/version", "8.0");

		assertEquals("8.0", QuickRegistry.getValue(FP + "/database/version"));
		assertTrue(QuickRegistry.getValueBoolean(FP + "/database/partitioned"));
		// A missing value reads as null through getValue, but getValueBoolean and getTree throw
		// for a missing key.
		assertNull(QuickRegistry.getValue(FP + "/database/missing"));
		assertThrows(PssInternalException.class, () -> QuickRegistry.getValueBoolean(FP + "/database/missing"));
		assertThrows(PssInternalException.class, () -> QuickRegistry.getTree(FP + "/missing/"));

		Element tree = QuickRegistry.getTree(FP + "/");
		assertEquals("focalpoint", tree.getName());
		assertNull(tree.getParent());
		assertEquals("8.0", tree.getChild("database").getChildText("version"));

		// the backup copy is what getTree answers when the registry file cannot be read
		QuickRegistry.getTree(FP, BACKUP);
		// Passing a backup path makes getTree write that copy. Once focalpoint.xml is overwritten
		// with broken XML, the two-argument form answers from the backup while the one-argument
		// form throws.
		assertTrue(new File(BACKUP).isFile());
		FileWriter w = new FileWriter(DIR + "/focalpoint.xml");
		w.write("<focalpoint><broken>");
		w.close();
		assertEquals("8.0", QuickRegistry.getTree(FP, BACKUP).getChild("database").getChildText("version"));
		assertThrows(PssInternalException.class, () -> QuickRegistry.getTree(FP));

		// Deleting the whole key removes its file, while deleting a single value leaves the
		// recreated file in place.
		QuickRegistry.delete(FP);
		assertFalse(new File(DIR + "/focalpoint.xml").exists());
		QuickRegistry.createDir(FP);
		QuickRegistry.setValue(FP + "/installed/SQ", "SQ");
		QuickRegistry.delete(FP + "/installed/SQ/");
		assertNull(QuickRegistry.getValue(FP + "/installed/SQ"));
		assertTrue(new File(DIR + "/focalpoint.xml").isFile());
	}

	@Test
	public void requestBuilderAnswersOneResponsePerRequest() throws Exception
	{
		QuickRegistry.createDir("registry/test-quick-registry/jdbc/drivers");
		RegistryRequestBuilder rrb = new RegistryRequestBuilder(BACKUP);
		rrb.addSet(1, "registry/test-quick-registry/jdbc/drivers/hsql", "org.hsqldb.jdbcDriver");
		rrb.addGet(2, "/registry/test-quick-registry/jdbc/drivers/");
		rrb.addGet(3, "registry/test-quick-registry/jdbc/drivers/none");
		rrb.addDelete(4, "registry/test-quick-registry/jdbc/drivers/hsql");
		// The get sees the value set by request 1, and the value is gone afterwards, so the
		// requests are applied in the order they were added.
		RegistryResponseHandler rh = rrb.sendRequestToFocal();

		List<?> responses = rh.getResponse().getChildren();
		assertEquals(4, responses.size());
		assertTrue(new File(BACKUP).isFile());
		assertNull(QuickRegistry.getValue("registry/test-quick-registry/jdbc/drivers/hsql"));

		// read as the *RegistryHelper classes read it
		Element get = rh.getResponse(2);
		assertEquals("2", get.getAttributeValue("id"));
		// Each response carries an error block whose code is 0 on success; once it is removed,
		// only the answer remains, here the drivers subtree.
		assertEquals("0", get.getChild("error").getChildText("code"));
		assertTrue(get.removeChild("error"));
		assertEquals(1, get.getChildren().size());
		assertEquals("org.hsqldb.jdbcDriver", get.getChild("drivers").getChildText("hsql"));

		assertEquals("0", rh.getResponse(1).getChild("error").getChildText("code"));
		assertEquals(1, rh.getResponse(4).getChildren().size());
		// A get of a missing value answers only a nonzero error block.
		assertNotEquals("0", rh.getResponse(3).getChild("error").getChildText("code"));
		assertEquals(1, rh.getResponse(3).getChildren().size());
	}

	/**
	 * Deletes children first, because File.delete does not remove a non-empty directory; listFiles
	 * returns null for a plain file or a missing path, which ends the recursion.
	 */
	private static void delete(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}
}
