/*
 * Manages single-level range partitions of one Oracle table, keeping the table's partitions and
 * its rows in PS_PWPR_PARTITION_RANGE in step; rows written here always carry PWPR_PWII_ID 0 and a
 * NULL subpartition name. createSyncPartition finds or builds the partition that must hold a row's
 * timestamp, then adds or splits it through parent methods, retrying and re-reading the partitions
 * when another writer changes them first. mergeTwoPartitions prepares and runs the range-table
 * DELETE and UPDATE on a write connection with autocommit off, runs the ALTER on a second
 * connection under partition locks, and commits only after the ALTER succeeds. The other methods
 * build ALTER TABLE text or range-table statements for callers to run, and rebuild unusable local
 * indexes with one retry.
 */
package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pw.OracleDateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Apply partitioning scheme to Oracle.
 * 
 */
public class PartitionOracleOneLevel extends PartitionOracle
{

    /** 
     * Constructor
     * 
     * @param table		Table object representing this
     * @param cm		Connection Manager object
     */
    protected PartitionOracleOneLevel(Table table, ConnectionManager cm)
    {
        m_cm = cm;
        m_tableName = table.getName();
        // The cast requires the table to be a StatisticsTable; any other Table type fails here
        // with ClassCastException.
        m_technology = ((StatisticsTable)table).getTechnology();
    }

