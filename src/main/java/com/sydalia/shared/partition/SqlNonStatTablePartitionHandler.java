package com.sydalia.shared.partition;

import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pw.ErrorCodesHolder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SqlNonStatTablePartitionHandler extends NonStatTablePartitionHandler 
{
    /**
     * Static, so splits and drops are serialised across every handler and table in this JVM.
     */
    private static Object s_mutex = new Object();

    /**
     * Creates a handler for the given non statistics table.
     */
    public SqlNonStatTablePartitionHandler(NonStatisticsTable nonStatsTable)
    {
        m_table = nonStatsTable;
    }

    /**
    * to create a partition in the table.
    * @param con the connection
    * @param partitionValue the partition value
    * @param partitionMethod the partition method
    * @return the flag indicating success
    * @throws PssInternalException
    */
    @Override
    protected boolean createPartition(Connection con, Object partitionValue, String partitionMethod) throws PssInternalException
    {
        // The method either returns true after the commit or throws.
        boolean success = false; 
        if (m_table.getPartitionColumn() == null)
        {
            throw new PssInternalException("Table is not defined as a partition table in ddml.");
        }
        
        PartitionUtilitySQL2005 partiUtility = new PartitionUtilitySQL2005(con);
             
        try{
            synchronized (s_mutex) {
		        try{
		            // partitionValue must be a Timestamp, or a ClassCastException is thrown. Its
		            // toString() is used as the boundary value.
		            partiUtility.splitPartitionFunction(((Timestamp)partitionValue).toString(), m_table.getPartitionFunctionName());
		        } catch(SQLException exp){
		            m_logger.log(Level.WARNING,"2050355",null, 
		            	    new Object[] {m_table.getName(),m_table.getPartitionFunctionName(),partitionValue.toString()}, exp);
		            
		            ErrorCodesHolder ech = ErrorCodesHolder.getInstance();
		            // Check whether this is a split partition error; if so set the next used file group and retry
		            if(ech.isSplitPartitionError(null,"pw",exp.getErrorCode())){
	                   partiUtility.addNextUseFileGroup(m_table.getPartitionSchemeName());                     
	                   partiUtility.splitPartitionFunction(((Timestamp)partitionValue).toString(), m_table.getPartitionFunctionName());
		            }
		        }
		            
		        //Set Next used File group for Partition scheme
		        partiUtility.addNextUseFileGroup(m_table.getPartitionSchemeName());
		        // The commit happens inside the mutex, so the next split or drop sees this one
		        // finished.
		        con.commit();
		        success = true;
            }
        } catch(SQLException sqle){
            m_logger.log(Level.WARNING,"2050355",null, 
                    new Object[] {m_table.getName(),m_table.getPartitionFunctionName(),partitionValue.toString()}, sqle);
            // SQL failures from the retry, the file group step or the commit all end here.
            throw new PssInternalException(sqle);
        }
        return success;
    }
    
    /**
    * To drop a partition in the table
    * @param con the connection
    * @param partitionValue the partition value
    *                      
    * @throws PssInternalException
    */
    @Override
    protected void dropPartition(Connection con, Object partitionValue) throws PssInternalException
    {
        if (m_table.getPartitionColumn() == null)
        {
            throw new PssInternalException("Table is not defined as a partition table in ddml.");
        }
        
        PartitionUtilitySQL2005 partiUtility = new PartitionUtilitySQL2005(con);
        
        try{
            synchronized (s_mutex) {
	            // partitionValue must be a Timestamp; it selects the boundary to remove.
	            partiUtility.dropPartition(m_table, m_table.getPartitionFunctionName(), 
	            		                   ((java.sql.Timestamp)partitionValue));   
	            con.commit();     
            }
        }catch(SQLException sqle){
            m_logger.log(Level.WARNING,"2050356", null, 
                    new Object[] {m_table.getName(),m_table.getPartitionFunctionName(),partitionValue.toString()}, sqle);
            throw new PssInternalException(sqle, sqle.getMessage());
        }
    }
}
