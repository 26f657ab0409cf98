package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.InstanceServersController;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base for per-database partition handlers of 'non-statistic' tables. The static entry points look
 * the table up in the "pw" DDML and choose the Oracle or SQL Server subclass from the "pw" pool
 * type.
 */
public abstract class NonStatTablePartitionHandler {

    protected static final Logger m_logger = LogService.loadLogger(
        "com.sydalia.shared.partition",
        null,
        "IN",
        "INBA",
        null,
        null,
        false,
        null,
        InstanceServersController.getInstance());

	/**
	 * Set by each subclass constructor to the DDML table the handler works on.
	 */
	protected NonStatisticsTable    m_table = null;


	/**
	 * Add a new partition to table with a given value.
	 * In case the partition exist, return success.
	 *  
	 * @param partitionMethod partition method in DDML
	 * @param con
	 * @return boolean success: true for success, false for failure
	 */
	protected abstract boolean createPartition(Connection con, Object partitionValue, String partitionMethod)throws PssInternalException;

	
	/**
	 * Drop partition.
	 * 
	 * @param con
	 * @param partitionValue value in DDML for partitioning
	 * 
	 * @throws PssInternalException		
	 */
	protected abstract void dropPartition(Connection con, Object partitionValue)throws PssInternalException;
	
	/**
	 * Creates a new non-statistics partition object, according to the DB type.
	 * 
	 * @param tableName table name according to channel.ddml
	 * @param partitionValue The new partition value
	 * @param con Connection to PW data base
	 * 
	 * @throws PssInternalException		in case the is no such table with the given name in DDML or the table is not of type 'non-statistic'
     * @throws SQLException	            in case of wrong type of connection
	 * 
	 * @return  boolean     true for success, otherwise false.
	 */
	public static boolean createPartition(String tableName, Object partitionValue, Connection con)throws PssInternalException, SQLException{ 
	    
		NonStatTablePartitionHandler instance = null;
		ConnectionManager cm = null;
		String dbType = null;
		// Stays false for a pool type other than oracle or mssql, so such types return false
		// without touching the database.
		boolean success = false;
		
		DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw", true);
		Table table = dreader.getTable(tableName);
		
		//Create a partition for 'non-statistic' tables only
		if(table instanceof NonStatisticsTable){
			NonStatisticsTable nonStatsTable = (NonStatisticsTable)table;
						
			try {
				cm = ConnectionManager.getInstance();
				dbType = cm.getPoolType("pw");
			} catch (ConnectionPoolException e) {
				throw new PssInternalException("Failed to get Connection Manager instance.");
			}

			// Pool type is compared case-insensitively. When partitioning is not in use, the call
			// counts as success so callers need not tell the two cases apart.
			if(dbType.equalsIgnoreCase("oracle")){
			    //create a partition, only if partitionning is used
			    if(cm.isPWUsePartitions(con)){
			        instance = new OracleNonStatTablePartitionHandler(nonStatsTable);
			        success = instance.createPartition(con, partitionValue, table.getPartitionMethod());
			    }
			    else
			        success = true;
			}
			else if(dbType.equalsIgnoreCase("mssql")){
			    //create a partition, only if partitionning is used
			    if(PartitionUtilitySQL2005.isCompositePartition(((ConnectionTimestamp)con).getPoolVersion(),
			            													   ((ConnectionTimestamp)con).getPoolType())){
			        // On this path con must be a pool ConnectionTimestamp, since its pool version
			        // and type decide whether composite partitioning applies.
			        instance = new SqlNonStatTablePartitionHandler(nonStatsTable);
			        // The DDML partition method is passed through. The Oracle handler treats null
			        // as LIST.
			        success = instance.createPartition(con, partitionValue, table.getPartitionMethod());
			    }
			    else
			        success = true;
			}
		}
		else
			throw new PssInternalException("Failed to locate table in DDML or table is not of type 'non-statistic'.");
		
		return success;
	}

	/**
	 * Drops a non-statistics partition, according to the DB type.
	 * 
	 * @param tableName table name according to channel.ddml
	 * @param partitionValue value in DDML for partitioning
	 * @param con Connection to PW data base
	 * 
	 * @throws PssInternalException		in case the is no such table with the given name in DDML or the table is not of type 'non-statistic'
     * @throws SQLException	            in case of wrong type of connection
	 */
	public static void dropPartition(String tableName, Object partitionValue, Connection con)throws PssInternalException, SQLException{ 
		// Mirrors createPartition, except that nothing is returned: with partitioning off, or with
		// any other pool type, the call does nothing and raises no error.
		NonStatTablePartitionHandler instance = null;
		ConnectionManager cm = null;
		String dbType = null;
		
		DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw", true);
		Table table = dreader.getTable(tableName);
		
		//Drop a partition for 'non-statistic' tables only
		if(table instanceof NonStatisticsTable){
			NonStatisticsTable nonStatsTable = (NonStatisticsTable)table;
						
			try {
				cm = ConnectionManager.getInstance();
				dbType = cm.getPoolType("pw");
			} catch (ConnectionPoolException e) {
				throw new PssInternalException("Failed to get Connection Manager instance.");
			}

			if(dbType.equalsIgnoreCase("oracle")){
			    //drop a partition, only if partitionning is used
			    if(cm.isPWUsePartitions(con)){
			        instance = new OracleNonStatTablePartitionHandler(nonStatsTable);
			        instance.dropPartition(con, partitionValue);
			    }
			}
			else if(dbType.equalsIgnoreCase("mssql")){
			    //drop a partition, only if partitionning is used
			    if(PartitionUtilitySQL2005.isCompositePartition(((ConnectionTimestamp)con).getPoolVersion(),
			                                                               ((ConnectionTimestamp)con).getPoolType())){
				    instance = new SqlNonStatTablePartitionHandler(nonStatsTable);
				    instance.dropPartition(con, partitionValue);
			    }
			}
		}
		else
			throw new PssInternalException("Failed to locate table in DDML or table is not of type 'non-statistic'.");		
	}
}
