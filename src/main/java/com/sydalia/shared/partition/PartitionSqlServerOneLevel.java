package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Apply partitioning scheme to Sqlserver.
 * 
 */
public class PartitionSqlServerOneLevel extends PartitionSqlServer
{
	/** 
     * Constructor
     * 
     * @param table		    Table object representing this
     * @param cm		    Connection Manager object
     */
    public PartitionSqlServerOneLevel(Table table, ConnectionManager cm)
    {
        super( table , cm);
    }
    

    /**
     * returns the retention text for the given summary level
     * @param summaryLevel the summary level of the orignal partition
     * @return the retention text string
     */
    protected String getRetentionText(int summaryLevel) 
    {
        // Retention uses the one-level rules, as on Oracle.
        return getRetentionOneLevel( summaryLevel);
    }

    //Method overridden for one level supported classes
    protected void setInstance(int instance)
    {
        // The argument is ignored; one-level tables always use instance 0.
        m_instance = 0;
    }
    
    //Method overridden for one level supported classes
    protected boolean purgeEntireTable(Partition partition) throws SQLException, PssInternalException
    {
        // A one-level table always purges the whole table.
        return true;
    }
    
    //Method overridden for one level supported classes
    protected ArrayList<String> getInstanceList(String tableName, String timeList,
                                                Timestamp endTime) throws SQLException, PssInternalException
    {
        ArrayList<String> instList = new ArrayList<String>() ;
       
        // A single instance "0", matching the fixed instance set in setInstance.
        instList.add("0") ;
        
        return instList;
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
        // rowDate and summaryLevel are not used; only the template and the read connection are
        // passed on.
        createTablePartition(newPartition , readConnection);
    }

}
