package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.pw.ErrorCodesHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Hands out sequence values from blocks reserved in PS_PWSQ_SEQUENCES. Each database round trip
 * reserves alloc unit times increment values, and the rest are served from memory.
 */
public class SequenceGenerator {
    private ConnectionManager cm = null;
    private final String m_id;
    private long nextVal = 0;
    private long allocated = 0;
    private int m_increment = 1; // default value
    private int direction = 1;
    /**
     * Generators keyed by sequence id followed by pool name. It is read and written only inside
     * the synchronized static getGenerator methods.
     */
    private static HashMap<String, SequenceGenerator> ht = new HashMap<String, SequenceGenerator>();

    private String m_poolName = null;

    private long m_firstValue = 1000; // default value
    private int m_allocationUnit = 10000; // default value

    private final static String UPDATE_COMMAND
        = "UPDATE PS_PWSQ_SEQUENCES "
          + "SET PWSQ_ALLOCATED = PWSQ_ALLOCATED + (PWSQ_ALLOC_UNIT * PWSQ_INCREMENT) "
          + "WHERE PWSQ_ID = {pss cast(VARCHAR,?)} ";

    private final static String SELECT_COMMAND
        = "SELECT PWSQ_ALLOCATED, PWSQ_INCREMENT, PWSQ_ALLOC_UNIT "
          + "FROM PS_PWSQ_SEQUENCES "
          + "WHERE PWSQ_ID = {pss cast(VARCHAR,?)}";

    private final static String INSERT_COMMAND
        = "INSERT INTO PS_PWSQ_SEQUENCES(PWSQ_ID, PWSQ_FIRST_VALUE, "
          + "PWSQ_INCREMENT, PWSQ_ALLOC_UNIT, PWSQ_ALLOCATED) "
          + "VALUES(?, ?, ?, ?, ?)";

    private final static String CHECK_IF_EXISTS_COMMAND
        = "SELECT 1 FROM PS_PWSQ_SEQUENCES WHERE PWSQ_ID = {pss cast(VARCHAR,?)}";

    private SequenceGenerator(String id,
                              String poolName,
                              long firstValue,
                              int increment,
                              int allocationUnit) {
        m_id = id;
        m_poolName = poolName;
        m_firstValue = firstValue;
        m_increment = increment;
        m_allocationUnit = allocationUnit;
    }

    /**
     * Creates a Sequence Generator according to the given details
     * @param id the ID of the Sequence Generator
     * @param firstValue the first value of the sequence
     * @param increment the increment between contiguous values
     * @param allocationUnit allocation unit
     * @throws SQLException
     * @throws ConnectionPoolException
     */
    public static void create(String id,
                              long firstValue,
                              int increment,
                              int allocationUnit)
        throws SQLException, ConnectionPoolException {

        // Runs against the default "pw" generator. The row is inserted only if absent, so an
        // existing row keeps its stored values.
        SequenceGenerator.getGenerator(id).create(firstValue, increment,
                                                  allocationUnit, null);
    }

    /**
     * Creates a Sequence Generator according to the given details in the database of the generator's pool.
     * @param firstValue the first value of the sequence
     * @param increment the increment between contiguous values
     * @param allocationUnit allocation unit
     * @param pconn the transactional connection to use for the creation
     * @throws SQLException
     * @throws ConnectionPoolException
     */
    private void create(long firstValue,
                        int increment,
                        int allocationUnit,
                        Connection pconn)
        throws SQLException, ConnectionPoolException {

        Connection conn = pconn;
        if (conn == null) {
            if (cm == null) {
                cm = ConnectionManager.getInstance();
            }
            conn = cm.getConnection(m_poolName);
        }

        // The pool type is only needed to classify a failed insert as a duplicate key in the catch
        // block.
        String poolType = null;
        if (conn instanceof ConnectionTimestamp) {
            poolType = ((ConnectionTimestamp)conn).getPoolType();
        } else {
            poolType = cm.getPoolType("pw");
        }
        PreparedStatement pstmt = null;
        try {
            ((ConnectionTimestamp) conn).setActivatePres(true);

            pstmt = conn.prepareStatement(CHECK_IF_EXISTS_COMMAND);
            pstmt.setString(1, m_id);
            // Insert only when no row exists, so creating the same sequence twice leaves the first
            // settings in place.
            if (!(pstmt.executeQuery()).next()) {
                pstmt = conn.prepareStatement(INSERT_COMMAND);
                pstmt.setString(1, m_id); // id
                pstmt.setLong(2, firstValue); // first_value
                pstmt.setInt(3, increment); // increment
                pstmt.setInt(4, allocationUnit); // alloc_unit
                // Stored one step before the first value so that the first block begins exactly at
                // firstValue.
                pstmt.setLong(5, firstValue - increment); // allocated
                pstmt.executeUpdate();
            }

            pstmt.close();
            ((ConnectionTimestamp) conn).setActivatePres(false);
            if (pconn == null) cm.freeConnection(conn);
        } catch (Exception e) {
            if (pstmt != null) pstmt.close();
            if ((pconn == null) && (conn!=null)) {
                ((ConnectionTimestamp) conn).setActivatePres(false);
                cm.freeConnection(conn);
            }
            // A unique-index error means a concurrent caller inserted the same row, so it is
            // swallowed. If the error codes cannot be loaded, the error is rethrown.
            if (e instanceof SQLException) {
                ErrorCodesHolder ec = null;
                try {
                    ec = ErrorCodesHolder.getInstance();
                } catch (Exception exceptionIwishToIgnoreForGodSake) {
                }
                if ((null == ec) || (!ec.isUniqueIndexSqlCode(poolType,
                                                              m_poolName,
                                                              ((SQLException) e).getErrorCode())))
                    throw (SQLException) e;
            } else if (e instanceof ConnectionPoolException) {
                throw (ConnectionPoolException) e;
            } else {
                throw (RuntimeException) e;
            }
        }
    }

