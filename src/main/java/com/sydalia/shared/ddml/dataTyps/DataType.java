package com.sydalia.shared.ddml.dataTyps;

import com.sydalia.shared.ddml.tables.Table;

import java.util.HashSet;
import java.util.Set;

/**
 * One data-type-definition of a DDML file: the resources it depends on and the tables that carry it.
 * (DataTypes keeps it under its resource number; nothing reads its key, save priority or default flag.)
 */
public class DataType
{
	private final Set<Integer> m_dependencies;
	private final Set<Table> m_tables = new HashSet<Table>();

	/**
	 * @param dependencies the resource numbers it depends on, or null for none
	 */
	public DataType(int resource, String key, Set<Integer> dependencies, int savePriority, boolean isDefault)
	{
		m_dependencies = dependencies;
	}

	/**
	 * @return the resource numbers it depends on, or null for none
	 */
	public Set<Integer> getDependencies()
	{
		return m_dependencies;
	}

	public void addTable(Table table)
	{
		m_tables.add(table);
	}

	public Set<Table> getTables()
	{
		return m_tables;
	}
}
