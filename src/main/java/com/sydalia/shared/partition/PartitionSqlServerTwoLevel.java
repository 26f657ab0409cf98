package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/** 
 * The SQL server specific implementation for two level partitioning.
 */
public class PartitionSqlServerTwoLevel extends PartitionSqlServer {

    private String m_psName;
    private String m_pfName;
    
    /**
     * The only parameter is the instance id, bound in prepareStmtIsSubPartitionExists; any row
     * means that instance already has a sub partition.
     */
    protected String CHECK_SUB_PARTITION = "SELECT DISTINCT 1 FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_PWII_ID = ? ";
	
    /** This query is used to find out whether the instance is last or not.
     *  We pass partition name and instance id and if we find any thing other than given instance id, 
     *  we say that there is some other instance for the given partition.
     */
    private final String IS_LAST_INSTANCE_QUERY = "SELECT distinct 1 FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_PARTITION_NAME = ? AND PWPR_PWII_ID <> ?";
    
    /**
     * Constructor
     * @param ptable the Table for which this object
     * @param cm ConnectionManager
     */
    public PartitionSqlServerTwoLevel(Table ptable, ConnectionManager cm) {
        super(ptable, cm);
        m_psName = ((StatisticsTable)ptable).getPartitionSchemeName();
        m_pfName = ((StatisticsTable)ptable).getPartitionFunctionName();
        // Installs the two level query so the inherited isSubpartitionExists looks up by instance
        // id.
        m_checkSubPartition = CHECK_SUB_PARTITION;
    }
    
    /**
     * This method creates a new instance and add subpartition to it.
     *
     * @param partition Partition
     * @param readCon Connection
     * @param updatePR add new partition to partition range if true
     * @throws SQLException 
     * @exception PssInternalException 
     */
    @Override
    public void createSubPartition(Partition partition, Connection readCon, boolean updatePR)
    throws PssInternalException, SQLException{
        // Who frees writeCon depends on updatePR: when it is true the inner overload frees it in
        // its finally, otherwise the finally below does.
        Connection writeCon = m_cm.getConnection(connectionPoolName);
        try {
            // The inner overload commits and rolls back itself, so auto commit must be off before
            // it runs.
            writeCon.setAutoCommit(false);
            PartitionLockManagerHolder pLock = new PartitionLockManagerHolder();
            createSubPartition(partition, readCon, writeCon, updatePR, pLock);
        } finally {
            if (!updatePR && writeCon != null) {
                m_cm.freeConnection(writeCon);
            }
        }
    }