    /**
     * Create a partition synchronously
     * @param newPartition            = the new partition template
     * @param readConnection                = a read allowed connection
     * @param rowDate                = timestamp of the row we
     *                                       need to insert
     * @param summaryLevel            = summary level for this row
     *
     * @throws                        PssInternalException for failures.
     */
    protected void createSyncPartition (Partition newPartition , Connection readConnection , Timestamp rowDate , int summaryLevel )
    throws PssInternalException
    {
        // Starts true so the loop runs at least once; it is set again only when a recomputed
        // partition name differs from the name of the previous pass.
        boolean needNewSync = true;

        // Both connections are taken lazily inside the loop, reused across retries and resyncs,
        // and released in the finally block.
        Connection alterCon = null;
        Connection writeCon = null;

        try
        {
     
            // Prepares the caller's template only so its name can serve as the first sync name;
            // from the first pass on, newPartition is replaced by freshly read or built objects.
            newPartition.setNextPartition(getNextPartitionByDate(readConnection, rowDate , 0 ));
            
            setPartitionName ( newPartition ) ;             
        
	        while (needNewSync)
	        {						
				String syncPartitionName = newPartition.getPartitionName () ;
				needNewSync = false;

	            // Did the partition change?
	            newPartition = getPartitionByDate(readConnection, rowDate , 0 );
    	        
	            if (newPartition == null)
	            {
	                newPartition = new Partition();
                    // Boundaries are derived from rowDate and summaryLevel; the successor found
                    // next decides later between a split and an add.
                    setPartitionBoundaries(newPartition, rowDate , summaryLevel , 0 , readConnection);
     		        newPartition.setNextPartition(getNextPartitionByDate(readConnection, rowDate , 0 ));			

					setPartitionName ( newPartition ) ;             
	            
					// Make sure that we have not changed the partition name
					if (!newPartition.getPartitionName ().equals(syncPartitionName))
					{
						// A different name means the boundaries moved since the last pass, so the
						// outer loop restarts with this name as the new sync name.
						needNewSync = true;
					}
				
					if ( !needNewSync )
					{
						newPartition.setSummaryLevel(summaryLevel);
							
						boolean actionDone = false;
						if (alterCon == null)
						{
			            	alterCon = m_cm.getConnection(connectionPoolName) ;
						}

						if (writeCon == null)
						{
			            	// With autocommit off, range-table writes made through this connection
			            	// can be committed or rolled back as one unit.
			            	writeCon = m_cm.getConnection(connectionPoolName) ;
			            	// We'll need transaction validation
			            	setAutoCommitOff(writeCon);
						}
				
						// At most 10 attempts; the loop also stops on success or when a recomputed
						// name forces a resync. A split is used when a later partition exists, an
						// add when rowDate lies past the last partition.
						for (int i= 0; !actionDone && i < 10 && ! needNewSync; i++)
						{
							Partition nextPartition = newPartition.getNextPartition();
							if (nextPartition != null)
							{
								actionDone = splitPartition(alterCon , writeCon , newPartition, nextPartition );
							}
							else
							{
								actionDone = addPartition ( alterCon , writeCon , newPartition);
							}
							if ( !actionDone )
							{
								if (i < 10)
								{
									// A failed attempt may mean another writer created the
									// partition meanwhile; if one now covers rowDate the job
									// counts as done, otherwise the template is rebuilt from
									// current data before the next attempt.
									if ( getPartitionByDate(
										readConnection, rowDate , 0 ) == null )
									{
										newPartition.setNextPartition(null);
                    					setPartitionBoundaries(newPartition, rowDate , summaryLevel, 0 , readConnection);
 										newPartition.setNextPartition(
											getNextPartitionByDate(readConnection, rowDate , 0 ));
										// The name is cleared and recomputed along with the
										// boundaries; if it no longer matches the sync name, the
										// for loop exits and the while loop resyncs.
										newPartition.setPartitionName (null);
										setPartitionName ( newPartition ) ;
										newPartition.setSummaryLevel(summaryLevel);
									
										if (!newPartition.getPartitionName ().equals(syncPartitionName))
										{
											needNewSync = true;
										}
									}
									else
									{
										actionDone = true;
									}
								}
							}
						}
				
						if ( !actionDone && !needNewSync)
						{
							// Reached only after 10 failed attempts with no partition covering
							// rowDate and no name change; the message receives the attempt count
							// and the table name.
							throw new PssInternalException(
								m_logger.getMSGTranslation(
								"2050314", null , new Object[]{"10" , m_tableName}));
						}
					}
				}
	        } // while
        }
        finally
        {
            // Connections are returned on every exit path, including exceptions thrown by the
            // split or add.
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
     * Add Partition in Partition Ranges
     * @param con                    = the connection
     * @param partition                = The partition
     *
     * @returns                        the PreparedStatement to run
     *
     * @throws                        PssInternalException for errors.
     */
    protected PreparedStatement getAddPartitionStatement(
        java.sql.Connection con ,
        Partition partition 
        )
            throws PssInternalException
    {
        PreparedStatement pstmt = null;
        try
        {
            // The statement is bound but not executed; the caller owns it and must execute and
            // close it.
            pstmt = con.prepareStatement("INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)");
            
            int i = 0;
            
            pstmt.setString(++i, m_tableName);
            pstmt.setString(++i, partition.getPartitionName());
            DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, partition.getStartDate());
            DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, partition.getEndDate());
            pstmt.setInt(++i, 0/*PwiiId*/);
            pstmt.setInt(++i, partition.getSummaryLevel());
            pstmt.setNull(++i , Types.VARCHAR);
            return pstmt;
        }
        catch (SQLException sqle)
        {
            // The half-built statement is closed before logging; a close failure is only logged,
            // and the original SQLException is the one wrapped and thrown.
            try
            {
                if (pstmt!= null)
                {
                    pstmt.close();
                }
            }
            catch (SQLException exp)
            {
                m_logger.log(Level.CONFIG,
                    "2050099", "Unable to close the statement", null, exp);
            }
            m_logger.log(Level.CONFIG,"2050323",null,
                 new Object[] { "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)" }, sqle);
            throw new PssInternalException(
                m_logger.getMSGTranslation("2050329",
                    null,new Object[] {}) , sqle);            
        }
    }

    /**
     * returns the string used to add the partition
     * @param partition the curent partition
     * @return the alter text string
     */
    protected String getAddPartitionAlterText(Partition partition)
    {
        // Only the end date appears because an Oracle range partition is bounded by VALUES LESS
        // THAN; a partition ending at T2 holds rows below T2 that no lower partition holds.
        return "ALTER TABLE " + m_tableName + " ADD PARTITION " + partition.getPartitionName() + " VALUES LESS THAN(" + OracleDateUtil.getOracleToDate(partition.getEndDate()) + ") ";
    }

