package com.sydalia.api.sharedutil.configuration;

import java.util.List;

import org.jdom.Element;

/**
 * A section of the focal point configuration: an XML element whose child elements are its settings
 * (their text) and its sub-sections.
 */
public class Conf
{
	private Element m_element;

	Conf(Element element)
	{
		m_element = element;
	}

	/**
	 * @return the sub-section of the name
	 * @throws ConfigurationException when there is none
	 */
	public Conf getConf(String name)
	{
		Element child = m_element.getChild(name);
		if (child == null)
		{
			throw new ConfigurationException("The configuration section " + m_element.getName() + " has no section " + name);
		}
		return new Conf(child);
	}

	/**
	 * @return the trimmed text of the setting, defaultValue when there is none
	 */
	public String getString(String name, String defaultValue)
	{
		Element child = m_element.getChild(name);
		return (child == null) ? defaultValue : child.getTextTrim();
	}

	public boolean getBoolean(String name, boolean defaultValue)
	{
		String value = getString(name, null);
		return (value == null) ? defaultValue : Boolean.valueOf(value).booleanValue();
	}

	public long getLong(String name, long defaultValue)
	{
		String value = getString(name, null);
		return (value == null) ? defaultValue : Long.parseLong(value);
	}

	/**
	 * @return the texts of the items of the list setting (<list><item>..</item>*</list>), null when there is no list
	 */
	public String[] getStringArray(String listName, String itemName)
	{
		Element list = m_element.getChild(listName);
		if (list == null)
		{
			return null;
		}
		List<?> items = list.getChildren(itemName);
		String[] values = new String[items.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = ((Element) items.get(i)).getTextTrim();
		}
		return values;
	}
}
