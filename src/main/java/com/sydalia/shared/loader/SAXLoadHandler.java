/*
 * Base class for SAX-driven loaders that turn parsed rows into inserts on one table; subclasses
 * supply execution, commit and close through the abstract hooks. Per-column setup (addLoadType,
 * then addColumnToList or addAdditionalColumn) fills the parallel lists columnsList, typesList,
 * cacheList and valuesList, whose entries share one index. Each row then fills valuesList through
 * addValueToList, with columnCounter pointing at the next slot, and renullValuesList clears it for
 * the next row. Tables with snapshots, and statistics tables under SINGLE_COMMIT, are loaded into
 * a temporary table by createTemporaryTable and moved by copyValuesFromTemporaryTable.
 * getUniqueColumnsWhereClause and addDuplicateColumns build and bind a NOT EXISTS check against
 * the table's unique indexes.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.normalize.NormalizedCache;
import com.sydalia.shared.dbms.snapshots.SnapshotHandler;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.NormalizedTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.partition.PartitionLockManagerHolder;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Intended to supply an interception mechanizem for the SAX parser that
 * loads the parsed rows into a table.
 */
abstract public class SAXLoadHandler 
{
	protected Connection m_conn = null;
	protected String tableName = null;
	/**
	 * Besides a row count, 0 (SINGLE_COMMIT) and -1 (NO_COMMIT) are special values; SINGLE_COMMIT
	 * on a StatisticsTable also routes the load through a temporary table.
	 */
	protected int m_commitInterval = 1000;
	/**
	 * Index of the valuesList slot the next addValueToList call fills; it resets to 0 only through
	 * resetColumnCounter or renullValuesList.
	 */
	private int columnCounter = 0;
	protected final PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
	/**
	 * Kept apart from partitionLockManagerHolder and handed only to SnapshotHandler during
	 * copyValuesFromTemporaryTable.
	 */
	protected final PartitionLockManagerHolder partitionLockManagerHolderForSnapshot = new PartitionLockManagerHolder();
	
	/**
	 * These four lists are kept the same length, so index i in each refers to the same column;
	 * every add path appends to all of them together.
	 */
	protected List<String> columnsList = new ArrayList<String>();
	protected List<String>typesList = new ArrayList<String>();
	protected List<String>columnsLoadTypeList = new ArrayList<String>();
	protected List<String> valuesList = new ArrayList<String>();
	protected List<NormalizedCache> cacheList = new ArrayList<NormalizedCache>();
	/**
	 * Filled by getUniqueColumnsWhereClause; until it runs, uniqueIndexColumnsSize stays 0 and
	 * addDuplicateColumnsToQuery binds nothing.
	 */
	protected List<?> uniqueIndexColumns = null;
	protected int uniqueIndexColumnsSize = 0;
	protected boolean isColumnListFull = false;
	protected Table m_table = null;
	protected String tableShortCut = null;
	protected int timestampLocation = -1;
	protected Logger log = LogService
			.loadLogger("com.sydalia.shared.loader", null, "IN", "INBA", null,
					null, false, null, InstanceServersController.getInstance());
	protected boolean m_ignoreDups = false;
	protected boolean m_ignoreForeign = false;
	protected JobHistory m_jh = null;
	protected String m_poolName = null;
	protected String dbmsType = null;
	protected String dbmsVer = null;
	protected static final int SINGLE_COMMIT = 0; // performs a single commit
	// at the end
	protected static final int NO_COMMIT = -1; // performs no commits
	
	public static final String TYPE = "type";
	
	public SAXLoadHandler (Connection conn, 
			int commitInterval, 
			Table table, 
			boolean ignoreDups,
			boolean ignoreForeign,
			JobHistory jh,
			String poolName)
	throws ConnectionPoolException
	{
		m_conn = conn;
		tableName = table.getName();
		m_commitInterval = commitInterval;
		m_table = table;
		m_ignoreDups = ignoreDups;
		m_jh = jh;
		m_ignoreForeign = ignoreForeign;
		m_poolName = poolName;
		//If given connection is of type "With timestamp" 
		//then no need to re-ask for pool data, we already have it in this connection.
		if (conn instanceof ConnectionTimestamp)
		{
			dbmsType = ((ConnectionTimestamp)conn).getPoolType();
			dbmsVer  = ((ConnectionTimestamp)conn).getPoolVersion();
		}
		else
		{
			dbmsType = ConnectionManager.getInstance().getPoolType(poolName);
			dbmsVer  = ConnectionManager.getInstance().getPoolVersion(poolName);
		}
		
		// The shortcut is read here so subclass field initializers can build column and sequence
		// names from it.
		tableShortCut = table.getShortcut();
		
	}
	