    /**
     * @param newPartition            = Partition to add
     * @param originalPartition    = basis to split
     * @param con                    = the connection
     *
     * @returns                        the PreparedStatement to run
     *
     * @throws                        PssInternalException for errors.
     */
    protected PreparedStatement[] getSplitStatement(
        Partition newPartition , 
        Partition originalPartition, 
        java.sql.Connection con) 
            throws PssInternalException
    {
        PreparedStatement pstmtInsert = null;
        try
        {
            // Only a row for the new partition is inserted; the original partition's row is not
            // touched here. The returned one-element array is owned by the caller, who must close
            // it.
            pstmtInsert = con.prepareStatement("INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)");
            int i = 0;
            pstmtInsert.setString(++i, m_tableName);
            pstmtInsert.setString(++i, newPartition.getPartitionName());
            pstmtInsert.setTimestamp(++i,  newPartition.getStartDate());
            pstmtInsert.setTimestamp(++i,  newPartition.getEndDate());
            pstmtInsert.setInt(++i, 0/*PwiiId*/);
            pstmtInsert.setInt(++i, newPartition.getSummaryLevel());
            pstmtInsert.setNull(++i , Types.VARCHAR);
            return new PreparedStatement[] {pstmtInsert};
        }
        catch (SQLException sqle)
        {
            // On failure the statement is closed, the SQL is logged, and the error is wrapped with
            // its own message key.
            try
            {
                if (pstmtInsert != null)
                {
                    pstmtInsert.close();
                }
            }
            catch (SQLException exp)
            {
                m_logger.log(Level.CONFIG,
                    "2050099", "Unable to close the statement", null, exp);
            }
            m_logger.log(Level.CONFIG,"2050323",null,
                 new Object[] { "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)" }, sqle);
            throw new PssInternalException(
                m_logger.getMSGTranslation("2050332",
                    null,new Object[] {}) , sqle);            
        }
    }

    /**
     * returns the retention text for the given summary level
     * @param summaryLevel the summary level of the orignal partition
     * @return the retention text string
     */
    protected String getRetentionText(int summaryLevel) 
    {
        // Uses the parent's one-level retention text for this summary level.
        return getRetentionOneLevel( summaryLevel);
    }

