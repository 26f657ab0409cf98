/*
 * Checks how the retriever resolves a request into an executer, formatters and a query skeleton.
 * One test writes a request file, runs FocalPointExample's main with its output captured, and
 * reads one rowset per request. A second test asks SkeletonsManager which skeleton variant fits a
 * request, and a third parses HolesFillerFormatInfo from formatter XML. The helpers request() and
 * key() build the request element and the SkeletonKey that the manager takes together.
 */
package com.sydalia.api.retriever;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.FocalPoint.FocalPointExample;
import com.sydalia.api.retriever.format.HolesFillerFormatInfo;
import com.sydalia.api.retriever.resources.SkeletonKey;
import com.sydalia.api.retriever.resources.SkeletonsManager;
import com.sydalia.shared.MainRunner;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The api/retriever pieces as the retriever host loads them from the shipped executers/, formatters/ and resources/.
 */
public class RetrieverHostTest
{
	/**
	 * The %s takes the entity; the sphere "statistics" and the method "get" are fixed for every
	 * request built here.
	 */
	private static final String REFERRAL = "<referral><sphere>statistics</sphere><method>get</method><entity>%s</entity></referral>";

	private static Element request(String entity, String parameters, String columns) throws Exception
	{
		// Product and data source are both PW; request("server", "", "") yields empty parameters
		// and columns elements.
		return XmlBuilder.loadString("<request id='1' product='PW' data-source='PW'>" + String.format(REFERRAL, entity)
				+ "<parameters>" + parameters + "</parameters><columns>" + columns + "</columns></request>").getRoot();
	}

	private static SkeletonKey key(String sphere, String entity)
	{
		// The method is always "get", matching the method in REFERRAL, so only sphere and entity
		// vary between cases.
		SkeletonKey key = new SkeletonKey();
		key.setSphere(sphere);
		key.setMethod("get");
		key.setEntity(entity);
		return key;
	}

	@Test
	public void exampleLooksUpExecuterFormattersAndSkeleton() throws Exception
	{
		// Request 1 targets data source PW and names two formatters, Holes and topN; request 2
		// targets data source SAP and has no format parameters.
		File requests = File.createTempFile("requests", ".xml");
		Files.write(requests.toPath(), ("<requests><request id='1' product='PW' data-source='PW'>" + String.format(REFERRAL, "instance")
				+ "<parameters/><columns/><format-parameters><formatter type='Holes'/><formatter type='topN'/></format-parameters></request>"
				+ "<request id='2' product='PW' data-source='SAP'>" + String.format(REFERRAL, "instance")
				+ "<parameters/><columns/></request></requests>").getBytes("UTF-8"));

		// runHere calls main in this JVM and returns what it printed to System.out, which is
		// parsed as a rowsets document with one rowset per request, in file order.
		Element rowsets = XmlBuilder.loadString(MainRunner.runHere(FocalPointExample.class, requests.getPath())).getRoot();
		Element found = (Element) rowsets.getChildren("rowset").get(0);
		assertEquals("0", found.getChild("error").getChildText("code"));
		// The four rows of request 1 are, in order: the executer class, the Holes formatter class,
		// the topN formatter keyed "PW/topN" (product, then type), and the skeleton text.
		assertEquals(4, found.getChildren("row").size());
		assertEquals(FocalPointExample.PwExecuter.class.getName(), ((Element) found.getChildren("row").get(0)).getChildText("FOUND"));
		assertTrue(((Element) found.getChildren("row").get(1)).getChildText("FOUND").endsWith(HolesFillerFormatInfo.class.getName()));
		assertEquals("PW/topN", ((Element) found.getChildren("row").get(2)).getChildText("KEY"));
		assertTrue(((Element) found.getChildren("row").get(3)).getChildText("FOUND").contains("id=\"instance-statistics\""));
		Element noExecuter = (Element) rowsets.getChildren("rowset").get(1);
		// The SAP request is answered with error code 90000 and no rows at all.
		assertEquals("90000", noExecuter.getChild("error").getChildText("code"));
		assertTrue(noExecuter.getChildren("row").isEmpty());
	}

