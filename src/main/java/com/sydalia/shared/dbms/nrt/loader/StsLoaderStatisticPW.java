/*
 * Loader for STATISTICS and ENVIRONMENT tables that extends the batched insert of StsLoaderPW.
 * Each row is given the slice's hour group, and the slice time is recorded on the job history.
 * Before the parent commits, each snapshot table's INSERT...SELECT runs under its own job history,
 * and every loaded table is registered with the summary controller. When the load class supplies a
 * temporary-table DDL, that table is emptied or created before the insert is prepared.
 */
package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.pw.summary.StsSummaryController;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobHistory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.sts.StsEntryProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

public class StsLoaderStatisticPW extends StsLoaderPW {
    
    /**
     * Kept here because the parent's entity-id field is private; used for snapshot job histories
     * and loaded-table records.
     */
    private final int m_context;
    private final int m_hourGroupId;
    private final Timestamp m_sliceTimestamp;

    /**
     * Constructor, done inside the getLoader, but itself sets some attributes
     * @param conn the connection to load the data with
     * @param properties the properties of the loaded entry (table name, instance and time slice)
     * @param columns the columns of the table
     * @param lci the Shared LoadClass for the Loader
     * @param imjh the job history of the load
     * @throws PssInternalException
     */
    protected StsLoaderStatisticPW(Connection conn, StsEntryProperties properties, String[] columns,
            LoadClassInterface lci, InMemoryJobHistory imjh) throws PssInternalException {
        super(conn, properties, columns, lci, imjh);
        this.m_context = properties.getEntityId();        
        HourGroupsManager hgm = HourGroupsManager.getInstance();
        // Computed once from the slice start, so every row in this load shares one hour group id.
        this.m_hourGroupId = hgm.getHourGroupIdOfGMT(m_sliceStartTime);
        this.m_sliceTimestamp = PsDateFormat.getTimestampGMT(m_sliceStartTime);
        m_jobHistory.setDataStartTime(m_sliceTimestamp);
        m_jobHistory.setDataEndTime(m_sliceTimestamp);
    }

    
    /**
     * Runs from the parent constructor before this class's fields are assigned, so it may use only
     * parent state such as m_lci, m_conn and m_tableName.
     */
    protected PreparedStatement prepareInsertStatement() throws PssInternalException {
        final String createTempText = m_lci.getCreateTemporaryTableText();
        if (createTempText != null) {
            // The insert statement requires a temporary table, which is truncated or created if missing.
            // it is needed only for target tables that require updates
            Statement creStmt = null;
            try {
                creStmt = m_conn.createStatement();
                // An existing temp table is reused but emptied, so rows from an earlier load are
                // not carried into this one.
                creStmt.execute("TRUNCATE TABLE " + StsLoaderStatisticPW.getTempTableName(m_tableName));
            } catch (SQLException se) {
                // Error 4701 is treated as a missing table and leads to creation from the load
                // class's DDL; any other error aborts the load.
                if (se.getErrorCode() != 4701) { // table does not exist
                    throw new PssInternalException(se);
                }
                // Need to create the temporary table
                try {
                    creStmt.execute(createTempText);
                } catch (SQLException se1) {
                    throw new PssInternalException(se1);
                }
            }
            finally {
                if (creStmt != null) {
                    try {
                        creStmt.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return super.prepareInsertStatement();
    }
    

    @Override
    public void addRow(String[] data) throws PssInternalException {
        try {
            // Parameter 2 carries the hour group on every row. On failure the statement is closed
            // and a missing partition is checked for, as the parent does for its own errors.
            m_insertStatement.setInt(2, m_hourGroupId);
        } catch (SQLException se) {
            try {
                m_insertStatement.close();
            } catch (SQLException ignore) {}
            checkMissingPartition(se);
            throw new PssInternalException(se);
        }
        super.addRow(data);
    } 
    
    
    @Override
    protected void doPreCommit() throws SQLException, PssInternalException {
        StsSummaryController sc = StsSummaryController.getInstance();
        HashMap<String, String> snapshotsMap = m_lci.getSnapshotTables();
        // Each map entry pairs a snapshot table name with its INSERT...SELECT text. The job group
        // is found by the same alarm id that getLoader used.
        if (snapshotsMap.size() > 0) {
            InMemoryJobGroup imjg = CurrentInMemoryJobGroupsHolder.getCurrentJobGroup(getAlarmId(this.m_tableName));            
            for (String tableName: snapshotsMap.keySet()) {
                String insertSelectText = snapshotsMap.get(tableName);
                loadSnapShotTable(tableName, insertSelectText, imjg);
            }
        }        
        // Uses m_conn, which the parent commits right after doPreCommit returns.
        sc.addLoadedTable(m_tableName, m_context, m_sliceStartTime, m_receivedTime, m_conn);
        for (String snapsotTabName: snapshotsMap.keySet()) {
            sc.addLoadedTable(snapsotTabName, m_context, m_sliceStartTime, m_receivedTime, m_conn);
        }
    }

    private void loadSnapShotTable(final String tableName, final String insertSelectText, final InMemoryJobGroup imjg) throws SQLException, PssInternalException  {
        // Each snapshot table gets its own SNAPSHOT job history, which is finished or failed
        // separately from the main LOAD job.
        InMemoryJobHistory jobHistory = (InMemoryJobHistory) imjg.getNewJobHistory(m_context, tableName, "SNAPSHOT");        
        Statement st = null;
        try {
            jobHistory.setDataStartTime(m_sliceTimestamp);
            jobHistory.setDataEndTime(m_sliceTimestamp);
            st = m_conn.createStatement(); 
            int rowsInserted = st.executeUpdate(insertSelectText);
            jobHistory.setRowsProcessed(rowsInserted);
            jobHistory.finishJob();
        } catch (SQLException se) {
            jobHistory.updateJobFailed(se.getMessage());   
            checkMissingPartition(se, tableName);
            throw new PssInternalException("Failed to load snapshot table " + tableName + " due to: " + se.getMessage(), se);
        }
        finally {
            if (st != null) {
                st.close();
            }
        }
        
    }     


    /**
     * Drops the table name's first three characters and adds TMP_ on oracle or #TMP_ otherwise.
     * For example, a table named ABC_X becomes TMP_X or #TMP_X.
     */
    public static String getTempTableName(String tableName) {
        if  (StsLoaderPW.getPwDbmsType().equals("oracle")) {
            return "TMP_" + tableName.substring(3);
        }
        return "#TMP_" + tableName.substring(3);
    }
   

}
