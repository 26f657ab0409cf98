package com.sydalia.shared.partition;

import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pw.OracleDateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Oracle handler. Existence is checked in user_tab_partitions, so only partitions of the
 * connection's own schema are seen. Partitions are added or dropped with ALTER TABLE.
 */
public class OracleNonStatTablePartitionHandler extends NonStatTablePartitionHandler{

	/**
	 * Static, so the check-then-alter sequence is serialised across all instances in this JVM.
	 * Other processes are covered by the repeated check and the error codes below.
	 */
	private static Object s_mutex = new Object();

	//SQLs for partition handling
	protected static final String CHECK_PARTITION_EXISTENCE = "SELECT COUNT (*) PARTITION_EXIST FROM user_tab_partitions WHERE TABLE_NAME=? AND PARTITION_NAME=?"; 

	//Errors thrown when the partition can't be added
	protected static final int PARTITION_VALUE_ALREADY_EXISTS = 14074;
	/**
	 * Both codes are compared with SQLException.getErrorCode(). On drop, PARTITION_NAME_NOT_EXISTS
	 * counts as done; on add, PARTITION_VALUE_ALREADY_EXISTS counts as done.
	 */
	protected static final int PARTITION_NAME_NOT_EXISTS = 2149;
	
	public OracleNonStatTablePartitionHandler(NonStatisticsTable nonStatsTable){
		super();
		m_table = nonStatsTable;
	}

	/**
	 * Add a new partition to the table if not exist.
	 * 
	 * @param con
	 * @return boolean success: true for success, false for failure
	 */
	@Override
	protected boolean createPartition(Connection con, Object partitionValue, String partitionMethod) throws PssInternalException{	    
		NonStatisticPartition partition = null;
		boolean success = false;
		
		// The partition column must be set in DDML. The partition name is built by
		// NonStatisticPartition from the table name, column, value and method.
		if(m_table.getPartitionColumn() == null)
			throw new PssInternalException("Table is not defined as a partition table in ddml.");
     	else
     		partition = new NonStatisticPartition(m_table.getName(), m_table.getPartitionColumn(), partitionValue, partitionMethod);
     		
		synchronized (s_mutex) {
			// Both branches set success. Failures reach the caller only as exceptions, so this
			// method never returns false.
			if(!isPartitionExist(con, partition.getPartitionName())){
				addNewPartition(con, partition);
				success = true;
			}
			//partition already exists and it's ok
			else
				success = true;
		}
		
		return success;
	}
    