	@Test
	public void skeletonSpecialVariantsAndWildcardEntity() throws Exception
	{
		SkeletonsManager skeletons = new SkeletonsManager(FocalPointExample.RESOURCES_FOLDER);
		String plain = "id=\"instance-statistics\"";
		String workType = "id=\"instance-work-type-statistics\"";
		// The key's entity stays "instance" throughout; an INSTANCE_ID filter with a CPU column
		// keeps the plain skeleton. The next four cases switch to the work-type variant through
		// the request's entity, a WORK_TYPE filter predicate, a WORK_TYPE navigation predicate, or
		// a WORK_TYPE_NAME column.
		assertTrue(skeletons.getQueryInfo(key("statistics", "instance"), request("instance",
				"<context><filter><predicate key='INSTANCE_ID'/></filter></context>", "<column key='CPU'/>"), "PW").dump(0).contains(plain));
		assertTrue(skeletons.getQueryInfo(key("statistics", "instance"), request("WORK_TYPE_GROUP", "", ""), "PW").dump(0).contains(workType));
		assertTrue(skeletons.getQueryInfo(key("statistics", "instance"), request("instance",
				"<context><filter><predicate key='WORK_TYPE'/></filter></context>", ""), "PW").dump(0).contains(workType));
		assertTrue(skeletons.getQueryInfo(key("statistics", "instance"), request("instance",
				"<context><navigation><predicates><predicate key='WORK_TYPE'/></predicates></navigation></context>", ""), "PW").dump(0).contains(workType));
		assertTrue(skeletons.getQueryInfo(key("statistics", "instance"), request("instance", "", "<column key='WORK_TYPE_NAME'/>"), "PW")
				.dump(0).contains(workType));
		// The server entity of the statistics sphere resolves to the skeleton with id
		// "statistics".
		assertTrue(skeletons.getQueryInfo(key("statistics", "server"), request("server", "", ""), "PW").dump(0).contains("id=\"statistics\""));
		// The events sphere yields no skeleton, which surfaces as a FocalPointException.
		assertThrows(FocalPointException.class, () -> skeletons.getQueryInfo(key("events", "server"), request("server", "", ""), "PW"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void holesFormatterParsing() throws Exception
	{
		HolesFillerFormatInfo info = new HolesFillerFormatInfo();
		// Of the three duplicate columns, the one without a key is left out, so two fields remain.
		// A formatter that has duplicates parses to true, data type 3 and dynamic.
		assertTrue(info.parseFromXml(XmlBuilder.loadString("<formatter type='holes' column='TIME'><duplicates>"
				+ "<column key='CPU' fill-value='0'/><column key='STATE' fill-value='N/A'/><column fill-value='x'/></duplicates></formatter>").getRoot()));
		assertEquals("TIME", info.getColumnName());
		assertEquals(3, info.getDataType());
		assertTrue(info.getIsDynamic());
		assertEquals("1", info.getDateSummaryLevel("PW"));
		ArrayList<Object> duplicated = info.getDuplicatedFields();
		assertEquals(2, duplicated.size());
		assertEquals("CPU", ((String[]) duplicated.get(0))[HolesFillerFormatInfo.COLUMN_NAME_INDEX]);
		assertEquals("0", ((String[]) duplicated.get(0))[HolesFillerFormatInfo.COLUMN_FILL_VALUE_INDEX]);
		assertEquals("STATE", ((String[]) duplicated.get(1))[HolesFillerFormatInfo.COLUMN_NAME_INDEX]);

		// The copy's field arrays are separate objects: setting its fill value to "9" leaves the
		// original's "0" untouched.
		HolesFillerFormatInfo copy = (HolesFillerFormatInfo) info.createCopy();
		((String[]) copy.getDuplicatedFields().get(0))[HolesFillerFormatInfo.COLUMN_FILL_VALUE_INDEX] = "9";
		assertEquals("0", ((String[]) duplicated.get(0))[HolesFillerFormatInfo.COLUMN_FILL_VALUE_INDEX]);

		HolesFillerFormatInfo time = new HolesFillerFormatInfo();
		// Without duplicates, parsing returns false, and the formatter gets data type 1 and is not
		// dynamic.
		assertFalse(time.parseFromXml(XmlBuilder.loadString("<formatter type='holes' unit-datatype='T'/>").getRoot()));
		assertEquals(1, time.getDataType());
		assertFalse(time.getIsDynamic());
		// unit datatype T takes the product's time-slice type
		assertEquals("T", time.getDateSummaryLevel("PW"));
	}
}