	public void addColumnToList(String name) throws LoaderException, PssInternalException, SQLException
	{
		columnsList.add(name);
		Column column = m_table.getColumn(name);
		if (null == column)
		{
			throw new LoaderException(log.getMSGTranslation("2050082", null, new Object[] {name, tableName}));
		}
		// INTEGER columns are widened by declared length: over 19 gives BIGDECIMAL, 10 to 19 gives
		// LONG, and 9 or less stays INTEGER; for example, length 12 becomes LONG.
		String type = EnhancedString.upper(column.getDataType());
		if (type.equals("INTEGER"))
		{
			if (column.getDataLength().intValue() > 19)
			{
				type = "BIGDECIMAL";
			}
			else if (column.getDataLength().intValue() > 9)
			{
				type = "LONG";
			}
		}
		typesList.add(type);
		// A normalization cache is used only when the column names a normalized table and the most
		// recent addLoadType value is not "2", so addLoadType must be called for this column
		// first.
		if 
			(
				(column.getNormalizedValue() != null)
				&&
				(!columnsLoadTypeList.get(columnsLoadTypeList.size()-1).equals("2"))
			)
		{
			NormalizedCache nc = null;
			// Normalized tables are matched by case-insensitive name; if none matches, nc stays
			// null and the column is loaded with its raw values.
			Vector<?> tables = DdmlFilesReader.getInstance("pw", true).getNormalizedTables();
			for (int i = 0; i < tables.size(); i++)
			{
				NormalizedTable table = (NormalizedTable)tables.get(i);
				if (table.getName().equalsIgnoreCase(column.getNormalizedValue()))
				{
					nc = NormalizedCache.getCache(table);
					break;
				}
			}
			cacheList.add(nc);
		}
		else
		{
			cacheList.add(null);
		}
		// Reserves this column's value slot so later set(columnCounter, ...) calls stay in range.
		valuesList.add(null);
	}
	
	public void addValueToList(String value) throws SQLException, ConnectionPoolException
	{
		// Null or empty input stores null, but the counter still advances so later values keep
		// their column positions.
		if ((null != value) && (!value.equals("")))
		{
			NormalizedCache nc = cacheList.get(columnCounter);
			if (nc != null) 
			{
				// The "***EMPTY" marker becomes an empty string before lookup, so an explicit
				// empty value can still get a normalized sequence.
				if (value.equals("***EMPTY"))
				{
					value = "";
				}
				// Load type "3" looks up the cache by a numeric key parsed from the text, and
				// other types look it up by the string itself; either way the returned sequence
				// replaces the parsed value.
				if (columnsLoadTypeList.get(columnCounter).equals("3"))
				{
					value = nc.getSequance(Long.parseLong(value)).toString();
				}
				else
				{
					value = nc.getSequance(value).toString();					
				}
			}
			valuesList.set(columnCounter, value);
		}
		else
		{
			valuesList.set(columnCounter, null);				
		}
		columnCounter++;
	}
	
	/**
	 * Appends to the slot filled by the last addValueToList call, at columnCounter-1, so it needs
	 * at least one value set in the current row; null or empty text changes nothing.
	 */
	protected void concatValueToList(String value)
	{
		if ((null != value) && (!value.equals("")))
		{
			String oldString = valuesList.get(columnCounter-1);
			valuesList.set(columnCounter-1, oldString + value);
		}
	}
	
	/**
	 * Only blanks the values and keeps the list size, so column positions built during setup
	 * survive between rows.
	 */
	protected void renullValuesList()
	{
		int size = valuesList.size();
		for (int counter = 0; counter < size; counter++ )
		{
			valuesList.set(counter, null);
		}
		resetColumnCounter();
	}
	
	protected void resetColumnCounter()
	{
		columnCounter = 0;
	}
	
	/**
	 * Returns the column's index; an existing name is returned untouched, without updating its
	 * type, so repeated calls add nothing.
	 */
	protected int addAdditionalColumn(String colName, String colType, int length) throws LoaderException
	{
		int ind = columnsList.indexOf(colName);
		if (-1 == ind)
		{
			/* Check if the column already exists in the columns list.
			 * Adds it only if not there and adds also a null value to the
			 * values list.
			 */
			columnsList.add(colName);
			if (colType.equals("INTEGER"))
			{
				if (length > 19)
				{
					colType = "BIGDECIMAL";
				}
				else if (length > 9)
				{
					colType = "LONG";
				}
			}				
			typesList.add(colType);
			valuesList.add(null);
			cacheList.add(null);
			ind = columnsList.indexOf(colName);
		}
		return ind;
	}
	
