/*
 * Fills the snapshot tables that depend on a table that has just been loaded. loadSnapshots reads
 * the snapshot table names for the loaded table from the DDML reader's snapshot holder and passes
 * each one to loadOneSnapshot. All calls share one list of TimeRangeTableManager objects, and a
 * finally block clears their statements. For each snapshot table, partitions are created for each
 * instance and their names are registered for a share lock. The lock is then acquired,
 * SnapshotOtherTable runs the insert, and each table range is updated from the temporary table.
 * The share is released only when no temporary table was given.
 */
package com.sydalia.shared.dbms.snapshots;

import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.SnapshotHolder;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.LoadedInstanceInformation;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.partition.PartitionLockManagerHolder;
import com.sydalia.shared.pw.TimeRangeTableManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SnapshotHandler
{
	public static final String SNAPSHOT = "SNAPSHOTS";
	protected PartitionLockManagerHolder m_partitionLockManagerHolder = null;
	private Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.snapshots", null, "IN", "INBA", null, null, false, null);
	ConnectionManager cm = null;
	int maxThreads = 5;
	/**
	 * Replaced on every loadSnapshots call with the holder of the DdmlFilesReader passed in.
	 */
	private SnapshotHolder snapshotHolder = null;

	public SnapshotHandler(PartitionLockManagerHolder partitionLockManagerHolder){
		m_partitionLockManagerHolder = partitionLockManagerHolder;
	}

	/**
	 * The list of time range managers lives for the whole call, so the finally block can clear the
	 * statements of every manager created, even when a snapshot fails partway through.
	 */
	public void loadSnapshots(Connection con, String loadedTable,
			String temporaryTable, LoadedInstanceInformation[] lii,JobGroup jobGroup, DdmlFilesReader dfr)
					throws PssInternalException, SQLException {
		ArrayList<TimeRangeTableManager> insertTrtms  = new ArrayList<TimeRangeTableManager>();
		
		snapshotHolder = dfr.getSnapshotHolder();
		
		HashMap<String, ArrayList<String>> snapshots = snapshotHolder.getSnapshotLoadList();
		
		ArrayList<String> snapshotTables = snapshots.get(loadedTable);
		try{
            for (int i = 0; i < snapshotTables.size(); i++)
            {
	            loadOneSnapshot(con, loadedTable, temporaryTable, lii, jobGroup, insertTrtms, snapshotTables, i, dfr);
            }
	    }
	    finally
	    {
	    	// Runs on success and on failure, so managers already cleared inside loadOneSnapshot
	    	// get clearStatement called again here.
	    	for (int i = 0; i < insertTrtms.size(); i++)
                insertTrtms.get(i).clearStatement();
	    }
    }

	/**
	 * The index i picks the snapshot name from snapshotTables. insertTrtms is the caller's shared
	 * list, and this method appends to it.
	 */
	private void loadOneSnapshot(Connection con, String loadedTable,
            String temporaryTable, LoadedInstanceInformation[] lii,
            JobGroup jobGroup, ArrayList<TimeRangeTableManager> insertTrtms,
            ArrayList<String> snapshotTables, int i, DdmlFilesReader dfr) throws PssInternalException, SQLException
    {
	    String snapshot = snapshotTables.get(i);
		Table snapshotTable = dfr.getTable(snapshot);
		
		// Because this is an else-if, an environment table is handled only here, even though the
		// code also treats it as a StatisticsTable.
		if (snapshotTable instanceof EnvironmentTable)
	    {
	        PartitionHandler ph = PartitionHandler.handlerFactory(snapshotTable,((ConnectionTimestamp)con).getPoolType());
		    // An environment table uses only the first loaded instance's time range and is tracked
		    // under instance id 0, so lii must not be empty.
		    Timestamp startTime = lii[0].getPrevStartTime();
		    Timestamp endTime = lii[0].getEndTime();
		    TimeRangeTableManager insertTrtm = new  TimeRangeTableManager(con, 0, snapshotTable.getName(), ((StatisticsTable)snapshotTable).getSummaryLevel());
            insertTrtms.add(insertTrtm);
            
		    if (ph != null)
		    {
                List<Partition> partitionsList = ph.createPartition(0, con, startTime, endTime, ((StatisticsTable)snapshotTable).getSummaryLevel());
                m_partitionLockManagerHolder.fillPartitionNamesForShare(partitionsList, snapshotTable.getName());
		    }
		    
	    }else if (snapshotTable instanceof StatisticsTable)
	    {
	        PartitionHandler ph = PartitionHandler.handlerFactory(snapshotTable,((ConnectionTimestamp)con).getPoolType());
		    // A statistics table gets one range manager, and partitions when it has a partition
		    // handler, for every loaded instance.
		    for (int j = 0; j < lii.length; j++)
		    {
		        Timestamp startTime = lii[j].getPrevStartTime();
                Timestamp endTime = lii[j].getEndTime();
                int instance = lii[j].getInstanceID();
                TimeRangeTableManager insertTrtm = new  TimeRangeTableManager(con, instance, snapshotTable.getName(), ((StatisticsTable)snapshotTable).getSummaryLevel());
                insertTrtms.add(insertTrtm);
                
	            if (ph != null)
	            {
	                List<Partition> partitionsList = ph.createPartition(instance, con, startTime, endTime, ((StatisticsTable)snapshotTable).getSummaryLevel());
	                m_partitionLockManagerHolder.fillPartitionNamesForShare(partitionsList, snapshotTable.getName());
	                // Besides the partitions, the table's own name is registered as a share name.
	                m_partitionLockManagerHolder.addOnePartitionNameForShare(snapshotTable.getName() , snapshotTable.getName());
	            }
                
		    }
		}
	    
		try
		{
		    // The share is taken only after every partition name for this snapshot has been
		    // registered.
		    m_partitionLockManagerHolder.aquireShare();
		    pwLoadsnapshot(snapshotTable, temporaryTable, lii, loadedTable,jobGroup, con);
            
		    // Walks the whole shared list, which includes the managers added for earlier snapshot
		    // tables in the same loadSnapshots call, so their ranges are updated again here.
		    for (int j=0; j<insertTrtms.size();j++)
		    {		        
		        TimeRangeTableManager insertTrtm = insertTrtms.get(j);
                logger.fine("Updating table range on " + insertTrtm.getTableName()+ " loadedTable="+loadedTable + " instance="+insertTrtm.getInstanceId());
		        insertTrtm.updateMinMaxFromTempTable(temporaryTable, loadedTable);
		        insertTrtm.clearStatement();
		    }
		}
		finally
		{
			// With a temporary table, the share is still held when this method returns.
			if (temporaryTable == null)
			{
				m_partitionLockManagerHolder.releaseShare();
			}
		}
    }

	/**
	 * Any exception from building or running the snapshot is logged as SEVERE with message 2050056
	 * and thrown again wrapped in PssInternalException. The error properties are logged at FINER
	 * only on success.
	 */
	private void pwLoadsnapshot(Table snapshotTable, String temporaryTable,LoadedInstanceInformation[] lii,String loadedTable,JobGroup jobGroup, Connection con) throws SQLException, PssInternalException
	{
        SnapshotOtherTable aggrTable = null;
        try
        {
            aggrTable = new SnapshotOtherTable(temporaryTable, snapshotTable,loadedTable,con,jobGroup, lii);
            aggrTable.performSnapshot();
            aggrTable.logErrorProperties(Level.FINER);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "2050056", null, new Object[]{snapshotTable.getName()}, e);
            throw new PssInternalException(logger.getMSGTranslation("2050056",null, new Object[]{snapshotTable.getName()}),e);
        } 
    }

	
	
	
	/**
	 * Standalone entry point: it starts the server listeners, printing a stack trace instead of
	 * stopping if that fails, loads the snapshot table list, commits on a fresh connection and
	 * exits.
	 */
	public static void main(String[] args) throws Exception
	{
		try{
			PreciseServer ps = new PreciseServer("PW");
			ps.startListeners();

		}catch(Exception e){
			e.printStackTrace();
		}
		SnapshotHolder.setSnapshotTablesList(DdmlFilesReader.getInstance("pw",true));
	   	Connection con = ConnectionManager.getInstance().getConnection("pw");
	   	int[] instances = new int[2];
	   	instances[0] = 1004;
	   	instances[1] = 1016;
	   	
	   	
	   	con.commit();
	   	System.exit(0);
	}
}
