package com.sydalia.shared.loader;

import java.util.Hashtable;

/**
 * The tables being loaded now in this JVM, each under the key of the loader that loads it.
 */
public class LoadController
{
	private static LoadController s_instance = new LoadController();

	private Hashtable<String, String> m_tables = new Hashtable<String, String>();

	private LoadController()
	{
	}

	public static LoadController getInstance()
	{
		return s_instance;
	}

	public void addEntry(String key, String tableName)
	{
		m_tables.put(key, tableName);
	}

	public void removeEntry(String key)
	{
		m_tables.remove(key);
	}
}
