package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SAXMssqlStatsBatchLoader extends the {@link SAXStatisticsBatchLoaderHandler}
 * class to implement the specific functionality for performing
 * batch load for statistics tables for the Microsoft SQL Server DBMS.
 */
class SAXMssqlStatsBatchLoader extends SAXStatisticsBatchLoaderHandler 
{
	// Constants used when generating additional column names
	protected static final String ROWID = "_ROWID";
	protected static final String RECIEVED = "_RECIEVED_TIMESTAMP";
	
	
	/**
	 * Field initializers run after the superclass constructor, so tableShortCut is already set
	 * here.
	 */
	protected final String rowidColumnName = tableShortCut + ROWID;
	protected final String recievedColumnName = tableShortCut + RECIEVED;
	
	private final SequenceGenerator sg;
	private int rowIdColumnIndex = -1;
	private ErrorCodesHolder ech;
	private PartitionHandler ph = null;
	
	/**
	 * Constructor.  Supplies some important information for loading the
	 * tables
	 * @param conn Connection - the connection to the DB 
	 * @param commitInterval int - the number of statements that should be completed for performing a commit
	 * @param batchSize int - the number of rows sent in one batch
	 * @param table Table - the table in which the data will be inserted
	 * @param ignoreDups boolean - ignore duplicates or not
	 * @param ignoreForeign boolan - ignore foreign key violations or not
	 * @param jh JobHistory - the job that performs this operation 
	 * @param poolName - the pool id in case of a load to a WHC DBMS, null otherwise
	 */
	public SAXMssqlStatsBatchLoader (Connection conn, 
		int commitInterval, 
		int batchSize,
		Table table, 
		boolean ignoreDups,
		boolean ignoreForeign,
		JobHistory jh,
		String poolName)
	throws PssInternalException
	{		
		// The superclass receives false for ignoreDups and the real flag is set right after.
		// dbmsBatchUpdate reads it to decide whether unique violations are ignored.
		super(conn, commitInterval, batchSize, table, false, ignoreForeign, jh, poolName);
		m_ignoreDups = ignoreDups;
		m_poolName = poolName;
		
		try
		{
			ech = ErrorCodesHolder.getInstance();
		}
		catch (ConnectionPoolException cpe)
		{
			throw new PssInternalException(log.getMSGTranslation("2050069", null, null), cpe);
		}
		// There is one sequence per table shortcut, and it supplies the row ids.
		String sequenceId = "LOAD_" + tableShortCut;
		sg = SequenceGenerator.getGenerator(sequenceId);
		// The connection must be a ConnectionTimestamp, otherwise this cast throws
		// ClassCastException.
		ph = PartitionHandler.handlerFactory(m_table, ((ConnectionTimestamp)m_conn).getPoolType());
		if (ph == null)
		{
			throw new PssInternalException("Error initilaizing partition creation mechanism");
		}
	}
	
	
	/**
	 * Batch size here is driven by rowsCounter in dbmsBatchUpdate rather than by the driver.
	 */
	protected void setDriverBatchParameters() throws SQLException 
	{
		// do nothing
	}
	
	protected void dbmsExecuteUpdate() throws SQLException
	{
		int[] res = pstmt.executeBatch();
		if (log.isLoggerLevelEnabled(Level.FINER))
		{
			String s = "batch result - length: " + res.length + " ";
			for (int i=0; i < res.length; i++)
			{
				s = s + i + ":" + res[i] + ",";
			}
			log.finer(s);			
		}
		// Clearing after the execute keeps flushed rows from being sent again.
		pstmt.clearBatch();
		
	}
	
	protected void addDbmsAdditionalColumnsNames() throws SQLException, PssInternalException
	{
		// INTEGER with length 30 is widened to BIGDECIMAL by addAdditionalColumn.
		rowIdColumnIndex =  addAdditionalColumn(rowidColumnName, "INTEGER", 30);
		Column cl = null;
		// Table columns missing from the input are added with their default values, so every table
		// column is part of the insert.
		for (int colInd =0; colInd < m_table.getColumnsNumber(); colInd++)
		{
			cl = m_table.getColumn(colInd);
			if (-1 == columnsList.indexOf(cl.getName()))
			{
				/* Check if the column already exists in the columns list.
				 * Adds it only if not there and adds also its default value to the
				 * values list.
				 */
				columnsList.add(cl.getName());
				String colType = EnhancedString.upper(cl.getDataType());
				if (colType.equals("INTEGER"))
				{
					if (cl.getDataLength().intValue() > 19)
					{
						colType = "BIGDECIMAL";
					}
					else if (cl.getDataLength().intValue() > 9)
					{
						colType = "LONG";
					}
				}				
				typesList.add(colType);
				valuesList.add(cl.getDefault());
				cacheList.add(null);
			}
		}		
	}
	
	protected void addDbmsAdditionalColumnsValues() throws SQLException, PssInternalException
	{
		long rowId = 0;
		try
		{
			rowId = sg.next();
		}
		catch (ConnectionPoolException e)
		{
			throw new PssInternalException("Connection pool exception. Message: " + e.getMessage());
		}
		// Each row gets a fresh sequence value as its row id.
		valuesList.set(rowIdColumnIndex, Long.toString(rowId));
	}
	
	protected void dbmsBatchUpdate() throws SQLException, PssInternalException
	{
		pstmt.addBatch();
		
		try
		{
			Partition partition = null;
			// If we are loading to the main table and not to temporary table
			// create the partition for the current time at each batch boundary
			if (m_table.getName().equals(tableName))
			{
				if (lii.wasMinTimeChanged())
				{
					lii.updatePrevTime();
				}
				// The partition and its share locks are handled only on batch boundaries; with a
				// batch size of 500, that means rows 500, 1000 and so on.
				if (rowsCounter % m_batchSize == 0)
				{
					partition = ph.createPartition(lii.getInstanceID(), m_conn, this.currentTime, ((StatisticsTable)m_table).getSummaryLevel());
					if (partition != null)
					{
						partitionLockManagerHolder.addOnePartitionNameForShare(((StatisticsTable)m_table).getPartitionFunctionName(), ((StatisticsTable)m_table).getPartitionFunctionName());
						partitionLockManagerHolder.addOnePartitionNameForShare(partition.getPartitionName(), m_table.getName());
						partitionLockManagerHolder.addOnePartitionNameForShare(m_table.getName(), m_table.getName());
						partitionLockManagerHolder.aquireShare();
					}
				}
			}
			// The batch is sent only when rowsCounter reaches a multiple of the batch size; rows
			// left over wait for dbmsExecuteUpdate.
			if (rowsCounter % m_batchSize == 0)
			{
				int[] res = pstmt.executeBatch();
				if (log.isLoggerLevelEnabled(Level.FINER))
				{
					String s = "batch result - length: " + res.length + " ";
					for (int i=0; i < res.length; i++)
					{
						s = s + i + ":" + res[i] + ",";
					}
					log.finer(s);			
				}
				pstmt.clearBatch();
			}
		}
		catch (SQLException e)
		{
			// An exception is swallowed only when duplicates are ignored and the error code is a
			// unique-index violation.
			if (!m_ignoreDups)
			{
				throw e;
			}
			// check sql code.  If not of Unique violation, throw exception.
			if (!ech.isUniqueIndexSqlCode(dbmsType, m_poolName, e.getErrorCode()))
			{
				// Ignore the exception otherwise
				throw e;
			}
		}		
	}

	
}