    /**
     * Merge two subsequent Partition Ranges
     * @param alterCon                = A connection that will be used for executing the alter statement
     * @param writeCon                = a write allowed connection
     * @param firstPartition          = the partition to merge
     * @param nextPartition           = the successor of the partition to merge
     *
     * @returns                       the newly merged partition
     *
     * @throws                        PssInternalException for DB failures.
     */
    protected Partition mergeTwoPartitions(
            Connection  alterCon ,
            Connection  writeCon ,
            Partition    firstPartition , 
            Partition    nextPartition)
                                    throws PssInternalException 
    {       
        // Merging requires contiguous ranges: [T0,T1) with [T1,T2) passes, while [T0,T1) with
        // [T2,T3) throws before any lock or database work.
        if (!firstPartition.getEndDate().equals(nextPartition.getStartDate()))
        {
            throw new PssInternalException( 
                        m_logger.getMSGTranslation("2050321", null , new Object[]{
                                    m_tableName , 
                                    firstPartition.getPartitionName() , 
                                    nextPartition.getPartitionName()}) , null);
        }
        

		PreparedStatement[] pstmtVec = null;
		Statement alterStmt = null;
		
        // The merged partition spans the first's start to the next's end and takes the next's
        // summary level; its name is derived from those two dates.
        String newPartitionName =
            getPartitionName(firstPartition.getStartDate() , nextPartition.getEndDate());
        Partition newPartition =
            new Partition(newPartitionName  , m_tableName , firstPartition.getStartDate() , 
                        nextPartition.getEndDate() ,
                        0 , 
                        nextPartition.getSummaryLevel() , 
                        null);
        
        // Both monitors are held for the whole merge, the first partition's before the next's;
        // lockVal is reused for the second key.
        String lockVal = getLockVal(m_tableName , firstPartition.getPartitionName());
        synchronized(m_partitionLockManager.syncObject(lockVal , true))
        {
            lockVal = getLockVal(m_tableName , nextPartition.getPartitionName());
            synchronized(m_partitionLockManager.syncObject(lockVal , true))
            {
                // Holds the exclusive and share locks requested below; the finally block releases
                // them even when the ALTER fails.
                PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
                // now that we have the lock we can do the work.
                try
                {
                    // The range-table changes run first on writeCon but stay uncommitted, so a
                    // later ALTER failure can still roll them back.
                    pstmtVec =  
                        getMergePartitionStatements(
                            writeCon , firstPartition , nextPartition , newPartitionName);
                        
                    for (int i = 0 ; i < pstmtVec.length ; i ++)
                    {
                        pstmtVec[i].execute();
                    }
                }
                catch (SQLException sqle)
                {
                    // A failure here rolls back and throws before any ALTER runs, so the table's
                    // partitions are left as they were.
                    try
                    {
                        writeCon.rollback();
                    }
                    catch (SQLException exp)
                    {
                        m_logger.log(Level.CONFIG,
                            "Unable to rollback", exp);
                    }
                    throw new PssInternalException(
                        m_logger.getMSGTranslation("2050326",
                            null,new Object[] {
                                firstPartition.getPartitionName() , 
                                nextPartition.getPartitionName() , 
                                m_tableName}) , sqle);            
                }

                String alterText = null;
                try
                {              
                    // Running the ALTER on alterCon rather than writeCon keeps Oracle's implicit
                    // commit of DDL away from the pending range-table transaction.
                    alterText = getMergePartitionsAlterText(firstPartition , nextPartition , newPartitionName);
                    alterStmt = alterCon.createStatement();
                
                    // Exclusive locks on both source partitions are acquired before a share lock
                    // keyed by the table name.
                    partitionLockManagerHolder.addOnePartitionNameForExclusive(
                        firstPartition.getPartitionName(), m_tableName);
                    partitionLockManagerHolder.addOnePartitionNameForExclusive(
                        nextPartition.getPartitionName(), m_tableName);
            
                    partitionLockManagerHolder.aquireExclusive();
            
                    partitionLockManagerHolder.addOnePartitionNameForShare(
                        m_tableName, m_tableName);
        
                    partitionLockManagerHolder.aquireShare();
                    
                    alterStmt.execute(alterText);
                    
                    for (int i = 0 ; i < pstmtVec.length ; i ++)
                    {
                        pstmtVec[i].close();
                    }

                    // On Oracle 9 and older, local indexes of the merged partition are rebuilt
                    // first; rebuildIndexes logs rather than throws on failure, so the commit
                    // proceeds either way.
                    if (!isOracleVersionHigherThan9())
                    {
                        rebuildIndexes( alterCon , newPartitionName, null);
                    }
                    
                    //Commit the transaction
                    writeCon.commit();
                    alterStmt.close();
                }
                catch (SQLException sqe)
                {
                    try
                    {
                        // The range-table rows are rolled back on any ALTER, rebuild or commit
                        // failure.
                        writeCon.rollback();
                    }
                    catch (SQLException exp)
                    {
                        m_logger.log(Level.CONFIG,
                            "Unable to rollback", exp);
                    }
                        
                    m_logger.log(Level.CONFIG,"2050323",null,
                                 new Object[] { alterText }, sqe);

                    // Error code 14274 is only logged, so the method then returns newPartition
                    // normally even though the range-table changes were rolled back; any other
                    // code is wrapped and thrown.
                    switch(sqe.getErrorCode())
                    {
                           
                        case 14274 :
                            m_logger.log(Level.CONFIG,
                                "Failed to merge partitions with error 14274");
                            break;
                        default:
                            throw new PssInternalException(
                            m_logger.getMSGTranslation("2050326",
                                    null,new Object[] {
                                        firstPartition.getPartitionName() , 
                                        nextPartition.getPartitionName() , 
                                        m_tableName}) , sqe);           
                    }
                }
                finally 
                {
                    try
                    {
                        // pstmtVec is non-null here because the first block either assigned it or
                        // threw; closing statements already closed on the success path is a no-op
                        // in JDBC.
                        for (int i = 0 ; i < pstmtVec. length ; i ++)
                        {
                            pstmtVec[i].close();
                        }
                        
                        if (alterStmt != null)
                        {
                            alterStmt.close();
                        }
                    }
                    catch (SQLException exp)
                    {
                        m_logger.log(Level.CONFIG,
                            "2050099", "Unable to close the statement", null, exp);
                    }
          
                    // Runs on every exit from the ALTER block, so the database locks never outlive
                    // the method.
                    partitionLockManagerHolder.releaseShareAndExclusive();
                }
            }
        }

        // Describes the merged range as built before any database work; it is not re-read from the
        // database.
        return newPartition;
    }
        
