package com.sydalia.shared.pw;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The PW default settings (products/pw/settings/pw_settings.xml under the i3 root): the defaults
 * that the schema installer writes into the PW tables (baseline, purge, summary, sts load).
 */
public class SettingsHandler
{
	public static final String SETTINGS_FILE = "products/pw/settings/pw_settings.xml";

	private Element m_root;

	public SettingsHandler() throws JDOMException, IOException
	{
		m_root = new SAXBuilder().build(new File(SETTINGS_FILE)).getRootElement();
	}

	/**
	 * @param path the element's path under the root, its levels separated by a backslash ("purge\\defaults")
	 * @return the element, or null when the settings have no such element
	 */
	public Element getElement(String path)
	{
		Element element = m_root;
		StringTokenizer levels = new StringTokenizer(path, "\\/");
		while (element != null && levels.hasMoreTokens())
		{
			element = element.getChild(levels.nextToken());
		}
		return element;
	}
}