    /**
	 * Check if a partitioned exists
	 * 
	 * @param con
	 * @param partitionName
	 * @return boolean
	 * @throws PssInternalException
	 */
    private boolean isPartitionExist(Connection con, String partitionName) throws PssInternalException{
    	PreparedStatement pstmt = null;
		ResultSet rset = null;   
		boolean partitionExists = false;
		
		try{		
			pstmt = con.prepareStatement(CHECK_PARTITION_EXISTENCE);
			int i = 0;
			// Binding order follows the placeholders: table name first, then partition name.
			pstmt.setString(++i, m_table.getName());
			pstmt.setString(++i, partitionName);
			
			rset = pstmt.executeQuery();
			if (rset.next()) {		
				// The COUNT is read as text and parsed. Zero means absent and any other count
				// means present. With no row, the method returns false.
				Integer retVal = new Integer(rset.getString(1));
				if(retVal.intValue() == 0){
					m_logger.log(Level.FINE, "Partition: " + partitionName + " does not exist - return false.");
					partitionExists = false;
				}
				else{
					m_logger.log(Level.FINE, "Partition: " + partitionName + " exists - return true.");
					partitionExists = true;
				}
			}
			rset.close();
			pstmt.close();
			
			return partitionExists;
		}
		catch(SQLException sqle){
			try{
				if(rset != null) rset.close();
				if(pstmt != null) pstmt.close();
			}
			catch(SQLException exp){
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);								
			}
			
			m_logger.log(Level.CONFIG, "2050323", 
					null, 
					new Object[]{CHECK_PARTITION_EXISTENCE}, sqle);

			throw new PssInternalException(m_logger.getMSGTranslation("2050352", 
																									 null,
																									 new Object[]{m_table.getName(), partitionName}),
																		 sqle);
		}
    }

    /**
	 * Drop partition.
	 * 
	 * @param con
	 * @param partitionValue value in DDML for partitioning
	 * 
	 * @throws PssInternalException		
	 */
    @Override
    protected void dropPartition(Connection con, Object partitionValue)throws PssInternalException{
    	String partitionName = null;
    	
    	if(m_table.getPartitionColumn() == null)
			throw new PssInternalException("Table is not defined as a partition table in ddml.");
     	else{
     		// This name is built here, not by NonStatisticPartition: shortcut "TB" with value "X"
     		// gives "TB_X". The value must be a String.
     		partitionName = m_table.getShortcut() + "_" + (String)partitionValue;

     		synchronized (s_mutex){
				// A missing partition is only logged, so dropping it twice is harmless.
				if(!isPartitionExist(con, partitionName))
					m_logger.log(Level.CONFIG, "2050358", null, new Object[]{partitionName, m_table.getName()});
				else 
					purgePartition(con, partitionName);
			}     		
     	}
    }
     	
	private void purgePartition(Connection con, String partitionName) throws PssInternalException{
		Statement alterStmt = null;
		String alterText = null;
		
		try {					
			alterText = "ALTER TABLE " + m_table.getName() + " DROP PARTITION " + partitionName;
	
			alterStmt = con.createStatement();
			alterStmt.execute(alterText);
			
			// Commits on the caller's connection, so any other pending work on con is committed as
			// well.
			con.commit();
			
			// The finally block closes it again; closing a closed JDBC Statement has no effect.
			alterStmt.close();
		}
		catch(SQLException sqe){
			// The partition vanished between the check and the drop, for example because another
			// process dropped it; treated as done.
			if(sqe.getErrorCode() == PARTITION_NAME_NOT_EXISTS )
				return;
			else{
				m_logger.log(Level.CONFIG, "2050323", null, new Object[]{alterText}, sqe);
				throw new  PssInternalException(m_logger.getMSGTranslation("2050327", null, new Object[] {partitionName, m_table.getName()}), sqe);
			}			
		}
    	finally{
    		try{
    			if(alterStmt != null) alterStmt.close();
    		}
    		catch(SQLException exp){
    			m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);				
    		}
    	}		
    }


	/**
	 * Add a new partition. 
	 * In case the partition exist, return success. 
	 * 
	 * @param con
	 * @param partition
	 */
    private void addNewPartition(Connection con, NonStatisticPartition partition) throws PssInternalException {
       	String createPartitionSql = null;

       	m_logger.log(Level.FINE, "Adding a new partition: " + partition.getPartitionName());
       	
       	//In case we try to create a partition that is already exists, don't do anything
        //in case another process create the day partition at the same time.
       	if(this.isPartitionExist(con, partition.getPartitionName())){
    		m_logger.log(Level.FINE, "Partition " + partition.getPartitionName() + " is already exist, return.");
       		return;
       	}
       	
       	Statement stmt = null;
        
       	// A null method defaults to LIST. The comparison is case-sensitive, so "range" reaches the
       	// error branch.
       	if( partition.getPartitionMethod() == null ||
       		partition.getPartitionMethod().equals("LIST") )
       	{
   	        createPartitionSql = getAddListPartitionAlterText(partition);
       	}
       	else if( partition.getPartitionMethod().equals("RANGE") )
       	{
       		createPartitionSql = getAddRangePartitionAlterText(partition);
       	}
       	else{
       		// An unknown method fails before any statement is created.
       		throw new PssInternalException(m_logger.getMSGTranslation("2050354", null, 
       									  new Object[]{partition.getTableName(),partition.getPartitionName(),partition.getPartitionMethod()}));
       	}
       	try{
	       	stmt = con.createStatement();
	       	stmt.executeUpdate(createPartitionSql);

			con.commit();
			
	       	stmt.close();
	       	m_logger.log(Level.FINE, "Run create partition statement: " + createPartitionSql);
       	}
       	catch(SQLException sqle){
       		try{
       			if(stmt != null) stmt.close();
       		}
       		catch(SQLException exp){
       			m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);				
       		}
       		
       		//If we try to create a partition that is already exists, don't do anything.
       		//This error may occur if for example another process create the day partition at the same time.
        	if( sqle.getErrorCode() == PARTITION_VALUE_ALREADY_EXISTS){
        		// Swallowed: the partition exists, or its range lies in the past, so the add is
        		// treated as done.
        		m_logger.log(Level.FINE, "Trying to create a partition that is already exists or partition in the past.", sqle);
        	}
        	else{
        		m_logger.log(Level.CONFIG, "2050323", null, new Object[]{createPartitionSql}, sqle);
        		throw new  PssInternalException(m_logger.getMSGTranslation("2050353", null, 
        																			   new Object[] {partition.getTableName(), partition.getPartitionName()}), 
        								       sqle);               		
        	}
       	}     	
 	}

	/**
	 * The value must be a Timestamp. Rows with a partition key below that instant fall into this
	 * partition or an earlier one.
	 */
	private String getAddRangePartitionAlterText(NonStatisticPartition partition){
		// 'alter table tobbb add partition tobbb_200609270100 values less than (to_date('2006-09-27 01:00','YYYY-MM-DD HH24:MI')) '
		return ("ALTER TABLE " + partition.getTableName() + 
     			" ADD PARTITION " + partition.getPartitionName() + 
     			" VALUES LESS THAN(" + OracleDateUtil.getOracleToDate((Timestamp)partition.getPatitionValue()) + ") ");
	}

	/**
	 * The value must be a String and is inserted verbatim, so it must already carry its quotes, as
	 * in the example.
	 */
	private String getAddListPartitionAlterText(NonStatisticPartition partition ){	
		//'alter table tobbb add partition tobbb_DESIGNER_EXTRACT_JOB values ( 'DESIGNER Session Metadata Extract Task' )',
		return ("ALTER TABLE " + partition.getTableName() + 
				" ADD PARTITION " + partition.getPartitionName() + 
				" VALUES ( " + (String)partition.getPatitionValue() + " )");
	}
}