	/**
	 * For unique indexes [[A,B],[C]] on table T this yields " NOT EXISTS (SELECT 1 FROM T WHERE (A
	 * = ?  AND B = ? ) OR (C = ? ))"; it returns null when the table has no unique index columns.
	 */
	protected StringBuffer getUniqueColumnsWhereClause(String tabName)
	{
		boolean found = false;
		StringBuffer sqlText = new StringBuffer();
		ArrayList<?> currColumns = null;
		// Also caches the index columns in fields, which addDuplicateColumnsToQuery relies on, so
		// this must run before binding.
		uniqueIndexColumns = m_table.getColumnsOfUniqueIndices();
		uniqueIndexColumnsSize = uniqueIndexColumns.size();
		if (uniqueIndexColumnsSize > 0)
		{
			sqlText.append(" NOT EXISTS (SELECT 1 FROM ");
			sqlText.append(tabName);
			sqlText.append(" WHERE ");
			String colName = null;
			for (int listIdx=0; listIdx < uniqueIndexColumnsSize; listIdx++)
			{
				currColumns = (ArrayList<?>)uniqueIndexColumns.get(listIdx);
				for (int counter = 0; counter < currColumns.size(); counter++)
				{
					if ((listIdx == 0) && (counter == 0))
					{
						sqlText.append("(");
					}
					else
					{
						if (counter == 0)
						{
							sqlText.append(" OR (");						
						}
					}
					found = true;
					colName = (String)currColumns.get(counter);
					sqlText.append(colName);
					sqlText.append(" = ? ");
					if (counter+1 < currColumns.size())
					{
						sqlText.append(" AND ");
					}
				}
				sqlText.append(")");
			}
			sqlText.append(")");
		}
		return (found ? sqlText : null);
	}
	
	/**
	 * The unique-key values are bound right after the columnsList.size() insert parameters; when
	 * loading into a temporary table (tableName differs from the table's own name) the same values
	 * are bound a second time, right after the first set.
	 */
	protected void addDuplicateColumns(PreparedStatement pstmt) throws PssInternalException, SQLException
	{	
		int counter = addDuplicateColumnsToQuery(pstmt, columnsList.size());
		if (!tableName.equals(m_table.getName()))
		{
			addDuplicateColumnsToQuery(pstmt, counter);			
		}
	}

	/**
	 * Parameter indexes are 1-based, hence counter+1; with 5 loaded columns and one index [A,B],
	 * this binds parameters 6 and 7 and returns 7.
	 */
	protected int addDuplicateColumnsToQuery(PreparedStatement pstmt, int startCol) throws PssInternalException, SQLException
	{
		String colName = null;
		int colLocation = -1;
		int counter = startCol;
		List<?> currColumns = null;
		for (int i=0; i < uniqueIndexColumnsSize; i++)
		{
			currColumns = (List<?>)uniqueIndexColumns.get(i);
			int uCounter = 0;
			while (uCounter < currColumns.size())
			{
				colName = (String)currColumns.get(uCounter);
				colLocation = columnsList.indexOf(colName);
				// Every unique-index column must be among the loaded columns, or its value could
				// not be bound.
				if (colLocation == -1)
				{
					throw new PssInternalException(log.getMSGTranslation("2050086" , null, new Object[] { colName, m_table.getName() }));
				}
				try
				{
					DBUtilities.addVarToStatement(dbmsType, pstmt, counter+1, valuesList.get(colLocation), typesList.get(colLocation));
					counter++;
					uCounter++;
				}
				catch (NumberFormatException nfe)
				{
					throw new PssInternalException(log.getMSGTranslation("2050081", null, new Object[] {valuesList.get(colLocation), typesList.get(colLocation), columnsList.get(colLocation), m_table.getName()}));
				}
			}
		}
		return counter;
	}
	
