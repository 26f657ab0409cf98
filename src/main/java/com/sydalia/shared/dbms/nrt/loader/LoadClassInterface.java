package com.sydalia.shared.dbms.nrt.loader;

import java.sql.PreparedStatement;
import java.util.HashMap;

/**
 * Implemented by the per-table loader classes that LoadClasses creates by name. One shared
 * instance serves every load of the same table and column set, so implementations are used by many
 * loaders.
 */
public interface LoadClassInterface {
    /**
     * Returns the INSERT statement text to use in loading query data into the table
     * @param sliceStartTime - the time of the data slice in milliseconds 
     * @return the INSERT SQL statement
     */
    public String getSqlInsertStatementText (long sliceStartTime );
    
    /**
     * Returns an array of the INSERT OR UPDATE DMLs to run in order to use temporary tables 
     * to load the records from the temporary table into the target table
     * @param sliceStartTime - the time of the data slice in milliseconds
     * @return an array with the DMLs to run
     */
    public String[] getAdditionalDMLsTexts (long sliceStartTime );
    
    /**
     * Sets the parameters of a PreparedStatement to execute in order to load the processed data from the module into the table.
     * @param pp the PreparedStatement for the parameter to be set
     * @param data A String array with data parts, should be parsed into specific table columns by this Method
     * @throws Exception
     */
    public void setParameters (PreparedStatement pp, String [] data) throws Exception;
    
    /**
     * Returns the type of the table, e.g., DIMENSION, FACTTABLE, etc.
     * @return  the table's type
     */
    public String getTableType();
    
    /**
     * For the tables that need temporary tables Return the createTemporaryTable DML.
     * For all other tables returns null
     * @return the create temporary table DML
     */
    public String getCreateTemporaryTableText();

    /**
     * Maps each snapshot table name to the INSERT ... SELECT text that fills it.
     * StsLoaderStatisticPW calls size() and keySet() on the result, so an empty map is needed when
     * there are no snapshot tables.
     */
    public HashMap<String, String> getSnapshotTables();

}
