/*
 * Loads parsed rows into a table by executing one prepared INSERT per row, tolerating selected
 * database errors. handleEndOfColumns builds the statement and handleEndOfRow binds and executes
 * each row. doExecute calls performCommit once rowsCounter reaches the commit interval;
 * performCommit copies from the temporary table, adds to the job history count and commits.
 * forceExecute commits the remaining rows at end of document and closes the statement.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.ErrorCodesHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class SAXInsertLoadHandler extends SAXLoadHandler {
    
    protected PreparedStatement pstmt = null;
    protected int rowsCounter = 0;
    protected int loops = 1;
    /**
     * Looked up once in the constructor. If the lookup fails it stays null, and then every SQL
     * error from a row is rethrown.
     */
    protected ErrorCodesHolder ec = null;

    public SAXInsertLoadHandler(Connection conn, int commitInterval, Table table, boolean ignoreDups, boolean ignoreForeign,  JobHistory jh, String poolName) throws ConnectionPoolException {
    	super(conn, commitInterval, table, ignoreDups,ignoreForeign, jh, poolName);
    	m_poolName = poolName;
    	try{
    		ec = ErrorCodesHolder.getInstance();
    	} catch(Exception cpe){
    	}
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
        // Binding is 1-based. A NumberFormatException is reported with the value, type, column and
        // table.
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
           addDuplicateColumns(pstmt);                
        }
        try {
            pstmt.executeUpdate();
        } catch (SQLException sqlE) {
			// With m_ignoreDups, only unique-index violations are swallowed. A deadlock code first
			// closes and rebuilds the statement and commits; the error is then still rethrown
			// unless it also counts as a unique-index code.
			if (m_ignoreDups) {
				if( null!=ec && ec.isDeadlockCode(dbmsType, m_poolName, sqlE.getErrorCode())){
					try {
						pstmt.close();
						buildSQLText();
						m_conn.commit();
					} catch (SQLException commitException) {
						log.warning("-1","Cannot commit the deadlocked query.", null, commitException);
					}
				}
				if( null==ec || !ec.isUniqueIndexSqlCode(dbmsType, m_poolName, sqlE.getErrorCode())){
					// Values are cleared before rethrowing so this row's values are not carried
					// into the next one.
					renullValuesList();
					throw sqlE;
				}
			}
			else
			{
				// Without m_ignoreDups, foreign key violations are swallowed only when
				// m_ignoreForeign is set, and all other errors are rethrown.
				if (m_ignoreForeign) {
					if (null == ec || !ec.isForeignKeySqlCode(dbmsType, m_poolName, sqlE.getErrorCode())) {
						renullValuesList();
						throw sqlE;
					}
				} else {
					renullValuesList();
					throw sqlE;
				}
			}
		}
        // Rows whose error was swallowed are counted too, so the job history total includes them.
        rowsCounter++;
        doExecute();
        
        renullValuesList();
    }
    
    

    /**
     * @throws PssInternalException 
     * @throws SQLException 
     * 
     */
    protected void buildSQLText() throws SQLException, PssInternalException {
        // Always builds the plain INSERT form, whatever the value of m_ignoreDups.
        buildNoDuplicateSQLText();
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

        sqlText += ") VALUES (" + vars + ")";

        log.fine("the sql text to perform : " + sqlText);
        pstmt = m_conn.prepareStatement(sqlText);
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.shared.loader.SAXLoadHandler#doExecute()
     */
    @Override
    protected void doExecute() throws SQLException, PssInternalException {


        // For SINGLE_COMMIT and NO_COMMIT nothing is committed per row; for SINGLE_COMMIT the
        // commit happens in forceExecute.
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
       
        // With NO_COMMIT, end of document neither copies, commits nor closes the statement here.
        if (m_commitInterval == NO_COMMIT) {
            return;
        }

        if (rowsCounter > 0) {
            // we reached the end of the doc so we should commit all what and
            // update the job table
            performCommit();
            closeHandler();
        }
    }
    
    @Override
    protected void performCommit() throws SQLException, PssInternalException {
       
        // The copy runs before commit() so the copied rows are committed together with the loaded
        // ones.
        copyValuesFromTemporaryTable();
        m_jh.setRowsProcessed(m_jh.getRowsProcessed()+rowsCounter);
        loops++;
        rowsCounter = 0;
        m_conn.commit();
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