	/**
	 * Switches tableName to the temporary table's name, so inserts built after this call target
	 * the temporary table; it does nothing unless the table has a snapshot or is a statistics
	 * table under SINGLE_COMMIT.
	 */
	public void createTemporaryTable() throws PssInternalException
	{
		Statement stmt = null;
		try
		{
			DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw", true);
			if (dfr.getSnapshotHolder().doesTableHasSnapshot(m_table.getName()) || (m_commitInterval == SINGLE_COMMIT && m_table instanceof StatisticsTable)) {
				tableName = m_table.getTmpTableName(dbmsType);
				String createTableStr = m_table.generateTemporaryTableRequest(dbmsType, dbmsVer);
				stmt = m_conn.createStatement();
				try {
					log.fine("Going to create temporary table for table: " + m_table.getName() + ". statement text is: " + createTableStr);
					stmt.executeUpdate(createTableStr);
					m_conn.commit();
					log.fine("Temporary table " + m_table.getName() + " was created and commited.");
				} catch (SQLException e) {
					log.fine("Exception occurd while trying to create temporary table: " + m_table.getName() + "Exception was: " + e.getMessage());
					// Only an "already exists" error is tolerated; on mssql the existing table is
					// truncated so old rows are not copied again.
					if (!ErrorCodesHolder.getInstance().isTableExistsSqlCode(dbmsType, "pw" ,e.getErrorCode())) {
						throw e;
					}
					if (dbmsType.equalsIgnoreCase("mssql")) {
						// if table already exists, make sure we truncate it to remove old data
						stmt.executeUpdate("TRUNCATE TABLE " + tableName);
					}
				}
				
				stmt.close();
			}
		}
		catch (Throwable th)
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}				
			}
			catch (SQLException sqlE)
			{}	
		throw new PssInternalException ("Error creating temporary table: " + tableName + " for table: " + m_table.getName(), th);
		}
	}
	
	/**
	 * The snapshot step passes tableName, the temporary table after createTemporaryTable, plus the
	 * subclass's loaded instances and the job group, so m_jh must be set.
	 */
	public void copyValuesFromTemporaryTable() throws PssInternalException
	{
		Statement stmt = null;
		
		DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw", true);
		if (dfr.getSnapshotHolder().doesTableHasSnapshot(m_table.getName())) {
			try
			{
				log.fine("Creating snapshots for table: " + m_table.getName());
				SnapshotHandler sh = new SnapshotHandler(partitionLockManagerHolderForSnapshot);
				sh.loadSnapshots(m_conn, m_table.getName(), tableName, getLoadedInstances(), m_jh.getJobGroup(), dfr);

			}
			catch (Throwable th)
			{
				throw new PssInternalException(log.getMSGTranslation("2050084",null,new Object[] {
			                    m_table.getName() }),th);				
			}
		}
		
		// Same condition as createTemporaryTable, so the copy runs only when the load went through
		// the temporary table.
		if (dfr.getSnapshotHolder().doesTableHasSnapshot(m_table.getName()) || (m_commitInterval == SINGLE_COMMIT && m_table instanceof StatisticsTable)) {
		
			try
			{
				StringBuffer columnsBuff = new StringBuffer();
				Column currColumn = null;
				// The column list comes from the full table definition rather than columnsList, so
				// every table column is copied by name, e.g. "INSERT INTO T (A,B) SELECT A,B FROM
				// <temp>".
				for (int currentColumn =0; currentColumn < m_table.getColumnsNumber(); currentColumn ++)
				{
					if (currentColumn > 0)
					{			
						columnsBuff.append(",");
					}
					currColumn = m_table.getColumn(currentColumn);
					columnsBuff.append(currColumn.getName());
				}
				String sql = null;
				
				log.fine("Inserting values from temporary table: " + tableName + " to table: " + m_table.getName());
				stmt = m_conn.createStatement();
				sql = "INSERT INTO " + m_table.getName() + " ("+ columnsBuff + ") SELECT "+ columnsBuff +" FROM " + tableName;
				int numInserted = stmt.executeUpdate(sql);
				log.fine("Inserted " + numInserted + " rows into " + m_table.getName());
				// Only mssql truncates the temporary table, both after a successful copy and in
				// the failure path below.
				if (dbmsType.equals("mssql")) {
					stmt.executeUpdate("TRUNCATE TABLE " + tableName);
				}
				
				stmt.close();
			}
			catch (Throwable th)
			{
				try
				{
					if (stmt != null)
					{
						if (dbmsType.equals("mssql")) {
							stmt.executeUpdate("TRUNCATE TABLE " + tableName);
						}
						stmt.close();
					}
					else
					{
						stmt = m_conn.createStatement();			
						if (dbmsType.equals("mssql")) {
							stmt.executeUpdate("TRUNCATE TABLE " + tableName);
						}
						stmt.close();
					}					
				}
				catch (SQLException sqlE)
				{}			
				throw new PssInternalException(log.getMSGTranslation("2050085",null,new Object[] {
						m_table.getName() }),th);
			}
		}
	}
	
	
	/**
	 * Hooks that each concrete loader supplies; the shown base code itself calls only
	 * getLoadedInstances, from copyValuesFromTemporaryTable.
	 */
	abstract protected void performCommit() throws SQLException, PssInternalException;	
	abstract public void handleEndOfColumns() throws SQLException, PssInternalException; 
	abstract public void handleEndOfRow() throws SQLException, PssInternalException; 
	abstract protected void doExecute() throws SQLException, PssInternalException;
	abstract protected LoadedInstanceInformation[] getLoadedInstances();
	abstract public void forceExecute() throws SQLException, PssInternalException;
	abstract public void closeHandler() throws PssInternalException, SQLException;	
	
	
	public PartitionLockManagerHolder getPartitionLockManagerHolder()
	{
		return partitionLockManagerHolder;
	}
	
	/**
	 * Load types line up with columns by position; addValueToList reads them with the same column
	 * index.
	 */
	public void addLoadType(String value) {
		columnsLoadTypeList.add(value);
	}
}