    /**
     * Merge two subsequent Partition Ranges : ReBuild the PartitionRangeTable
     * @param writeCon                = a write allowed connection
     * @param firstPartition          = the partition to merge
     * @param secondPartition         = the successor of the partition to merge
     * @param newPartitionName        = the new partition name
     *
     * @returns                       the prepared statements
     *
     * @throws                        PssInternalException for DB failures.
     */
    protected PreparedStatement[] getMergePartitionStatements(
                Connection  writeCon ,
                Partition    firstPartition , 
                Partition    secondPartition , 
                String        newPartitionName)
                throws PssInternalException 
    {    
        PreparedStatement pstmtDelete = null ;
        int i = 0;
        PreparedStatement pstmtUpdate ;
       
        try 
        {
            ((ConnectionTimestamp)writeCon).setActivatePres(true) ;
            // Deletes the first partition's row, matched by table name and end timestamp. Binding
            // 0 to both PWII parameters makes (PWPR_PWII_ID = 0 OR 0 = 0) true for every row, so
            // that clause never narrows the match.
            pstmtDelete = writeCon.prepareStatement("DELETE FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)");
            pstmtDelete.setString(++i , m_tableName);
            DBUtilities.setPwNotNullableTimestamp(pstmtDelete, ++i, firstPartition.getEndDate());
            pstmtDelete.setInt(++i, 0);
            pstmtDelete.setInt(++i, 0);
            
            // Reset so the update's parameters are bound from index 1.
            i = 0;      
            
            pstmtUpdate = null;
        }
        catch (SQLException sqe)
        {
            try 
            { 
                if (pstmtDelete != null) 
                    pstmtDelete.close(); 
            }
            catch (SQLException exp)
            {
                m_logger.log(Level.CONFIG,
                    "2050099", "Unable to close the statement", null, exp);
            }
            
            m_logger.log(Level.CONFIG,"2050323",null,
                             new Object[] { "DELETE FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)" }, sqe);        
            throw new PssInternalException(
                    m_logger.getMSGTranslation("2050333",
                        null,new Object[] {}) , sqe);
        }

        try
        {
            // Renames the second partition's row and widens it down to the first's start, matching
            // on the second's end: for rows [T0,T1) and [T1,T2), the T1 row is deleted and the T2
            // row becomes [T0,T2).
            pstmtUpdate = writeCon.prepareStatement("UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_PARTITION_NAME = ?, PWPR_START_TIMESTAMP = ?, PWPR_SUMMARY_LEVEL = ? WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)");
            pstmtUpdate.setString(++i , newPartitionName);
            DBUtilities.setPwNotNullableTimestamp(pstmtUpdate, ++i, firstPartition.getStartDate());
            pstmtUpdate.setInt(++i , secondPartition.getSummaryLevel());
            pstmtUpdate.setString(++i , m_tableName);
            DBUtilities.setPwNotNullableTimestamp(pstmtUpdate, ++i, secondPartition.getEndDate());
            pstmtUpdate.setInt(++i, 0);
            pstmtUpdate.setInt(++i, 0);
            
            ((ConnectionTimestamp)writeCon).setActivatePres(false);
        }
        catch (SQLException sqe)
        {
            ((ConnectionTimestamp)writeCon).setActivatePres(false);
             
            try 
            { 
                // pstmtDelete is non-null here, since the first block would have thrown otherwise.
                pstmtDelete.close(); 
                if (pstmtUpdate != null)
                    pstmtUpdate.close();
            }
            catch (SQLException exp)
            {
                m_logger.log(Level.CONFIG,
                    "2050099", "Unable to close the statement", null, exp);
            }
            
            m_logger.log(Level.CONFIG,"2050323",null,
                      new Object[] { "UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_PARTITION_NAME = ?, PWPR_START_TIMESTAMP = ?, PWPR_SUMMARY_LEVEL = ? WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)" }, sqe);      
            
            throw new PssInternalException(
                    m_logger.getMSGTranslation("2050333",
                        null,new Object[] {}) , sqe);                                
        }
        
        // Nothing runs here; mergeTwoPartitions executes the array in order, delete before update,
        // and closes both.
        return new PreparedStatement[] {pstmtDelete , pstmtUpdate};
    }
        