    /**
     * This method creates a new instance and add subpartition to it.
     * Assumes that readCon and writeCon have a transaction in progress
     *
     * @param partition Partition
     * @param readCon Connection
     * @param writeCon Connection
     * @param updatePR add new partition to partition range if true
     * @throws SQLException 
     * @exception PssInternalException 
     */
    @Override
    public void createSubPartition(Partition partition, Connection readCon, Connection writeCon, boolean updatePR, PartitionLockManagerHolder pLock)
    throws PssInternalException, SQLException{
        boolean sqlExceptionFromPUtil = false;
        PartitionUtilitySQL2005 partiUtility = null;
        boolean isExist = true;
        try {
		    // The first check runs without a lock so that an existing sub partition costs no
		    // exclusive lock.
		    if (!isSubpartitionExists(partition, readCon)) {
		        isExist = false;
		        // From here until the range row is written, a SQLException is reported with the
		        // failing query text taken from the partition utility.
		        sqlExceptionFromPUtil = true;
		        partiUtility = new PartitionUtilitySQL2005(writeCon);
		        // split the function
		        pLock.addOnePartitionNameForExclusive(m_pfName, m_pfName);
		        // The lock is keyed by the partition function name, so splits of the same function
		        // are serialised.
		        pLock.aquireExclusive();
		        // Checked again under the lock because another holder may have split the function
		        // while this call was waiting.
		        if (!isSubpartitionExists(partition, readCon)){			        
			        try{
			            partiUtility.splitPartitionFunction(partition.getInstance(), m_pfName);
			        }catch(SQLException exp){
			            m_logger.log(Level.WARNING,"2050355",null, 
			            	    new Object[] {m_table.getName(),m_table.getPartitionFunctionName(), Integer.valueOf(partition.getInstance())}, exp);
			            
			            ErrorCodesHolder ech = ErrorCodesHolder.getInstance();
			            // Check whether this is a split partition error; if so set the next used file group and retry
			            if(ech.isSplitPartitionError(null,"pw",exp.getErrorCode())){
	                       partiUtility.addNextUseFileGroup(m_psName);                     
	                       partiUtility.splitPartitionFunction(partition.getInstance(), m_pfName);
			            }
			        }	
		            
			        // Set Next used File group for Partition scheme
			        partiUtility.addNextUseFileGroup(m_psName);
			        // The split is committed before the range row is written, so a failed insert
			        // below cannot roll the split back.
			        writeCon.commit();
		        }
		    }
		    // The range row is written only when the first check found no sub partition.
		    if(updatePR && !isExist){
		        // From here on a SQLException is logged with m_sqlExceptionText as it stands, not
		        // with the utility's query text.
		        sqlExceptionFromPUtil = false;
		        insertPartitionToPRTable(partition, writeCon);
		        writeCon.commit();
		    }
	    } catch(PssInternalException e) {
	        try {
	            if (writeCon != null) {
	            	writeCon.rollback();
	            }
	        } catch (SQLException exp) {
	            m_logger.log(Level.CONFIG,"2050099", "Unable to close the statement", null, exp);
	        }
	        throw e;
	    } catch (SQLException sqle){
	        try {
	            if (writeCon != null) {
	            	writeCon.rollback();
	            }
	        } catch (SQLException exp) {
	            m_logger.log(Level.CONFIG,"2050099", "Unable to close the statement", null, exp);
	        }
	        //if called from monitor, then throw the SQL exception
	        if(updatePR){
	            // take the failing query text from the partition utility for logging
	            if (partiUtility != null && sqlExceptionFromPUtil) {
	                m_sqlExceptionText = partiUtility.getSqlExceptionText();
	            }
	            m_logger.log(Level.CONFIG,"2050323",null,
	                    new Object[] {m_sqlExceptionText}, sqle);
	            throw new PssInternalException(m_logger.getMSGTranslation("2050302",null,new Object[] {m_pfName}),sqle);
	        } else {
	            throw sqle;
	        } 
	    } finally {
	        // This mirrors the outer overload, which frees writeCon only when updatePR is false.
	        if (updatePR) {
	            if (writeCon != null) {
	                m_cm.freeConnection(writeCon);
	            }
	        }
	        // isExist is false only on the path that asked for the exclusive lock.
	        if(!isExist)
	        	pLock.releaseExclusive();
	    }
    }

    /**
     * Drop the partition of the given instance.
     * @param requestedPartition
     * @param inst
     * @param writeCon
     * @param pLock
     * @throws java.sql.SQLException
     * @throws com.sydalia.shared.exception.PssInternalException
     */
    @Override
    public void purgeSubPartition(Partition requestedPartition, int inst, Connection writeCon, PartitionLockManagerHolder pLock)
    throws java.sql.SQLException, com.sydalia.shared.exception.PssInternalException
    {
        PartitionUtilitySQL2005 partiUtility = null;
        try{
	        // The function, the partition (keyed to the table) and the table are all locked before
	        // the drop. They are acquired together by aquireExclusive and are not released in this
	        // method.
	        pLock.addOnePartitionNameForExclusive(m_table.getPartitionFunctionName(), m_table.getPartitionFunctionName());
	        pLock.addOnePartitionNameForExclusive(requestedPartition.getPartitionName(), m_tableName);
	        pLock.addOnePartitionNameForExclusive(m_tableName, m_tableName);
	        
	        partiUtility = new PartitionUtilitySQL2005(writeCon);	        
	        pLock.aquireExclusive();
	        partiUtility.dropPartition(requestedPartition.getPartitionName(),requestedPartition.getStartDate(),requestedPartition.getEndDate(),
	        		m_table, inst, m_pfName);
        } catch (SQLException e) {
        	// The utility's failing query text is kept in m_sqlExceptionText so the caller can log
        	// it.
        	if (partiUtility != null) {
        	    m_sqlExceptionText = partiUtility.getSqlExceptionText();
        	}
        	throw e;
        }catch (PssInternalException e) {
        	if (partiUtility != null) {
        	    m_sqlExceptionText = partiUtility.getSqlExceptionText();
        	}
        	throw e;
        }
    }
    