    /**
     * Returns the next value in the sequence
     *
     * @return the next value in the sequence
     * @throws SQLException
     * @throws ConnectionPoolException
     */
    public synchronized long next() throws SQLException,
    ConnectionPoolException {

        // The block is used up once nextVal reaches allocated. Multiplying by direction makes the
        // same test work for descending sequences.
        if (direction * nextVal < direction * allocated) {
            nextVal += m_increment;
        } else {
            if (cm == null) {
                cm = ConnectionManager.getInstance();
            }
            Connection conn = cm.getConnection(m_poolName);
            String type = cm.getPoolType(m_poolName);
            // Outside hsql, autocommit is turned off so the reservation and any row creation
            // commit together below.
            if (!type.equals("hsql")) {
                conn.setAutoCommit(false);
            }
            PreparedStatement pstmt = null;
            try {
                ((ConnectionTimestamp) conn).setActivatePres(true);

                pstmt = conn.prepareStatement(UPDATE_COMMAND);
                pstmt.setString(1, m_id); // id
                int updated = pstmt.executeUpdate();

                // No row was updated, so the row is created on this same connection and the
                // reservation is retried.
                if (updated != 1) {
                    create(m_firstValue, m_increment, m_allocationUnit, conn);
                    pstmt.executeUpdate();
                }

                // Commits the reservation before the row is read back.
                conn.commit();
                pstmt.close();
                ((ConnectionTimestamp) conn).setActivatePres(true);
                pstmt = conn.prepareStatement(SELECT_COMMAND);
                pstmt.setString(1, m_id); // id
                pstmt.executeQuery();
                ResultSet rs = pstmt.getResultSet();

                rs.next();
                allocated = rs.getLong(1);
                // The increment stored in the database overrides the one given to the constructor.
                m_increment = rs.getInt(2);
                int alloc_unit = rs.getInt(3);
                // Sign of the increment, either 1 or -1.
                direction = m_increment / Math.abs(m_increment);

                // Start of the block just reserved. With first value 1000, increment 1 and unit
                // 10000, allocated becomes 10999 and nextVal 1000, so 1000 to 10999 are served
                // from memory.
                nextVal = allocated - (alloc_unit * m_increment) + m_increment;

                pstmt.close();
                conn.commit();
                ((ConnectionTimestamp) conn).setActivatePres(false);
                cm.freeConnection(conn);
            } catch (Exception e) {
                if (conn != null){
                    ((ConnectionTimestamp) conn).setActivatePres(false);
                    cm.freeConnection(conn);
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                } else if (e instanceof ConnectionPoolException) {
                    throw (ConnectionPoolException) e;
                } else {
                    throw (RuntimeException) e;
                }
            }
        }
        return nextVal;
    }

    /**
     * Returns a sequence generator with the given ID.
     *
     * @param sequenceId the sequence id of the generator
     * @return a sequence generator with the given ID.
     */
    public static synchronized SequenceGenerator  getGenerator(String sequenceId) {
        return getGenerator(sequenceId, "pw", 1000, 1, 10000);

    }

    /**
     * Returns a sequence generator with the given ID created on the database set by <code>poolName</code>.
     *
     * @param sequenceId the sequence id of the generator
     * @param poolName the database on which to create the sequence if needed
     * @param firstValue the first value of the sequence
     * @param increment the increment between contiguous values
     * @param allocationUnit allocation unit
     * @return a sequence generator with the given ID.
     */
    public static synchronized SequenceGenerator getGenerator(String sequenceId,
                                                              String poolName,
                                                              long firstValue,
                                                              int increment,
                                                              int allocationUnit) {
        // Only the first call for an id and pool pair decides firstValue, increment and
        // allocationUnit. Later calls get the cached generator and their values are ignored.
        SequenceGenerator sg = ht.get(sequenceId + poolName);

        if (sg == null) {
            sg = new SequenceGenerator(sequenceId, poolName, firstValue, increment, allocationUnit);
            ht.put(sequenceId + poolName, sg);
        }

        return sg;
    }

    /**
     * Returns a sequence generator with the given ID.
     * If a sequence with the given ID does not yet exist in the database, it will be created using
     * default parameters.
     *
     * @param sequenceId the sequence id of the generator
     * @param poolName The name of the connection pool that the connection must belong.
     * @return a sequence generator with the given ID.
     */
    public static synchronized SequenceGenerator  getGenerator(String sequenceId, String poolName) {
        return getGenerator(sequenceId, poolName, 1000, 1, 10000);

    }
}