    /**
     * Purge a Partition Ranges
     * @param con                    = a write allowed connection
     * @param partition               = the partition to purge
     *
     * @throws                        PssInternalException for DB failures.
     */
    protected String getPurgePartitionAlterText(Connection con, Partition partition)
        throws PssInternalException 
    {
        // Returns DROP PARTITION text only; the caller executes it.
        return "ALTER TABLE " + m_tableName + " DROP PARTITION " + partition.getPartitionName();
    }
    /**
     * returns the string used to exchange partition
     * @param currentPartition the current partition
     * @param tempTableName the temp table
     * @return the alter text string
     */
    protected String getExchangePartitionAlterText(Partition currentPartition, String tempTableName)
    {
        // Text only; INCLUDING INDEXES exchanges the local index partitions together with the
        // data.
        return "ALTER TABLE " + m_tableName + " EXCHANGE PARTITION " + currentPartition.getPartitionName() + " WITH TABLE " +
        tempTableName + " INCLUDING INDEXES";
    }
    /**
     * in Normal Oracle this is a no-op
     */
    public boolean defragIndexes( Connection  alterCon ,
                                     String   partitionName ,
                                     String   subPartitionName )
    {
        // Reports success without running any statement, so callers see defragmentation as done.
        return true;
    }

    /**
     * This function should check if the specified partition has any index unsuable. If it does
     * it shuld rebuild those indexes
     */
    public boolean rebuildIndexes( Connection  alterCon ,
                                      String    partitionName ,
                                      String    subPartitionName )        
    {
        Statement rebuild = null;
        String sqlToRun =  null;
        
        // Rebuilds only the local index partitions of this partition that are marked unusable.
        sqlToRun =
            "ALTER TABLE " + m_tableName +
             " MODIFY PARTITION " + partitionName +
             " REBUILD UNUSABLE LOCAL INDEXES"; 

        try
        {
            rebuild = alterCon.createStatement();
                                    
            // if the first attempt fails, try once more
            try
            {
                // A first failure is ignored and the same statement is retried once; only a second
                // failure reaches the outer catch, where it is logged as SEVERE.
                rebuild.execute(sqlToRun);
            }
            catch (SQLException sqle)
            {
                rebuild.execute(sqlToRun);
            }
                                    
            return true;
        }
        catch (SQLException sqle)
        {
            m_logger.log(Level.SEVERE,"2050323",null,
                        new Object[] { sqlToRun }, sqle);   
        }
        finally
        {
            // Close errors are swallowed so they cannot replace the method's result.
            try
            {
                if (rebuild != null)
                {
                    rebuild.close();
                }
            }
            catch (SQLException sqle)
            {
            }    
        }
        
        // Reached only when both attempts failed.
        return false;
    }
    
    /**
     * Rebuild invalid indexes
     * @param alterCon                = A connection that will be used for executing the alter statement
     * @param partitionName           = the partition name
     * @param readCon                 = A read connection (unused)
     * @param partitionEndDate        = the partition end date (unused)
     */
    protected void rebuildIndexes( Connection   alterCon ,
                                   String       partitionName ,
                                   Connection   readCon ,
                                   Timestamp    partitionEndDate        )
    {
        // Delegates to the three-argument form and drops its boolean result, so a failure here
        // shows only in the log.
        rebuildIndexes( alterCon , 
                        partitionName , 
                        null );        
    }
}
