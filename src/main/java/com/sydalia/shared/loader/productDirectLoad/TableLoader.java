package com.sydalia.shared.loader.productDirectLoad;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The row loader of a ProductLoader: inserts the rows of one table of a product's file into the warehouse
 * (pool pw), each value bound by the DDML type of its column (an empty value is NULL). The rows go in one JDBC
 * batch, or in one statement each when single-inserts is set or duplicates are ignored (a row that breaks a
 * unique index is then skipped). They are committed together at the end; a failure rolls all of them back,
 * unless single-commit is off, when each row inserted on its own is committed at once.
 */
public class TableLoader
{
	private static final String POOL = "pw";

	private String m_tableName;
	private List<String> m_types = new ArrayList<String>();
	private ConnectionManager m_cm = null;
	private Connection m_conn = null;
	private String m_poolType = null;
	private PreparedStatement m_pstmt = null;
	private boolean m_singleCommit = true;
	private boolean m_ignoreDups = false;
	private boolean m_singleInserts = false;
	private int m_rows = 0;

	/**
	 * Takes a connection of pool pw and runs the statements of the table on it.
	 * 
	 * @param columns the names of the columns of the rows, in their order
	 * @param statements SQL run before the rows, null for none
	 */
	public TableLoader(String tableName, List<Object> columns, Set<String> statements) throws PwLoadException
	{
		m_tableName = tableName;
		try
		{
			Table table = DdmlFilesReader.getInstance(POOL, true).getTable(tableName);
			if (table == null)
			{
				throw new PwLoadException("The table " + tableName + " is not in the DDML", null);
			}
			StringBuffer names = new StringBuffer();
			StringBuffer vars = new StringBuffer();
			for (Object name : columns)
			{
				Column column = table.getColumn(name.toString());
				if (column == null)
				{
					throw new PwLoadException("The table " + tableName + " has no column " + name, null);
				}
				m_types.add(getType(column));
				names.append(names.length() == 0 ? "" : ", ").append(name);
				vars.append(vars.length() == 0 ? "?" : ", ?");
			}
			m_cm = ConnectionManager.getInstance();
			m_conn = m_cm.getConnection(POOL);
			m_poolType = m_cm.getPoolType(POOL);
			m_conn.setAutoCommit(false);
			if (statements != null)
			{
				Statement stmt = m_conn.createStatement();
				Iterator<String> texts = statements.iterator();
				while (texts.hasNext())
				{
					stmt.execute(texts.next());
				}
				stmt.close();
			}
			m_pstmt = m_conn.prepareStatement("INSERT INTO " + tableName + " (" + names + ") VALUES (" + vars + ")");
		}
		catch (PssInternalException e)
		{
			close();
			throw new PwLoadException("Cannot load the table " + tableName + ": " + e.getMessage(), e);
		}
		catch (SQLException e)
		{
			close();
			throw new PwLoadException("Cannot load the table " + tableName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The type that DBUtilities binds a value of the column with (as the rowsets loader does).
	 */
	private static String getType(Column column)
	{
		String type = EnhancedString.upper(column.getDataType());
		if (type.equals("INTEGER") && column.getDataLength().intValue() > 19)
		{
			return DBUtilities.BIGDECIMAL;
		}
		if (type.equals("INTEGER") && column.getDataLength().intValue() > 9)
		{
			return DBUtilities.LONG;
		}
		return type;
	}

	public void setSingleCommit(boolean singleCommit)
	{
		m_singleCommit = singleCommit;
	}

	public void setIgnoreDups(boolean ignoreDups)
	{
		m_ignoreDups = ignoreDups;
	}

	public void setSingleInserts(boolean singleInserts)
	{
		m_singleInserts = singleInserts;
	}

	/**
	 * @param values the values of the row, one per column
	 */
	public void addRow(List<String> values) throws PwLoadException
	{
		if (values.size() != m_types.size())
		{
			throw new PwLoadException("A row of " + values.size() + " values for the " + m_types.size() + " columns of " + m_tableName, null);
		}
		try
		{
			for (int i = 0; i < values.size(); i++)
			{
				String value = values.get(i);
				DBUtilities.addVarToStatement(m_poolType, m_pstmt, i + 1, "".equals(value) ? null : value, m_types.get(i));
			}
			if (!m_singleInserts && !m_ignoreDups)
			{
				m_pstmt.addBatch();
				m_rows++;
				return;
			}
			try
			{
				m_pstmt.executeUpdate();
				m_rows++;
			}
			catch (SQLException e)
			{
				if (!m_ignoreDups || !ErrorCodesHolder.getInstance().isUniqueIndexSqlCode(m_poolType, POOL, e.getErrorCode()))
				{
					throw e;
				}
			}
			if (!m_singleCommit)
			{
				m_conn.commit();
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new PwLoadException("A value of " + values + " does not fit its column of " + m_tableName, e);
		}
		catch (SQLException e)
		{
			throw new PwLoadException("Cannot insert " + values + " into " + m_tableName + ": " + e.getMessage(), e);
		}
		catch (PssInternalException e)
		{
			throw new PwLoadException("Cannot read the error codes: " + e.getMessage(), e);
		}
	}

	/**
	 * Inserts the rows of the batch and commits.
	 * 
	 * @return the number of rows inserted
	 */
	public int end() throws PwLoadException
	{
		try
		{
			if (!m_singleInserts && !m_ignoreDups && m_rows > 0)
			{
				m_pstmt.executeBatch();
			}
			m_conn.commit();
			return m_rows;
		}
		catch (SQLException e)
		{
			throw new PwLoadException("Cannot insert the rows of " + m_tableName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Gives the connection back to its pool (which rolls back what was not committed).
	 */
	public void close()
	{
		try
		{
			if (m_pstmt != null)
			{
				m_pstmt.close();
			}
		}
		catch (SQLException e)
		{
		}
		if (m_conn != null)
		{
			m_cm.freeConnection(m_conn);
			m_conn = null;
		}
	}
}
