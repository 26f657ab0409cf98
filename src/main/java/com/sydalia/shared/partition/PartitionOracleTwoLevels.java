/*
 * Keeps Oracle range partitions split into one list subpartition per instance id, and keeps the
 * PS_PWPR_PARTITION_RANGE bookkeeping table in step with the DDL issued. Each range partition has
 * one bookkeeping row per instance, keyed by table name, end timestamp and instance id, and the
 * subpartition is named as partition name plus "_S" plus the instance. The overrides supply the
 * two-level SQL for add, split, merge, purge and exchange. createSyncPartition makes sure the
 * partition covering a row date and this instance's subpartition both exist. In createSubPartition
 * and mergeTwoPartitions, bookkeeping writes go on an auto-commit-off write connection and are
 * committed only after the ALTER on a separate connection succeeds, under locks from
 * PartitionLockManagerHolder.
 */
package com.sydalia.shared.partition;

import com.sydalia.pw.maintain.OracleMaintain;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pw.OracleDateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class PartitionOracleTwoLevels extends PartitionOracle
{
	/**
	 * Returns a row only when the given instance already has a bookkeeping row for the partition
	 * ending at the given timestamp; prepareStmtIsSubPartitionExists binds end timestamp, table
	 * name and instance id in that order.
	 */
	protected String CHECK_SUB_PARTITION = "SELECT DISTINCT 1 FROM PS_PWPR_PARTITION_RANGE " +
								"WHERE PWPR_END_TIMESTAMP = ? " +
								"AND PWPR_TABLE_NAME = ? " +
								"and PWPR_PWII_ID = ? ";
	/**
	 * Lists the instance ids recorded for one partition, found by table name and end timestamp;
	 * changePartitionTemplate builds the subpartition template from this result.
	 */
	protected static final String SELECT_INSTANCES = "SELECT PWPR_PWII_ID FROM PS_PWPR_PARTITION_RANGE " +
								"WHERE PWPR_TABLE_NAME = ? AND PWPR_END_TIMESTAMP = ?";
	/**
	 * Used during a merge to stretch every row of the second partition back to the first
	 * partition's start and rename it; the subpartition name is rebuilt per row, so with new name
	 * P a row for instance 4 becomes P_S4.
	 */
	protected static final String UPDATE_START_DATE = "UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_START_TIMESTAMP = ?, " +
								"PWPR_PARTITION_NAME = ?, PWPR_SUBPARTITION_NAME = ? || '_S' || PWPR_PWII_ID " +
								"WHERE PWPR_TABLE_NAME = ? AND PWPR_END_TIMESTAMP = ?";
	
	protected PartitionOracleTwoLevels(Table table, ConnectionManager cm)
	{
		m_cm = cm;
		m_tableName = table.getName();
		// The table must be a StatisticsTable, because the technology is read through a cast that
		// throws ClassCastException for any other Table.
		m_technology = ((StatisticsTable)table).getTechnology();
		// Stores the three-parameter check query so that the existence check for a subpartition
		// filters by instance as well as by end timestamp.
		m_checkSubPartition = CHECK_SUB_PARTITION;
	}

	/**
	 * Ensures that a range partition covering rowDate exists and holds a subpartition for
	 * m_instance. The incoming partition's name is the expected name. Each pass looks the
	 * partition up, creates it by split or add if it is absent, and starts a new pass whenever the
	 * partition found or computed has a different name, which becomes the new expectation.
	 * Connections are taken from the pool only once DDL is needed.
	 */
	@Override
	protected void createSyncPartition(Partition newPartition, Connection readConnection, Timestamp rowDate, int summaryLevel) throws PssInternalException
	{
		
		Connection alterCon = null;
        Connection writeCon = null;		

        try
		{
			newPartition.setNextPartition(getNextPartitionByDate(readConnection , rowDate,0));
		
	    	boolean needNewSync = true;
	    	
	    	while (needNewSync)
	    	{
	        	// The expected name for this pass; on a repeated pass it is the name found or
	        	// computed on the previous pass.
	        	String syncPartitionName = newPartition.getPartitionName();
	        	needNewSync = false;
	    		// A partition that already covers rowDate skips creation and goes straight to the
	    		// subpartition check below.
	    		newPartition = getPartitionByDate(readConnection, rowDate,0);
	    		if (newPartition == null)
	    		{
		    		newPartition = new Partition();
		    		// Boundaries, next partition and instance are filled in before
		    		// setPartitionName is called on the new partition.
		    		setPartitionBoundaries(newPartition, rowDate, summaryLevel, 0, readConnection);
					newPartition.setNextPartition(getNextPartitionByDate(readConnection , rowDate,0));
		    		newPartition.setInstance(m_instance);
		    		setPartitionName(newPartition);
		    		newPartition.setSummaryLevel(summaryLevel);
		    	
		            // If the name computed for rowDate differs from the expected one, nothing is
		            // created on this pass and the loop restarts with the new name.
		            if (!newPartition.getPartitionName().equals(syncPartitionName))
		            	needNewSync = true;
	            
		    		/* check if we have to add a new partition range. if not, check if we have to split */
		    		if (!needNewSync)
		    		{
			    		boolean actionDone = false;
			    		// Create connection when needed for the first time
			    		if (alterCon == null)
			    		{
			    			// alterCon runs the ALTER statements, and writeCon carries the
			    			// bookkeeping rows in one transaction, which is why auto-commit is
			    			// switched off.
			    			alterCon = m_cm.getConnection(connectionPoolName);
			    		}
			    		if (writeCon == null)
			    		{
			    			writeCon = m_cm.getConnection(connectionPoolName);
			    			setAutoCommitOff(writeCon);
			    		}

			    		// Up to 10 attempts. When a later partition exists, the new range is split
			    		// off it; otherwise a partition is added at the top. A false result means
			    		// the DDL did not take effect, so the state is read again before the next
			    		// attempt.
			    		for (int i=0; !actionDone && i<10 && !needNewSync;i++)
			    		{
			    			Partition nextPartition = newPartition.getNextPartition();
			    			if (nextPartition != null)
			    				actionDone = splitPartition(alterCon, writeCon, newPartition, nextPartition);
			    			else
			    				actionDone = addPartition(alterCon, writeCon, newPartition);
			    			
			    			if (!actionDone && i < 10) /* try again */
			    			{
			    	    		// Read the partition for rowDate again, because another thread may
			    	    		// have created it between attempts.
			    	    		Partition tempnewPartition = getPartitionByDate(readConnection, rowDate,0);
			    	    		if (tempnewPartition == null)
			    	    		{
			    	        		// The partition is still absent, so its boundaries, next
			    	        		// partition and name are recomputed from scratch, and a fresh
			    	        		// pass is forced if the name has moved.
			    	        		newPartition.setNextPartition(null);
			    		    		setPartitionBoundaries(newPartition, rowDate, summaryLevel, 0, readConnection);
			    		    		newPartition.setNextPartition(getNextPartitionByDate(readConnection , rowDate,0));
			    		    		newPartition.setInstance(m_instance);
			    		    		newPartition.setPartitionName(null); // to recalculate the name
			    		    		setPartitionName(newPartition);
			    		    		// Make sure the partition name is the same - othewise we have to do it all again
			    		    		newPartition.setSummaryLevel(summaryLevel);
			    		    		if (!newPartition.getPartitionName().equals(syncPartitionName))
			    		            {
			    		            	needNewSync = true;
			    		            }
			    	    		}
			    	    		else //another thread added the partition so we have nothing to do from now on
			    	    		{
			    	    			newPartition = tempnewPartition;
			    	    			// Make sure the partition name is the same - othewise we have to do it all again
			    	                if (!newPartition.getPartitionName().equals(syncPartitionName))
			    	                {
			    	                	needNewSync = true;
			    	                }
			    	                else
			    	                {
			    	                	// Adopting a partition created elsewhere under the
			    	                	// expected name counts as success and ends the retry loop.
			    	                	actionDone = true;
			    	                }
			    	    		}
			    			}
			    		}
			    		
			    		// Reached only when all 10 attempts failed without a name change; a name
			    		// change falls through to another pass instead.
			    		if (!actionDone && !needNewSync) /* we have reached the retry times limit, generate an error and exit. */
			    		{
			    			throw new PssInternalException(m_logger.getMSGTranslation("2050314", null, 
			    					new Object [] {"10", m_tableName}));
			    		}
		    		}
	    		}

	    		/* If new partition determined, then make sure the subpartion exists. */
	    		if (!newPartition.getPartitionName().equals(syncPartitionName))
	            {
	            	needNewSync = true;
	            }
	    		// Subpartition work starts only once the partition name is stable; instance and
	    		// summary level are stamped on the partition because the existence check and
	    		// createSubPartition read them.
	    		if (!needNewSync)
	    		{
	    			newPartition.setInstance(m_instance);
	    			newPartition.setSummaryLevel(summaryLevel);
	                // Example: for partition P7 and m_instance 3, this asks whether a bookkeeping
	                // row exists for P7's end timestamp and instance 3, and if none exists it
	                // creates subpartition P7_S3.
	                if (!isSubpartitionExists(newPartition, readConnection)) //sub partition was not created before
		    		{
		    			// Create new connection when needed for the first time
		    			if (alterCon == null)
		        		{
		        			alterCon = m_cm.getConnection(connectionPoolName);
		        		}
		        		if (writeCon == null)
		        		{
		        			writeCon = m_cm.getConnection(connectionPoolName);
		        			setAutoCommitOff(writeCon);
		        		}

		        		createSubPartition(alterCon, writeCon, newPartition);
		    		}
	    		}
	        }
        }
        
        finally
        {
        	// Both pooled connections are returned on every exit path, including exceptions from
        	// split, add or subpartition creation.
        	if (alterCon != null)
        	{
        		m_cm.freeConnection(alterCon);
        	}
        	if (writeCon != null)
        	{
        		m_cm.freeConnection(writeCon);
        	}
        }
        

	}
	
	/**
	 * Builds one INSERT ... SELECT that copies every instance row of the original partition into
	 * rows for the new partition, keeping each row's instance id and summary level and taking the
	 * new name and bounds. Example: new partition P5 with original rows for instances 1 and 2
	 * gives rows named P5_S1 and P5_S2. Values are inlined as literals, so the statement has no
	 * parameters.
	 */
	@Override
	protected PreparedStatement [] getSplitStatement (Partition newPartition, Partition originalPartition, Connection con) throws PssInternalException
	{
    	PreparedStatement pstmt = null;
        String insertSqlText = "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME, PWPR_PARTITION_NAME, PWPR_END_TIMESTAMP, " +
                                "PWPR_START_TIMESTAMP, PWPR_PWII_ID, PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) " +
                                "SELECT PWPR_TABLE_NAME, '" + 
                                newPartition.getPartitionName() + "', " +
                                OracleDateUtil.getOracleToDate(newPartition.getEndDate()) + ", " + 
                                OracleDateUtil.getOracleToDate(newPartition.getStartDate()) +
                                ", PWPR_PWII_ID, PWPR_SUMMARY_LEVEL, '" +
                                newPartition.getPartitionName() + "' || '_S' || PWPR_PWII_ID " +
                                "FROM PS_PWPR_PARTITION_RANGE where " + 
                                "PWPR_TABLE_NAME = '"+ m_tableName + "' and " +
                                "PWPR_END_TIMESTAMP = " + OracleDateUtil.getOracleToDate(originalPartition.getEndDate());

		try
	    {
			pstmt = con.prepareStatement(insertSqlText);
	    }
	    catch (SQLException sqle)
	    {
	        m_logger.log(Level.CONFIG, "2050323", null, new Object [] {insertSqlText}, sqle);
	        throw new PssInternalException(m_logger.getMSGTranslation("2050332", null, new Object[0]), sqle);
	    }

		PreparedStatement[] statements = {pstmt};
        return statements; //no need to create new insert statement in a 2 dimensional table, we only need a statetment to move subpartitions
	}
	

	/**
	 * Creates the range partition with a single list subpartition for this partition's instance.
	 * Example: partition P9 with instance 2 gives ADD PARTITION P9 VALUES LESS THAN(end date)
	 * (subpartition P9_S2 values(2)).
	 */
	@Override
	protected String getAddPartitionAlterText(Partition partition)
	{
       String subPartitionName = partition.getPartitionName() + "_S" + partition.getInstance();
       return "ALTER TABLE " + m_tableName + " ADD PARTITION " + partition.getPartitionName() + " VALUES LESS THAN(" + 
    		   OracleDateUtil.getOracleToDate(partition.getEndDate()) + ")"  +
               " (subpartition " + subPartitionName + " values(" + partition.getInstance() + "))";
	}
	
	/**
	 * Returns a bound but unexecuted INSERT of the one bookkeeping row for a newly added
	 * partition. On a preparation or bind failure, the statement is closed here before the
	 * exception is thrown.
	 */
	@Override
	protected PreparedStatement getAddPartitionStatement(Connection con, Partition partition) throws PssInternalException
	{		
		String subPartitionName = partition.getPartitionName() + "_S" + partition.getInstance();

		PreparedStatement pstmt = null;

		try
		{       
	    	pstmt = con.prepareStatement("INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME," +
														                            "PWPR_PARTITION_NAME, " +
														                            "PWPR_START_TIMESTAMP, " +
														                            "PWPR_END_TIMESTAMP, " +
														                            "PWPR_PWII_ID," +
														                            "PWPR_SUMMARY_LEVEL, " +
														                            "PWPR_SUBPARTITION_NAME" +
														") VALUES (?,?,?,?,?,?,?)");		
	    	int i=0;
	    	// Parameter order must match the column list: table, partition name, start, end,
	    	// instance, summary level, subpartition name.
	    	pstmt.setString(++i, m_tableName);
	    	pstmt.setString(++i, partition.getPartitionName());
	    	pstmt.setTimestamp(++i, partition.getStartDate());
	    	pstmt.setTimestamp(++i, partition.getEndDate());
	    	pstmt.setInt(++i, partition.getInstance());
	    	pstmt.setInt(++i, partition.getSummaryLevel());
	    	pstmt.setString(++i, subPartitionName);
	    	return pstmt;
		}
		catch (SQLException sqle)
		{
			try
			{
				if (pstmt != null)
					pstmt.close();
			}
			catch (SQLException exp)
			{
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
	
	        m_logger.log(Level.CONFIG, "2050323", null, 
	        		new Object [] {"INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME," +
				                            "PWPR_PARTITION_NAME, " +
				                            "PWPR_START_TIMESTAMP, " +
				                            "PWPR_END_TIMESTAMP, " +
				                            "PWPR_PWII_ID," +
				                            "PWPR_SUMMARY_LEVEL, " +
				                            "PWPR_SUBPARTITION_NAME" +
				") VALUES (?,?,?,?,?,?,?)"}, sqle);
			throw new PssInternalException(m_logger.getMSGTranslation("2050329", null, new Object[0]), sqle);
		}
	}
	
	/**
	 * Adds the subpartition for the partition's instance. The bookkeeping row is inserted on
	 * writeCon first, then the ALTER runs on alterCon, and writeCon is committed only if the ALTER
	 * succeeds, so a failed ALTER leaves no row behind.
	 */
	private void createSubPartition(Connection alterCon, Connection writeCon, Partition partition) throws PssInternalException
	{
        
        PreparedStatement pstmt = null;
        Statement alterStmt  = null;
        
        // Create sub partition
		String subPartitionName = partition.getPartitionName() + "_S" + partition.getInstance();
		try
		{       
	        pstmt = writeCon.prepareStatement("INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME," +
															                            "PWPR_PARTITION_NAME, " +
															                            "PWPR_START_TIMESTAMP, " +
															                            "PWPR_END_TIMESTAMP, " +
															                            "PWPR_PWII_ID," +
															                            "PWPR_SUMMARY_LEVEL, " +
															                            "PWPR_SUBPARTITION_NAME" +
															") VALUES (?,?,?,?,?,?,?)");		
	    	int i=0;
	    	pstmt.setString(++i, m_tableName);
	    	pstmt.setString(++i, partition.getPartitionName());
	    	pstmt.setTimestamp(++i, partition.getStartDate());
	    	pstmt.setTimestamp(++i, partition.getEndDate());
	    	pstmt.setInt(++i, partition.getInstance());
	    	pstmt.setInt(++i, partition.getSummaryLevel());
	    	pstmt.setString(++i, subPartitionName);
	    	// Executed but not committed; writeCon has auto-commit off, so this row is rolled back
	    	// if the ALTER below fails.
	    	pstmt.execute();
		}
		catch (SQLException sqle)
		{
	        try
	        {
	            if (pstmt != null)
	                pstmt.close();
	        }
	        catch (SQLException exp)
	        {
	            m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
	        }
	
	        m_logger.log(Level.CONFIG, "2050323", null, 
	        		new Object [] {"INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME," +
				                            "PWPR_PARTITION_NAME, " +
				                            "PWPR_START_TIMESTAMP, " +
				                            "PWPR_END_TIMESTAMP, " +
				                            "PWPR_PWII_ID," +
				                            "PWPR_SUMMARY_LEVEL, " +
				                            "PWPR_SUBPARTITION_NAME" +
				") VALUES (?,?,?,?,?,?,?)"}, sqle);
	        throw new PssInternalException(m_logger.getMSGTranslation("2050334", null, new Object[] {m_tableName, partition.getPartitionName(), new Integer (partition.getInstance())}), sqle);
		}
	    
       String alterText = "ALTER TABLE " +  m_tableName + 
						       " MODIFY PARTITION " + partition.getPartitionName() + " " +
						       "ADD SUBPARTITION " + subPartitionName +
						       " VALUES(" + partition.getInstance() + ")";
       // The ALTER is guarded by a shared lock keyed on the table name, released right after
       // execution and again in the finally block.
       PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
       try
       {
		    alterStmt = alterCon.createStatement();
		    partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
		    partitionLockManagerHolder.aquireShare();
			alterStmt.execute(alterText);
	        partitionLockManagerHolder.releaseShare();
			alterStmt.close();
	        pstmt.close();
	        // Commit comes last, so the bookkeeping row becomes visible only once the subpartition
	        // really exists.
	        writeCon.commit();
       }
       catch (SQLException sqe)
       {
           try
           {
               // Undoes the uncommitted bookkeeping row so the range table does not record a
               // subpartition the ALTER failed to create.
               writeCon.rollback();
			   pstmt.close();

		       if (alterStmt != null)
		           alterStmt.close();
           }
           catch(SQLException exp)
           {
               m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
           } 

           m_logger.log(Level.CONFIG, "2050323", null, new Object [] {alterText}, sqe);
		   int errorCode = sqe.getErrorCode();
		   // Only Oracle error codes 14159 and 2149 are tolerated. The failure is logged as a
		   // warning, the range table is repaired, and the method returns normally. Any other
		   // error is rethrown.
		   if ( errorCode == 14159 || errorCode == 2149)
		   {		// For these errors only warn and repair the partition range table
			   
			   m_logger.log(Level.WARNING, "2050334",
                            null, new Object[] {m_tableName, partition.getPartitionName(), new Integer(partition.getInstance())},
                            sqe);

			    Connection fixPartitionRangeCon = null;

	            try
	            {
					JobGroup jobGroup = JobGroup.produce(-1);
				    // The repair runs on its own connection from the pw pool in one transaction,
				    // with auto-commit restored before the connection is returned.
				    fixPartitionRangeCon = m_cm.getConnection("pw");
				    OracleMaintain om = new OracleMaintain(fixPartitionRangeCon, jobGroup);
					fixPartitionRangeCon.setAutoCommit(false);
				   	om.fixPartitionRange(fixPartitionRangeCon);
				    fixPartitionRangeCon.setAutoCommit(true);
					m_cm.freeConnection(fixPartitionRangeCon);
					fixPartitionRangeCon = null;
				    
	            }
	            catch (Exception e)
	            {
                    // A failed repair is only logged, and the method still returns without an
                    // exception.
                    m_logger.log(Level.WARNING, "2050359", null, null, e);
                    if (fixPartitionRangeCon  != null)
                    {
                    	m_cm.freeConnection(fixPartitionRangeCon);
                    	fixPartitionRangeCon = null;
                    }
				}
	            return;
		   }
	       throw new PssInternalException(m_logger.getMSGTranslation("2050334", null, new Object[] {m_tableName, partition.getPartitionName(), new Integer(partition.getInstance())}), sqe);
       }
       finally
       {
           // Runs whether the ALTER succeeds, fails or is tolerated, so the shared lock taken
           // around the ALTER is not left held.
           partitionLockManagerHolder.releaseShare();
       }
     
       
	}
	
	/**
	 * Binds the CHECK_SUB_PARTITION parameters in their SQL order: end timestamp, table name,
	 * instance id.
	 */
	@Override
	protected void prepareStmtIsSubPartitionExists(PreparedStatement pstmt, Partition partition) throws SQLException
	{
        int i=0;
        DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, partition.getEndDate());
        pstmt.setString(++i, m_tableName);
        pstmt.setInt(++i, partition.getInstance()); 
	}
	
	
	/**
	 * Retrieves the retain interval text for Two Level Tables
	 */
	@Override
	protected String getRetentionText(int summaryLevel)
	{
		return getRetentiontTwoLevel(summaryLevel);
	}
	
	/**
     * Merges the time range represented by two sequential partitions into one new partition.
     * The resulting partition has the value of the first partition start time and the value of 
     * the second partition end time.
     * @param alterCon A connection used by this method for all alter table statements.
	 * @param writeCon required to remove old rows over PS_PWPR_PARTITION_RANGE
     * @param firstPartition The first of the two partitions to be merged.
     * @param nextPartition The second of the two partitions to be merged.
     * @returns The new partition.
     * @throws PssInternalException
     */	
	@Override
	protected Partition mergeTwoPartitions(Connection alterCon, Connection writeCon, Partition firstPartition, Partition nextPartition) throws PssInternalException
	{
	    PreparedStatement[] pstmtVec = null;
	    Statement alterStmt = null;
	    PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
	    
	    
	    // Verify that the boundaries of the partitions are equal
	    if (!firstPartition.getEndDate().equals(nextPartition.getStartDate()))
	    {
	        // Partitions must be contiguous, meaning the first's end equals the second's start;
	        // otherwise the merge is refused before anything is changed.
	        throw new PssInternalException(m_logger.getMSGTranslation("2050321", null, 
	                new Object[] {m_tableName, firstPartition.getPartitionName(), nextPartition.getPartitionName()}), null);    
	    }
	    
	    //determine partition name
	    String newPartitionName = getPartitionName(firstPartition.getStartDate(), nextPartition.getEndDate());
	    
	    // The merged partition spans from the first start to the second end, with instance 0 and
	    // the second partition's summary level.
	    Partition newPartition = new Partition(newPartitionName, m_tableName, firstPartition.getStartDate(), nextPartition.getEndDate(), 0, nextPartition.getSummaryLevel(), null);
	    
	    // Both partitions are locked through the lock manager's sync objects for the whole merge,
	    // always the first one and then the second.
	    String lockVal = getLockVal(m_tableName, firstPartition.getPartitionName());
	    // put lock, till we merge the partitions
	    synchronized(m_partitionLockManager.syncObject(lockVal, true))
	    {
		    lockVal = getLockVal(m_tableName, nextPartition.getPartitionName());
		    synchronized(m_partitionLockManager.syncObject(lockVal, true))
		    {
				//creates 3 prepared statements.
				try
		    	{
					// Runs the insert, update and delete in array order on writeCon without
					// committing; getMergePartitionStatements explains why that order matters.
					pstmtVec = getMergePartitionStatements(writeCon, firstPartition, nextPartition, newPartitionName);
			        for (int i= 0; i< pstmtVec.length; i++)
			        	pstmtVec[i].execute();
		    	}
		    	catch (SQLException sqle)
		    	{
		    		// Executing the merge statements failed
			        throw new PssInternalException(m_logger.getMSGTranslation("2050326", null, new Object[] {firstPartition.getPartitionName(), nextPartition.getPartitionName(), m_tableName}), 
			                                       sqle);     
		    	}
			        
			    // all statements were executed successfully, now merge the partitions themselves
		    	String alterText = getMergePartitionsAlterText(firstPartition, nextPartition, newPartitionName);
		    	try
		    	{
				    alterStmt = alterCon.createStatement();
				    // Resets the subpartition template from the instances now recorded for the
				    // second partition before the merge ALTER. writeCon is passed as the read
				    // connection so the uncommitted rows inserted above are visible.
				    changePartitionTemplate(nextPartition, writeCon, alterCon,  m_tableName);
				    // Exclusive locks on both partition names, plus a shared lock on the table
				    // name, are held while the merge ALTER runs.
				    partitionLockManagerHolder.addOnePartitionNameForExclusive(firstPartition.getPartitionName(), m_tableName);
				    partitionLockManagerHolder.addOnePartitionNameForExclusive(nextPartition.getPartitionName(), m_tableName);
				    partitionLockManagerHolder.aquireExclusive();
				    
				    partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
				    partitionLockManagerHolder.aquireShare();
				    alterStmt.execute(alterText);
				    for (int i= 0; i< pstmtVec.length; i++)
			        	pstmtVec[i].close();
			        if (!isOracleVersionHigherThan9())
			        {
					    //Rebuild indexes for the new partition on Oracle versions up to 9
					    rebuildIndexes(alterCon, newPartitionName, writeCon, nextPartition.getEndDate());
			        }
				    // Bookkeeping changes are committed only after the ALTER and any index rebuild
				    // have succeeded.
				    writeCon.commit();
		    	    alterStmt.close();
		    	}
		    	catch (SQLException sqe)
		    	{
			    	try
			    	{
			    		// Any failure after the bookkeeping statements ran rolls them back,
			    		// leaving the range table as it was before the merge.
			    		writeCon.rollback();
		    		}
		    		catch (SQLException exp)
		    		{
		    		    m_logger.log(Level.CONFIG, "Unable to rollback", exp);
		    		}
		    	    m_logger.log(Level.CONFIG, "2050323", null, new Object [] {alterText}, sqe);
		            throw new PssInternalException(m_logger.getMSGTranslation("2050326", null, new Object[] {firstPartition.getPartitionName(), nextPartition.getPartitionName(), m_tableName}), 
		                                            sqe);     
		    	}
		    	catch (PssInternalException pss)
		    	{
			    	try
			    	{
			    		writeCon.rollback();
		    		}
		    		catch (SQLException exp)
		    		{
		    		    m_logger.log(Level.CONFIG, "Unable to rollback", exp);
		    		}
		            throw pss;
		    	}
		    	finally
		    	{
		    		try
		    		{
					    for (int i= 0; i< pstmtVec.length; i++)
				        	pstmtVec[i].close();
		    		    if (alterStmt != null)
		    		        alterStmt.close();
		    		}
		            catch(SQLException exp)
		            {
		                m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
		            } 
		    	    // Locks are released on every path, before the synchronized blocks are left.
		    	    partitionLockManagerHolder.releaseShareAndExclusive();
		    	}
		    }
	    }

	    // return new merged partition
	    return newPartition;

	}
	
	/**
	 * Prepares, but does not run, three bookkeeping statements that must run in array order. The
	 * insert copies rows of instances found only in the first partition so they appear under the
	 * second partition's end timestamp. The update then moves all rows with that end timestamp to
	 * the first partition's start and the new names. The delete removes the first partition's
	 * rows, which the insert has already read.
	 */
	@Override
	protected PreparedStatement[] getMergePartitionStatements(Connection writeCon, Partition firstPartition, Partition secondPartition, String newPartitionName) throws PssInternalException
	{
		PreparedStatement pstmtInsert = null;
	    PreparedStatement pstmtUpdate = null;
	    PreparedStatement pstmtDelete = null;
	    
	    int i=0;
	                                                
        // insert/ handle all relevant subpartition rows
        String insertSubpartitions = "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_PWII_ID, PWPR_TABLE_NAME, PWPR_END_TIMESTAMP, " +
                                     "PWPR_START_TIMESTAMP, PWPR_PARTITION_NAME, PWPR_SUBPARTITION_NAME, PWPR_SUMMARY_LEVEL) " +
                                     "SELECT PWPR_PWII_ID, PWPR_TABLE_NAME, " + 
                                     OracleDateUtil.getOracleToDate(secondPartition.getEndDate())  + ", " +
                                     "PWPR_START_TIMESTAMP, '" + newPartitionName + "', '" + 
                                     newPartitionName + "' || '_S'|| PWPR_PWII_ID, " +
                                     "PWPR_SUMMARY_LEVEL " +
                                     "FROM PS_PWPR_PARTITION_RANGE T1 " + "WHERE " + "PWPR_TABLE_NAME = '" + m_tableName + "' AND " + 
                                     "PWPR_END_TIMESTAMP = " + OracleDateUtil.getOracleToDate(firstPartition.getEndDate()) +
                                     " AND NOT EXISTS " + "(SELECT DISTINCT 1 FROM PS_PWPR_PARTITION_RANGE T2 WHERE " +
                                     "T1.PWPR_TABLE_NAME = T2.PWPR_TABLE_NAME AND " + "T1.PWPR_PWII_ID = T2.PWPR_PWII_ID AND " + 
                                     "T2.PWPR_END_TIMESTAMP = " + OracleDateUtil.getOracleToDate(secondPartition.getEndDate()) + ")";
	    // Example: the first partition has instances 1 and 2 and the second has 2 and 3. The
	    // insert adds a row for instance 1 at the second end timestamp, the update renames the
	    // rows for 1, 2 and 3 to NEW_S1, NEW_S2 and NEW_S3, and the delete drops the first
	    // partition's rows.
	    try
        {
            pstmtInsert = writeCon.prepareStatement(insertSubpartitions);
        }
        catch (SQLException sqe)
        {
            m_logger.log(Level.CONFIG, "2050323", null, 
                            new Object[] {insertSubpartitions}, sqe);
            throw new PssInternalException(m_logger.getMSGTranslation(
                   "2050333", null, new Object[0]), sqe);
        }
			
		// update remaining subpartitions
        try
        {
            // Bind order follows UPDATE_START_DATE: new start, partition name, subpartition name
            // prefix, table name, second partition's end timestamp.
            pstmtUpdate = writeCon.prepareStatement(UPDATE_START_DATE);
        	i=0;
            DBUtilities.setPwNotNullableTimestamp(pstmtUpdate, ++i, firstPartition.getStartDate());
            pstmtUpdate.setString(++i, newPartitionName);
		    pstmtUpdate.setString(++i, newPartitionName);
		    pstmtUpdate.setString(++i, m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmtUpdate, ++i, secondPartition.getEndDate());
        }
        catch (SQLException sqe)
        {
        	try
        	{
	            if (pstmtInsert != null)
	                pstmtInsert.close();
	                
	            if (pstmtUpdate != null)
	                pstmtUpdate.close();
        	}
        	catch (SQLException exp)
        	{
        		m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
        	}
            m_logger.log(Level.CONFIG, "2050323", null, 
                            new Object[] {UPDATE_START_DATE}, sqe);
            throw new PssInternalException(m_logger.getMSGTranslation(
                   "2050333", null, new Object[0]), sqe);
        }
        
        
        // delete all the rows of the deleted partition
        String deleteTableRows = "DELETE FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND " +
                                 "PWPR_END_TIMESTAMP = ? AND " + 
                                 "(PWPR_PWII_ID = ? OR ? = 0)"; 
        
        // The escape flag on writeCon, which must be a ConnectionTimestamp, is on only while the
        // statement with the pss cast escape is prepared, and it is switched off again on both
        // success and failure.
        try
        {
		    ((ConnectionTimestamp)writeCon).setActivatePres(true);
		    pstmtDelete = writeCon.prepareStatement(deleteTableRows);
		    i=0;
		    pstmtDelete.setString(++i, m_tableName);
		    DBUtilities.setPwNotNullableTimestamp(pstmtDelete, ++i, firstPartition.getEndDate());
		    // Both instance parameters are bound to 0, making the condition (PWPR_PWII_ID = 0 OR 0
		    // = 0) true, so every row of the first partition for this table is deleted whatever
		    // its instance.
		    pstmtDelete.setInt(++i, 0);
		    pstmtDelete.setInt(++i, 0);
		    ((ConnectionTimestamp)writeCon).setActivatePres(false);
        }
        catch (SQLException sqe)
        {
        	((ConnectionTimestamp)writeCon).setActivatePres(false);
        	try
        	{
	            if (pstmtInsert != null)
	                pstmtInsert.close();
	            
	            pstmtUpdate.close();
	            
	            if (pstmtDelete != null)
	                pstmtDelete.close();
        	}
        	catch (SQLException exp)
        	{
        		m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
        	}
            m_logger.log(Level.CONFIG, "2050323", null, 
                            new Object[] {deleteTableRows}, sqe);
            throw new PssInternalException(m_logger.getMSGTranslation(
                   "2050333", null, new Object[0]), sqe);
        }
		
		//return preparedStatements
		PreparedStatement[] pstmtVec = {pstmtInsert, pstmtUpdate, pstmtDelete};
	    return pstmtVec;
	}

	/**
     * Modify a template of a partition on a two level table.
     * @param partition The partition, whose template is to be changed.
     */
	protected void changePartitionTemplate(Partition partition, Connection readCon, Connection alterCon, String tableName) throws PssInternalException
	{
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    
	    // get subpartitons of table.
	    try
	    {
	        // Reads the instance ids recorded for the partition's end timestamp; the merge calls
	        // this after its bookkeeping statements, so the ids cover both merged partitions.
	        pstmt = readCon.prepareStatement(SELECT_INSTANCES);
	        int i=0;
	        pstmt.setString(++i, m_tableName);
        	DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, partition.getEndDate());
	        rs = pstmt.executeQuery();
	    }
	    catch (SQLException sqle)
	    {
	        throw new PssInternalException(m_logger.getMSGTranslation("2050323", null, 
	                new Object[] {SELECT_INSTANCES}), sqle);
	    }
	    
	    Statement alterStmt  = null;
		// Builds SET SUBPARTITION TEMPLATE with one list subpartition per instance. For example,
		// instances 1 and 3 give (SUBPARTITION S1 VALUES(1), SUBPARTITION S3 VALUES(3)). Entries
		// follow query order, since SELECT_INSTANCES has no ORDER BY. With no rows, the
		// parentheses are empty.
		StringBuffer alterText = new StringBuffer("ALTER TABLE " + m_tableName + " SET SUBPARTITION TEMPLATE (");
		boolean isFirst = true; 
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
	    // build String and execute sql statement
	    try        
        {
	    	// iterate over subpartitions
			while (rs.next())
			{
			    // Puts a comma before every entry except the first.
			    if (!isFirst)
			        alterText.append(", ");
			    else
			    	isFirst = false;
				alterText.append("SUBPARTITION S" + rs.getString(1) + " VALUES(" + rs.getInt(1) + ")");
			}
			
			alterText.append(")");
			
			rs.close();
			pstmt.close();
			
	
		    alterStmt = alterCon.createStatement();
	        // An exclusive lock keyed on the table name guards the template change and is released
	        // in the finally block.
	        partitionLockManagerHolder.addOnePartitionNameForExclusive(tableName, tableName);
		    partitionLockManagerHolder.aquireExclusive();
			alterStmt.execute(alterText.toString());
		    alterStmt.close();
        }
        catch (SQLException sqle)
        {
            throw new PssInternalException(m_logger.getMSGTranslation("2050323", null, 
                new Object[] {alterText}), sqle);
        }
        finally
        {
            try
            {
                pstmt.close();
                if (rs != null)
                    rs.close();
                if (alterStmt != null)
                    alterStmt.close();
            }
            
            catch(SQLException exp)
            {
                m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
            } 
            partitionLockManagerHolder.releaseExclusive();
        }
	    
		
	}
	/**
	 * Decides what to drop for this instance. If any other instance still has a row for the same
	 * end timestamp, only this instance's subpartition is dropped; otherwise the whole partition
	 * goes. Example: P4 with rows for instances 1 and 2, purging instance 1, gives DROP
	 * SUBPARTITION P4_S1, and with only instance 1 recorded it gives DROP PARTITION P4.
	 */
	@Override
	protected String getPurgePartitionAlterText(Connection readCon, Partition partition) throws PssInternalException
	{

		
		Statement stmt = null;
		ResultSet rs = null;
		
		String sqlText = "SELECT DISTINCT 1 FROM PS_PWPR_PARTITION_RANGE WHERE " + 
        				   "PWPR_TABLE_NAME = '" + m_tableName + "' AND "+
        				   "PWPR_END_TIMESTAMP = " + OracleDateUtil.getOracleToDate(partition.getEndDate()) + 
        				   " AND PWPR_PWII_ID <> " + partition.getInstance();
		
		try
		{
			stmt = readCon.createStatement();
			rs = stmt.executeQuery(sqlText);
			if (rs.next())
			{
			    rs.close();
			    stmt.close();
			    return "ALTER TABLE " + m_tableName + " DROP SUBPARTITION " + partition.getPartitionName() + "_S" + partition.getInstance();
			}
			else
			{
			    rs.close();
			    stmt.close();
			    return "ALTER TABLE " + m_tableName + " DROP PARTITION " + partition.getPartitionName();
			}
		}
        catch (SQLException sqle)
        {
            // Clean up unclosed statements
            try
            {
                if (stmt != null)
                    stmt.close();
                if (rs != null)
                    rs.close();
            }
            catch (SQLException exp)
            {
                m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
            }

            throw new PssInternalException(m_logger.getMSGTranslation("2050323", null, new Object[] {sqlText}), sqle);
        }

	}
	
	@Override
	protected String getExchangePartitionAlterText(Partition currentPartition, String tempTableName)
	{
		String subpartitionName = currentPartition.getPartitionName() + "_S" + currentPartition.getInstance();
		
		// Only this instance's subpartition is swapped with the temporary table, together with its
		// indexes; other instances' subpartitions in the same partition are untouched.
		return "ALTER TABLE " + m_tableName + " EXCHANGE SUBPARTITION " + subpartitionName + " WITH TABLE " + tempTableName
								+ " INCLUDING INDEXES";
	}
	
	/**
	 * Rebuilds unusable local indexes of every subpartition recorded for the partition ending at
	 * partitionEndDate, one ALTER per subpartition. Query failures are logged at SEVERE and not
	 * thrown. The result of each rebuild is not checked, so one failed rebuild does not stop the
	 * rest.
	 */
	@Override
	protected void rebuildIndexes(Connection alterCon, String partitionName, Connection readCon, Timestamp partitionEndDate)
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sqlToRun = null;
		String subPartitionName;
		try
		{
			
			// Get a list of subpartitions for the given partition name
			// For these subPartitions partition rebuild the indexes
			sqlToRun = "SELECT PWPR_SUBPARTITION_NAME FROM PS_PWPR_PARTITION_RANGE " +
								"WHERE PWPR_TABLE_NAME= ? AND " +
								"PWPR_END_TIMESTAMP = ? ";
			pstmt = readCon.prepareStatement(sqlToRun);
			pstmt.setString(1, m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 2, partitionEndDate);
			
			rset =pstmt.executeQuery();
			
			
			while (rset.next())
			{
				subPartitionName = rset.getString(1);
				rebuildIndexes(alterCon, partitionName, subPartitionName);
			}
			pstmt.close();
			rset.close();
		}
		catch (SQLException sqle)
		{
			m_logger.log(Level.SEVERE, "2050323", null, new Object[] {sqlToRun}, sqle);
		}
		finally
		{
			try
			{
				if (pstmt != null)
					pstmt.close();
				
				if (rset != null)
					rset.close();
			}
			catch (SQLException exp)
			{
			}
		}
	}
	
	/**
	 * Rebuilds unusable local indexes of one subpartition under a shared table-name lock, using
	 * only subPartitionName in the SQL. A failed attempt is retried once. True means either
	 * attempt succeeded; false means both failed or the statement could not be created, with the
	 * error logged at SEVERE.
	 */
	@Override
	public boolean rebuildIndexes(Connection alterCon, String partitionName, String subPartitionName)
	{
		// rebuild local indexes for the given Partition and SubPartition
		Statement rebuild = null;
		String sqlToRun = null;
		boolean success = false;
		
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		
		try
		{
			rebuild = alterCon.createStatement();
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
			partitionLockManagerHolder.aquireShare();
			// rebuild unusable local indexes for the given Table,Partition and SubPartition
			sqlToRun = "ALTER TABLE " + m_tableName + " MODIFY SUBPARTITION " + subPartitionName + " REBUILD UNUSABLE LOCAL INDEXES";
			
			try
            {
                rebuild.execute(sqlToRun);
                success = true;
            }
            catch (SQLException sqle)
            {
                // first attempt failed, retry the rebuild once
                try
                {
                    rebuild.execute(sqlToRun);
                }
                catch (SQLException sqle2)
                {
                    m_logger.log(Level.SEVERE, "2050323", null, new Object[] {sqlToRun}, sqle2);
                    return false;
                }
                rebuild.close();
                return true;
            }
			
		}
		catch (SQLException sqle)
		{
			m_logger.log(Level.SEVERE, "2050323", null, new Object[] {sqlToRun}, sqle);
			return false;
		}
		finally
		{
			// Releases the shared lock on every return path, including the early returns from the
			// retry branch.
			partitionLockManagerHolder.releaseShare();
			try
			{
				if (rebuild != null)
					rebuild.close();
			}
			catch (SQLException exp)
			{
			}
		}
		return success;

	}
	
	/**
	 * Index defragmentation is not performed for two level tables.
	 * @param alterCon connection for executing the statement
	 * @param partitionName the name of the partition
	 * @param subPartitionName the name of the subPartition
	 * @return always true
	 */
	@Override
	public boolean defragIndexes(Connection alterCon, String partitionName,String subPartitionName)
	{
	    return true;	    
	     
	}

}
