package com.sydalia.pw.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The load filters of the tables (PS_PWTF_TABLES_FILTER), read on the connection given; they are the same
 * for every product and instance.
 */
public class TableFilterHolder
{
	private static final String SELECT_FILTERS = "SELECT PWTF_TABLE_NAME, PWTF_COLUMN_NAME, PWTF_HANDLE_COLUMN, PWTF_OPERATOR, "
		+ "PWTF_VALUE FROM PS_PWTF_TABLES_FILTER";

	private Hashtable<String, TableFilterTable> m_tables = new Hashtable<String, TableFilterTable>();

	public TableFilterHolder(String productCode, int instanceId, Connection conn) throws SQLException
	{
		PreparedStatement pstmt = conn.prepareStatement(SELECT_FILTERS);
		try
		{
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
			{
				String tableName = rs.getString(1).trim().toUpperCase();
				TableFilterTable table = m_tables.get(tableName);
				if (table == null)
				{
					table = new TableFilterTable();
					m_tables.put(tableName, table);
				}
				table.addFilter(rs.getString(2).trim(), rs.getString(3).trim(), rs.getString(4).trim(), rs.getString(5));
			}
		}
		finally
		{
			pstmt.close();
		}
	}

	/**
	 * @return the filters of the table, null when it has none
	 */
	public TableFilterTable getFilterTableByName(String tableName)
	{
		return m_tables.get(tableName.toUpperCase());
	}
}
