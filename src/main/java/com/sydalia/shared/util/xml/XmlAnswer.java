package com.sydalia.shared.util.xml;

import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Checks the error blocks of an answer: `<rowsets><rowset ..>..<error><code>n</code><description>..`
 * An error block whose code is not 0 is turned into a PssInternalException carrying that code.
 */
public class XmlAnswer
{
	private XmlAnswer()
	{
	}

	/**
	 * Checks the error block of the given element and of each of its rowset children.
	 */
	public static void checkNoErrorAllRowsets(Element rowsets) throws PssInternalException
	{
		checkError(rowsets.getChild("error"));
		for (Element rowset : XMLUtility.getChildren(rowsets, "rowset"))
		{
			checkError(rowset.getChild("error"));
		}
	}

	/**
	 * Checks every error block at any depth under the given element.
	 */
	public static void checkNoErrorAllLevels(Element root) throws PssInternalException
	{
		Iterator<?> errors = root.getDescendants(new ElementFilter("error"));
		while (errors.hasNext())
		{
			checkError((Element) errors.next());
		}
	}

	private static void checkError(Element error) throws PssInternalException
	{
		if (error == null)
		{
			return;
		}
		String code = error.getChildTextTrim("code");
		if (code == null || code.equals("0"))
		{
			return;
		}
		PssInternalException e = new PssInternalException("Error " + code + " in answer: " + error.getChildText("description"));
		try
		{
			e.setErrorNumber(Integer.parseInt(code));
		}
		catch (NumberFormatException nfe)
		{
			// the code is not a number: the message still carries it
		}
		throw e;
	}
}
