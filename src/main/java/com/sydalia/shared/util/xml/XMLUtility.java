package com.sydalia.shared.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Typed access to the children and attributes of a jdom 1.1 element (whose lists are raw).
 * The lists are copies, so the caller may change the document while walking them.
 */
public class XMLUtility
{
	private XMLUtility()
	{
	}

	@SuppressWarnings("unchecked")
	public static List<Element> getChildren(Element element)
	{
		return new ArrayList<Element>(element.getChildren());
	}

	/**
	 * @return the children with the given name
	 */
	@SuppressWarnings("unchecked")
	public static List<Element> getChildren(Element element, String name)
	{
		return new ArrayList<Element>(element.getChildren(name));
	}

	public static Iterator<Element> getChildrenIterator(Element element)
	{
		return getChildren(element).iterator();
	}

	@SuppressWarnings("unchecked")
	public static List<Attribute> getAttributeList(Element element)
	{
		return new ArrayList<Attribute>(element.getAttributes());
	}
}