    /**
     * Return the SQL Server text for the Retention type two level partition.
     * @param summaryLevel the summary level
     * @return SQL Server retention time string
     */
    @Override
    protected String getRetentionText(int summaryLevel){
        return getRetentiontTwoLevel(summaryLevel);
    }
    
    /**
     * Prepare statement for isSubPartitionExists method
     * 
     * @param pstmt
     * @param partition
     * @throws SQLException
     */
    @Override
	protected void prepareStmtIsSubPartitionExists(PreparedStatement pstmt, Partition partition) throws SQLException {
		pstmt.setInt(1, partition.getInstance());
	}
	
	/**
	 * Return the flag that the table should be purged entirely or not.
	 *
	 * @param partition Partition
	 * @return the flag that table should be purged or not.
	 * @throws SQLException 
	 * @throws PssInternalException 
	 */
	@Override
	protected boolean purgeEntireTable(Partition partition) 
	  throws SQLException, PssInternalException {
	    
		Connection readCon = null;
		PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    try {	
	    	readCon = m_cm.getConnection(connectionPoolName);
	    	// This returns true when no other instance has a row for this partition name, that is,
	    	// when the given instance is the last one.
	    	pstmt = readCon.prepareStatement(IS_LAST_INSTANCE_QUERY);
	        pstmt.setString(1, partition.getPartitionName());
	        pstmt.setInt(2, partition.getInstance());
	        // This is set before execution so that a failure is logged with this query.
	        m_sqlExceptionText = IS_LAST_INSTANCE_QUERY;
	        rs = pstmt.executeQuery();
	        return !rs.next();
	    }finally {
	    	if (pstmt != null){
	            pstmt.close();
	        }
	        if (rs != null){
	            rs.close();
	        }
	        if (readCon != null) {
	        	m_cm.freeConnection(readCon);
	        }

	    }
	}
	
	/**
	 * Gets PW instances of the table with end date in timeList.
	 * 
	 * @param tableName the real time table name
	 * @param timeList the comma separated list of timestamps for a table with instance
	 * @param endTime the end time
	 * @return PW instances with end date in timeList
	 * @throws SQLException
	 * @throws PssInternalException
	 */
	@Override
	protected ArrayList<String> getInstanceList(String tableName, String timeList, Timestamp endTime) throws SQLException, PssInternalException{
		Connection readCon = null;
		PreparedStatement pstmt = null;

		try {
			readCon = m_cm.getConnection(connectionPoolName);
			ArrayList<String> instList = new ArrayList<String>();
			// timeList is pasted into the SQL text as it is, not bound. It must already be a list
			// of valid timestamp literals; an empty list gives "in ( )", which the server rejects.
			StringBuffer query = new StringBuffer("SELECT DISTINCT PWPR_PWII_ID FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = ? AND PWPR_END_TIMESTAMP in ( ~timeStampList~ ) ");
			query = StringUtil.findAndReplace(query, "~timeStampList~" ,timeList);
			pstmt = readCon.prepareStatement(query.toString());
			pstmt.setString(1, tableName);
			m_sqlExceptionText = query.toString();
			// The result set is not closed on its own; closing pstmt in the finally closes it.
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				// Instance ids are returned as strings.
				instList.add(rs.getString(1));
			}

			return instList;
		} finally {
			if (pstmt != null){
				pstmt.close();
			}
			if (readCon != null) {
				m_cm.freeConnection(readCon);
			}
		}
	}
	
	/**
	 * Process of creating sync partition, for two level case.
	 * 
	 * @param newPartition the partition to be created.
	 * @param readConnection read connection
	 * @param rowDate the timestamp row value
	 * @param summaryLevel the summary level
	 * @throws PssInternalException
	 */
	@Override
	protected void createSyncPartition(Partition newPartition, Connection readConnection, Timestamp rowDate, int summaryLevel) throws PssInternalException{
		Partition existPartition = getPartitionByDate(readConnection, rowDate, 0); 
	    if (existPartition == null) {
	    	// If no partition covers rowDate, the whole table partition is created. Otherwise only
	    	// the sub partition step runs.
	    	createTablePartition(newPartition, readConnection);
	    }else {
	        // Check whether partition for instance exists else add new partition for instance
	        try {
	            createSubPartition(existPartition,readConnection,true);
	        }
	        catch (SQLException e){
	        }
		}  
	}
	
}
