package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionHandler;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

/**
 * SAXOracleStatsBatchLoader extends the {@link SAXStatisticsBatchLoaderHandler}
 * class to implement the specific functionality for loading batches 
 * to an Oracle DBMS.
 */
class SAXOracleStatsBatchLoader extends SAXStatisticsBatchLoaderHandler 
{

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
	public SAXOracleStatsBatchLoader (Connection conn, 
		int commitInterval, 
		int batchSize,
		Table table, 
		boolean ignoreDups,
		boolean ignoreForeign,
		JobHistory jh,
		String poolName)
	throws PssInternalException, ConnectionPoolException
	{		
		// All flags go to the superclass unchanged, including ignoreDups.
		super(conn, commitInterval, batchSize, table, ignoreDups, ignoreForeign, jh, poolName);
	}

	/** 
	 * Sends the batch to the database.
	 */
	protected void dbmsExecuteUpdate() throws SQLException
	{
		((OraclePreparedStatement)pstmt).sendBatch();		
	}
	
	/**
	 * Sets the driver parameters - in this case - batch size
	 */
	protected void setDriverBatchParameters() throws SQLException
	{
		((OraclePreparedStatement)pstmt).setExecuteBatch(m_batchSize);
	}	

	/**
	 * Add the name of additional columns required for the load.
	 * For Oracle no additional columns are required at this phase.
	 */
	protected void addDbmsAdditionalColumnsNames() throws SQLException, PssInternalException
	{
		//Nothing to do for this class
		
	}

	/**
	 * Set the values of the additional columns required for the load.
	 * For the Oracle DBMS, nothing is needed.
	 */
	protected void addDbmsAdditionalColumnsValues() throws SQLException, PssInternalException
	{
		//Nothing to do for this class
		
	}
	
	/**
	 * Add a new update statement.
	 * In case of load to the original table, we also have to ensure we have
	 * the partition already created.
	 */
	protected void dbmsBatchUpdate() throws SQLException, PssInternalException
	{
		//check if partition is needed, if so - create it before executing the batch
		Partition partition = null;
		//in case of load to temporary table, 
		//we do not need partitions nor share lock on it.
		//we could also be here for PIT tables, so we make sure we do only for original table
		if (lii.wasMinTimeChanged() && m_table.getName().equals(tableName))
		{
			// The handler is fetched only when the minimum time changed; with no handler, the row
			// is inserted without creating a partition.
			PartitionHandler ph = PartitionHandler.handlerFactory(m_table, ((ConnectionTimestamp)m_conn).getPoolType());
			if (ph != null)
			{
				// The partition is created before the row's insert, so the row's time already has
				// a partition.
				partition = ph.createPartition(lii.getInstanceID(), m_conn, this.currentTime, ((StatisticsTable)m_table).getSummaryLevel());
				//add the partition to a group for future obtaining of shared locks
				if (partition != null)
				{
					partitionLockManagerHolder.addOnePartitionNameForShare(partition.getPartitionName(), m_table.getName());
					partitionLockManagerHolder.addOnePartitionNameForShare(m_table.getName(), m_table.getName());
				}
			}
		}
		// With setExecuteBatch in effect, the Oracle driver queues this update and sends it once
		// the batch size is reached; dbmsExecuteUpdate sends the rest.
		pstmt.executeUpdate();
	}


}
