/*
 * Loads parsed rows into a table through one prepared INSERT that collects rows in a JDBC batch.
 * handleEndOfColumns builds the statement once the column list is known. handleEndOfRow then binds
 * each row, adds it to the batch and calls doExecute, which sends the batch every m_batchSize rows
 * and commits when the commit interval is reached. performCommit flushes the batch, copies from
 * the temporary table, updates the job history count and resets rowsCounter; forceExecute does
 * this for the remaining rows at end of document and closes the statement.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class SAXBatchLoadHandler extends SAXLoadHandler {
    
    protected  PreparedStatement pstmt = null;
    /**
     * Counts rows added since the last commit. It drives both the batch flush and the commit
     * check, and performCommit resets it to 0.
     */
    protected int rowsCounter = 0;
    protected int loops = 1;
    
    /**
     * Number of rows sent per executeBatch call.
     */
    protected int m_batchSize = 100;

    public SAXBatchLoadHandler(Connection conn, int commitInterval, Table table, boolean ignoreDups, boolean ignoreForeign, JobHistory jh, String poolName) throws ConnectionPoolException {
        super(conn, commitInterval, table, ignoreDups, ignoreForeign,  jh, poolName);
     }
    
    /* (non-Javadoc)
     * @see com.sydalia.shared.loader.SAXLoadHandler#handleEndOfColumns()
     */
    @Override
    public void handleEndOfColumns() throws SQLException, PssInternalException {
        
        //create the sql statement
        buildSQLText();
        isColumnListFull = true;
    }


    
    /* (non-Javadoc)
     * @see com.sydalia.shared.loader.SAXLoadHandler#handleEndOfRow()
     */
    @Override
    public void handleEndOfRow() throws SQLException, PssInternalException {
        
        //assign the vars
        int counter = 0;
        // Parameters are 1-based, so value i goes to parameter i+1. A NumberFormatException from
        // binding is reported with the value, type, column and table.
        int listSize = valuesList.size();
        while (counter < listSize) {
            try {
                DBUtilities.addVarToStatement(dbmsType, pstmt, counter+1,
                        valuesList.get(counter),
                        typesList.get(counter));
                counter++;
            } catch (NumberFormatException nfe) {
                throw new PssInternalException(log.getMSGTranslation(
                        "2050081",
                        null,
                        new Object[] {valuesList.get(counter), typesList.get(counter), columnsList.get(counter), m_table.getName()}));
            }
        }
        if (m_ignoreDups) {
            // Called on the same statement after the column values are bound, matching the
            // statement that buildDuplicateSQLText builds under the same flag.
            addDuplicateColumns(pstmt);
        }
           
        pstmt.addBatch();
        rowsCounter++;
        doExecute();
        // Clears the row values so the next row starts empty.
        renullValuesList();

    }
    
    
    
    /**
     * @throws PssInternalException 
     * @throws SQLException 
     * 
     */
    protected void buildSQLText() throws SQLException, PssInternalException {
        
        if (m_ignoreDups) {
            buildDuplicateSQLText();
        } else {
            buildNoDuplicateSQLText();
        }
    }
    
    protected void buildNoDuplicateSQLText() throws SQLException {
        
        String sqlText = "INSERT INTO " + tableName + "(";
        String vars = "";
        String seperator = "";
        int colSize = columnsList.size();
        for (int counter = 0; counter < colSize; counter++) {
            if (counter > 0) {
                seperator = ", ";
            }
            sqlText += seperator + columnsList.get(counter);
            vars += seperator + "?";

        }

        // Example: columns A and B give INSERT INTO t(A, B) VALUES (?, ?).
        sqlText += ") VALUES (" + vars + ")";

        log.fine("the sql text to perform : " + sqlText);
        pstmt = m_conn.prepareStatement(sqlText);
    }
    protected void buildDuplicateSQLText() throws SQLException{
        
        StringBuffer sqlText = new StringBuffer();
        String columnName;
        String vars = ""; String seperator = "";
        sqlText.append("INSERT INTO ");
        sqlText.append(tableName);
        sqlText.append(" (");

        for (int counter = 0; counter < columnsList.size(); counter++) {
            columnName = columnsList.get(counter);
            if (counter > 0) {
                seperator = ", ";
            }
            sqlText.append(seperator + columnName);
            vars += (seperator + "?");
        }        
        
        sqlText.append(")");
        // The values are selected from a derived table so that a WHERE clause can filter an
        // insert. If the condition rejects the row, the SELECT returns nothing and no row is
        // inserted.
        sqlText.append("(SELECT ");        
        sqlText.append(vars);
        sqlText.append(" from (select PWGI_VERSION from PW_PWGI_GENERAL_INFORMATION) SUB1");
        
        StringBuffer tmp = getUniqueColumnsWhereClause(m_table.getName());
        // Without unique columns no WHERE clause is added, and every row is inserted.
        if (tmp != null) {
            sqlText.append(" WHERE " + tmp);    
            
            //if the table names are different we should also check
            //for duplicates in the final table
            if (!tableName.equals(m_table.getName())) {
                sqlText.append(" AND " + getUniqueColumnsWhereClause(tableName));                            
            }            
        }
        sqlText.append(")");

        log.fine("the sql text to perform : " + sqlText.toString());
        pstmt = m_conn.prepareStatement(sqlText.toString());
        
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.shared.loader.SAXLoadHandler#doExecute()
     */
    @Override
    protected void doExecute() throws SQLException, PssInternalException {
        
        // The count starts from the last commit. Example: with batch size 100 and interval 250,
        // batches go out at rows 100 and 200; at row 250 performCommit sends the remaining 50 and
        // resets the count.
        if(rowsCounter%m_batchSize == 0){
            int[] res = pstmt.executeBatch();
            if (log.isLoggerLevelEnabled(Level.FINER)) {
                String s =  "batch result - length: "+res.length+" ";
                for(int i  =0; i<res.length; i++){
                    s += i +":"+res[i]+",";
                }
                log.finer(s);
            }
            pstmt.clearBatch();
        }
        
        // For single or no commit the counter is never reset here, so rows keep being flushed
        // every m_batchSize until forceExecute.
        if ((m_commitInterval == SINGLE_COMMIT) || (m_commitInterval == NO_COMMIT)) {
            return;
        }

        if (rowsCounter >= m_commitInterval) {
            // we reached the point of the interval
            performCommit();
           
        }
    }

    /**
     * @throws SQLException 
     * @throws PssInternalException 
     * 
     */
    @Override
    public void forceExecute() throws SQLException, PssInternalException {
       
        // With no rows since the last commit there is nothing to flush, and the statement is left
        // open.
        if (rowsCounter > 0) {
            // we reached the end of the doc so we should commit all what and
            // update the job table
            performCommit();
            closeHandler();
        }
    }
    
    @Override
    protected void performCommit() throws SQLException, PssInternalException {
       
        m_jh.setRowsProcessed(m_jh.getRowsProcessed()+rowsCounter);
        loops++;
        // Sends the rows still in the batch so that the temporary-table copy and the commit
        // include them.
        pstmt.executeBatch();
        pstmt.clearBatch();
        copyValuesFromTemporaryTable();
        rowsCounter = 0;
        // With NO_COMMIT the batch is still executed and copied, but it is not committed here.
        if (m_commitInterval != NO_COMMIT) m_conn.commit();
    }

    @Override
    public synchronized void closeHandler() throws SQLException {
        if (null != pstmt) {
                pstmt.close();
                pstmt = null;
        }
    }
    
    @Override
    protected LoadedInstanceInformation[] getLoadedInstances() {
        return new LoadedInstanceInformation[0];
    }
}
