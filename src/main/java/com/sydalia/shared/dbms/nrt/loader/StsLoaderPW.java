package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderInternal;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeNoMemory;
import com.sydalia.pw.purge.StsPurge;
import com.sydalia.pw.summary.StsSummaryController;
import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobHistory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.sts.StsEntryProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Random;

/**
 * Near Real Time Loader
 * 
 * Loads data rows into PW tables in batches.
 * StsLoaderPW uses the LoadClassInterface to build the insert statements
 * and to set their parameters from the row data.
 * 
 */
public class StsLoaderPW extends StsLoaderInternal {
    /**
     * Rows go to the database every 2000 addBatch calls, and the remainder goes in commitRows. For
     * example, 4500 rows run two batches in addRow and the last 500 at commit.
     */
    private static final int BATCH_SIZE = 2000;

    protected final static Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.nrt.loader", null, "PW",
            "PWFP", null, null, false, null, null);
    
    /**
     * Read once from the "pw" connection pool and shared by all loaders. Null means it has not
     * been read yet or the last read failed.
     */
    protected static String m_pwDbmsType = null; 

    protected final LoadClassInterface m_lci;
    protected final Connection m_conn;
    protected PreparedStatement m_insertStatement = null;

    private final Timestamp m_receivedTimestamp;    
    protected final long m_receivedTime;
    protected final long m_sliceStartTime;
    protected final String m_tableType;
    protected final String m_tableName;
    protected final InMemoryJobHistory m_jobHistory;

    private int m_rowsAdded = 0;
    private final long m_startTime = System.currentTimeMillis();
    private final int m_context;

    /**
     * Shared by all loaders so that only one thread at a time runs the partition-adding purge. It
     * is volatile so the unlocked check sees the latest value.
     */
    private static volatile Boolean m_isAddPartitionActive = false;
    private static final Object s_addPartitionLock = new Object();
    /**
     * Set together with m_pwDbmsType in getPwDbmsType, which getLoader calls first.
     * checkMissingPartition needs it to be non-null.
     */
    protected static ErrorCodesHolder m_ech = null;

    /**
     * Constructor, done inside the getLoader, but itself sets some attributes
     * 
     * @param conn the connection to load the data with
     * @param properties the properties of the loaded entry (table name, instance and time slice)
     * @param columns the columns of the table
     * @param lci the Shared LoadClass for the Loader
     * @param imjh the job history of the load
     * @throws PssInternalException
     */
    protected StsLoaderPW(Connection conn, StsEntryProperties properties, String[] columns, LoadClassInterface lci,
            InMemoryJobHistory imjh) throws PssInternalException {
        super(false);
        this.m_conn = conn;
        this.m_tableName = properties.getTableName();
        this.m_context = properties.getEntityId();        
        this.m_jobHistory = imjh;
        this.m_lci = lci;
        this.m_tableType = m_lci.getTableType();
        this.m_sliceStartTime = properties.getTimeslice();

        // Prepare the sql statement for insert
        this.m_insertStatement = prepareInsertStatement();
        // Round down to 1 second
        m_receivedTime = (I3Time.getTime() / 1000) * 1000;
        // The received time is whole seconds, e.g. 1234567 ms becomes 1234000 ms. It is bound as
        // parameter 1 of every row in this load.
        this.m_receivedTimestamp = getReceivedTimestamp(m_receivedTime);
    }

    /**
     * Creates a new Loader for loading data into the table of the given entry properties.
     * 
     * @param conn the connection to load the data with
     * @param properties the properties of the loaded entry (table name, instance and time slice)
     * @param columns the columns of the table
     * @throws PssInternalException
     */
    public static StsLoaderPW getLoader(Connection conn, StsEntryProperties properties, String[] columns)
            throws PssInternalException {

        // Check DB Type 
        getPwDbmsType();
        
        String tableName = properties.getTableName();
        // The pull task registers its job group under this alarm id before running, and getLoader
        // depends on that registration.
        InMemoryJobGroup imjg = CurrentInMemoryJobGroupsHolder.getCurrentJobGroup(getAlarmId(tableName));
        InMemoryJobHistory jobHistory = (InMemoryJobHistory) imjg.getNewJobHistory(properties.getEntityId(),
                properties.getTableName(), "LOAD");

        // Any failure from here on, including the loader class lookup and statement preparation in
        // the constructor, marks the job failed and is wrapped.
        try {
            LoadClassInterface lci = LoadClasses.getSharedLoader(tableName, columns);
            // STATISTICS and ENVIRONMENT tables both use the statistic loader. It binds the hour
            // group and runs the snapshot and summary steps before commit.
            if (lci.getTableType().equals("STATISTICS")) {
                return new StsLoaderStatisticPW(conn, properties, columns, lci, jobHistory);
            }

            else if (lci.getTableType().equals("ENVIRONMENT")) {
                return new StsLoaderStatisticPW(conn, properties, columns, lci, jobHistory);
            }

            else {
                return new StsLoaderPW(conn, properties, columns, lci, jobHistory);
            }

        } catch (Throwable t) {
            jobHistory.updateJobFailed(t.getMessage());
            throw new PssInternalException(t);
        }
    }

    /**
     * Initiate the sql insert statement to insert data to be loaded by the current loader
     * 
     * @return the prepared insert statement
     * @throws PssInternalException
     */
    protected PreparedStatement prepareInsertStatement() throws PssInternalException {
        PreparedStatement ps = null;
        try {
            String sqlInsert = m_lci.getSqlInsertStatementText(m_sliceStartTime);
            ps = m_conn.prepareStatement(sqlInsert);
        } catch (SQLException se) {
            m_jobHistory.updateJobFailed(se.getMessage());
            // A missing partition may start the partition-adding purge, but this load still fails.
            checkMissingPartition(se);            
            throw new PssInternalException(se);
        } catch (RuntimeException re) {
            m_jobHistory.updateJobFailed(re.getMessage());
            throw new PssInternalException(re);
        }

        return ps;
    }

    /**
     * Add a row to the current table. Receives the column's values and uses the Shared Loader
     * to implement the actual DB Update
     */
    @Override
    public void addRow(String[] data) throws PssInternalException {
        try {
            // Parameter 1 is always the received timestamp. The shared loader sets the other
            // parameters from data.
            m_insertStatement.setTimestamp(1, m_receivedTimestamp);
            m_lci.setParameters(m_insertStatement, data);
            m_insertStatement.addBatch();
            m_rowsAdded++;
            // Every BATCH_SIZE rows, do the insert
            if ((m_rowsAdded % BATCH_SIZE) == 0) {
                m_insertStatement.executeBatch();
            }

        } catch (Exception e) {
            // m_rowsAdded is incremented before executeBatch, so a failed batch leaves it at a
            // multiple of BATCH_SIZE. Only SQL error code 1 in that state on a DIMENSION table is
            // retried. Every other failure marks the job failed, closes the statement and is
            // rethrown.
            if ((m_rowsAdded % BATCH_SIZE) != 0 || !m_tableType.equals("DIMENSION")
                    || !(e instanceof SQLException) || ((SQLException) e).getErrorCode() != 1) {
                m_jobHistory.updateJobFailed(e.getMessage());
                try {
                    m_insertStatement.close();
                } catch (SQLException se) {
                }
                if (e instanceof SQLException) {
                    checkMissingPartition((SQLException) e);
                }
                throw new PssInternalException(e);
            } else { // We are in a dimension table
                    // and we were about to insert a batch.  Got a unique constraint violation.
                retryExecuteBatch(false);
            }
        }
    }

    /**
     * Commit the current inserted rows to nearRealTime table
     * 
     * @throws PssInternalException
     */
    public void commitRows() throws PssInternalException {
        Statement st = null;
        try {
            // update number of rows
            m_jobHistory.setRowsProcessed(m_rowsAdded);
            // If we have rows that have not been executed, execute them
            if ((m_rowsAdded % BATCH_SIZE) > 0) {
                m_insertStatement.executeBatch();
            }

            // Additional DMLs run in array order after all rows are executed and before
            // doPreCommit and the commit. A null array means there are none.
            String[] additionalStatementsText = m_lci.getAdditionalDMLsTexts(m_sliceStartTime);
            if (additionalStatementsText != null) {
                for (String statementText : additionalStatementsText) {
                    st = m_conn.createStatement();
                    st.executeUpdate(statementText);
                    st.close();
                }
                st = null;
            }
            // Subclass hook that runs after the additional DMLs and before the commit.
            doPreCommit();

            m_conn.commit();

            // update job status to finished
            m_jobHistory.finishJob();
            logger.fine("Successful load of " + m_rowsAdded + " rows into table " + m_tableName);
        } catch (SQLException se) {
            // A unique violation on a DIMENSION table at commit time gets one retry that
            // re-executes the batch and commits. It runs before the finally block closes the
            // insert statement.
            if (m_tableType.equals("DIMENSION") && (se.getErrorCode() == 1)) {
                retryExecuteBatch(true);
            } else {
                m_jobHistory.updateJobFailed(se.getMessage());
                checkMissingPartition(se);
                throw new PssInternalException(se, se.getMessage() + " in table: " + m_tableName);
            }
        } catch (RuntimeException re) {
            m_jobHistory.updateJobFailed(re.getMessage());
            throw new PssInternalException(re, re.getMessage() + " in table: " + m_tableName);
        } finally {
            // The insert statement is closed and nulled on every exit from commitRows, which makes
            // a later cleanup() do nothing.
            try {
                m_insertStatement.close();
                m_insertStatement = null;
            } catch (SQLException se) {
            }
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException se) {
                }
            }
            long endTime = System.currentTimeMillis();
            long duration = endTime - m_startTime;
            logger.fine("Loading table " + m_tableName + " for slice " + PsDateFormat.formatGMT(m_sliceStartTime)
                    + " and instance " + m_context + " started at " + PsDateFormat.formatGMT(m_startTime)
                    + " finished at " + PsDateFormat.formatGMT(endTime) + " duration " + duration);
        }
    }

    /**
     * Executes the batch once more after a random pause of 0 to 199 ms, so concurrent retries are
     * spread out. With shouldCommit it also commits and finishes the job, and without it a failure
     * closes the statement. A failure here is final.
     */
    private void retryExecuteBatch(boolean shouldCommit) throws PssInternalException {
        // Wait for a random time below 200ms before the retry
        long randomWait = new Random().nextInt(200);
        try {
            Thread.sleep(randomWait);
        } catch (Exception e) {
        }
        try {
            // If we could not execute the batch after retry, throw the exception
            // otherwise ignore.
            m_insertStatement.executeBatch();
            if (shouldCommit) {
                m_conn.commit();
                // update job status to finished
                m_jobHistory.finishJob();
                logger.fine("Successful load of " + m_rowsAdded + " rows into table " + m_tableName);
            }
        } catch (Exception re) {
            if (!shouldCommit) {
                try {
                    m_insertStatement.close();
                } catch (SQLException se) {
                }
            }
            m_jobHistory.updateJobFailed(re.getMessage());
            throw new PssInternalException(re, re.getMessage() + " in table: " + m_tableName);
        }
    }

    /**
     * Called just before the commit is executed. Needed to assist in cases like STATISTICS inserts.
     * @throws PssInternalException 
     */
    protected void doPreCommit() throws SQLException, PssInternalException {
    }

    /**
     * Takes characters 0-3, 5-6, 8-9, 11-12 and 14-15 of the formatted GMT end time and drops the
     * separators, so it relies on formatGMT keeping those fixed positions.
     */
    public static String getPartitionName(final long sliceStartTime) {
        long partEndTime = StsSummaryController.getPartitionEndTime(sliceStartTime);
        String partitionEndTime = PsDateFormat.formatGMT(partEndTime);

        // The format is _YYYYMMDD_hhmm
        StringBuffer sb = new StringBuffer("_");
        sb.append(partitionEndTime.substring(0, 4));
        sb.append(partitionEndTime.substring(5, 7));
        sb.append(partitionEndTime.substring(8, 10));
        sb.append('_');
        sb.append(partitionEndTime.substring(11, 13));
        sb.append(partitionEndTime.substring(14, 16));
        return sb.toString();
    }

    @Override
    public void cleanup() throws PssInternalException {
        // The statement is still open only when commitRows never ran to its finally block, so the
        // job is marked failed.
        if (m_insertStatement != null) {
            try {
                m_jobHistory.updateJobFailed("Unhandled Exception");
                m_insertStatement.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Check if need to add partition, for the loader's table.
     * 
     * If a missing partition is detected we do not want to have more than one
     * thread to enter the critical section of adding partitions.
     * So we check if the purge process is already running for that purpose.
     * If yes we do not need to run it again. 
     * @param se the exception of the failed load
     * @throws PssInternalException
     */
    protected void checkMissingPartition(SQLException se) throws PssInternalException {
        checkMissingPartition(se, m_tableName);
    }

    /**
     * Check if need to add partition.
     * 
     * If a missing partition is detected we do not want to have more than one
     * thread to enter the critical section of adding partitions.
     * So we check if the purge process is already running for that purpose.
     * If yes we do not need to run it again. 
     * @param se the exception of the failed load
     * @param tableName the table that failed to load
     * @throws PssInternalException
     */
    protected void checkMissingPartition(SQLException se, String tableName) throws PssInternalException {
        logger.fine("Failed to load into table " + tableName + " due to: " + se.getMessage() +
                ". SQL Code: " + se.getErrorCode());
        // Only error codes listed as "partition-not-exists" for this DBMS type start the purge.
        // Any other error returns without action.
        if (m_ech.isInListSqlCode(m_pwDbmsType, null, se.getErrorCode(), "partition-not-exists")) {
            // Partition Missing
            // Run STS Purge in adding partitions mode
            if (m_isAddPartitionActive) {
                // Check outside of sync to avoid the overhead
                // Do nothing if we are already active
                return;
            }
            // Threads that reach the lock while a purge is running wait and then re-check the
            // flag. Threads arriving while the flag is set return at the unlocked check.
            synchronized (s_addPartitionLock) {
                if (!m_isAddPartitionActive) {
                    try {
                        // Set the trigger, signaling other threads not to add partitions
                        m_isAddPartitionActive = true;
                        StsPurge.stsPurge(null, tableName, 1, false);
                    } finally {
                        // Reset in finally so a failing purge does not stop later partition
                        // checks.
                        m_isAddPartitionActive = false;
                    }
                }
            }
        }

    }

    /**
     * Concurrent first calls may each read the pool attribute. On failure the value stays null so
     * the next call retries, and the cause is rethrown unchecked.
     */
    public static String getPwDbmsType() {
        if (m_pwDbmsType == null) {
            try {
                ConnectionManager cm = ConnectionManager.getInstance();
                m_pwDbmsType = cm.getPoolAttribute("pw", "type");
                m_ech = ErrorCodesHolder.getInstance();
            } catch (Exception e) {
                m_pwDbmsType = null; // Make sure to retry
                throw new RuntimeException("Failed to get PW DBMS type due to: " + e.getMessage(), e);
            }
        }
        return m_pwDbmsType;
    }
    
    /**
     * Correlation tables belong to the Insight pull (alarm 74) and all others to the servers pull
     * (alarm 73). getLoader and doPreCommit find the job group by this id.
     */
    protected static int getAlarmId(final String tableName) throws PssInternalException {
        if (StsLoaderTypeNoMemory.isCorrelation(tableName)) {
            return StsLoadSmartLinkPullProcess.ALARM_ID;
        } 
        return StsLoadServersPullPwProcess.ALARM_ID;  
    }
    
    /**
     * Returns a timestamp which is based on a milliseconds time as a GMT (used for load)
     * @param receivedTimeMillis the milliseconds time
     * @return a timestamp of the time in milliseconds as a GMT   
     * @throws PssInternalException
     */
    private Timestamp getReceivedTimestamp(final long receivedTimeMillis) throws PssInternalException {
        Timestamp receivedTimestamp = null;
        try {
            // Round-trips the time through its GMT text form, and a parse failure is wrapped.
            receivedTimestamp = PsDateFormat.parse(PsDateFormat.formatGMT(receivedTimeMillis));
        } catch (ParseException pe) {
            throw new PssInternalException(pe);
        }
        return receivedTimestamp;
    }
}
