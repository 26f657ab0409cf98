package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.HashtableLockManager;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.DateUtil;
import com.sydalia.shared.util.xml.XMLUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * The abstract class for partition handling.
 */
public abstract class PartitionHandler {
	/**
	 * Inserts a row into the partition range table
	 */
	protected static final String INSERT_PARTITION_RANGE = "INSERT INTO PS_PWPR_PARTITION_RANGE "
	        + "(PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) "
	        + "VALUES (?,?,?,?,?,?,?)";

	/**
	 * The instance is bound twice, so a value of 0 matches every instance. Otherwise only rows of
	 * that instance match. The same pattern appears in the queries below.
	 */
	protected static final String DELETE_PARTITION_RANGE = "DELETE FROM PS_PWPR_PARTITION_RANGE WHERE "
	        + "PWPR_TABLE_NAME"
	        + " = {pss cast(VARCHAR,?)} AND "
	        + "PWPR_END_TIMESTAMP"
	        + " = ? AND (" + "PWPR_PWII_ID" + " = ? OR ? = 0)";

	protected static final String UPDATE_PARTITION_RANGE = "UPDATE PS_PWPR_PARTITION_RANGE SET "
	        + "PWPR_PARTITION_NAME"
	        + " = ?, "
	        + "PWPR_START_TIMESTAMP"
	        + " = ?, "
	        + "PWPR_SUMMARY_LEVEL"
	        + " = ? WHERE "
	        + "PWPR_TABLE_NAME"
	        + " = {pss cast(VARCHAR,?)} AND "
	        + "PWPR_END_TIMESTAMP"
	        + " = ? AND (" + "PWPR_PWII_ID" + " = ? OR ? = 0)";

	public static final String PURGE_INFO = "INSERT INTO PS_PWPI_PURGE_INFORMATION"
	        + " ("
	        + "PWPI_PWII_ID"
	        + ","
	        + "PWPI_SUMMARY_LEVEL"
	        + ","
	        + "PWPI_TIME_TO_KEEP"
	        + ", "
	        + "PWPI_TECHNOLOGY"
	        + ","
	        + "PWPI_PARTITION_LEVEL" + ") VALUES (?,?,?,?,?)";

	/**
	 * This matches the row whose range holds the date, start inclusive and end exclusive. The
	 * binds are table, date, date, instance, instance.
	 */
	private static final String GET_PARTITION_BY_DATE_AND_INSTANCE = "SELECT "
	        + "PWPR_TABLE_NAME"
	        + ", "
	        + "PWPR_PARTITION_NAME"
	        + ", "
	        + "PWPR_START_TIMESTAMP"
	        + ", "
	        + "PWPR_END_TIMESTAMP"
	        + ", "
	        + "PWPR_SUMMARY_LEVEL"
	        + " FROM PS_PWPR_PARTITION_RANGE " + " WHERE "
	        + "PWPR_TABLE_NAME"
	        + " = {pss cast(VARCHAR,?)}"
	        + " AND " + "PWPR_START_TIMESTAMP"
	        + " <= ?" + " AND " + "PWPR_END_TIMESTAMP"
	        + " > ?" + " AND (" + "PWPR_PWII_ID"
	        + " = ? OR ? = 0)";

	/**
	 * This picks the row with the latest end at or before the date. The seven binds run in this
	 * order: table, date, instance four times (the two instance filters, outer and inner), then
	 * date for the subquery. Instance 0 matches every instance.
	 */
	private static final String GET_PREV_PARTITION_BY_DATE_AND_INSTANCE = "SELECT "
	        + "PWPR_TABLE_NAME"
	        + ", "
	        + "PWPR_PARTITION_NAME"
	        + ", "
	        + "PWPR_START_TIMESTAMP"
	        + ", "
	        + "PWPR_END_TIMESTAMP"
	        + " FROM PS_PWPR_PARTITION_RANGE T1"
	        + " WHERE "
	        + "PWPR_TABLE_NAME"
	        + " = {pss cast(VARCHAR,?)}"
	        + " AND "
	        + "PWPR_END_TIMESTAMP"
	        + " <= ?"
	        + " AND ("
	        + "PWPR_PWII_ID"
	        + " = ? OR ? = 0)"
	        + " AND "
	        + "PWPR_END_TIMESTAMP"
	        + " = (SELECT MAX("
	        + "PWPR_END_TIMESTAMP"
	        + ") FROM PS_PWPR_PARTITION_RANGE T2 WHERE T1."
	        + "PWPR_TABLE_NAME"
	        + " = T2."
	        + "PWPR_TABLE_NAME"
	        + " AND (T2."
	        + "PWPR_PWII_ID"
	        + " = ? OR ? = 0)"
	        + " AND T2."
	        + "PWPR_END_TIMESTAMP" + " <= ?)";

	/**
	 * This picks the row with the earliest end among rows starting after the date. Its binds
	 * follow the same seven-slot order as the previous-partition query.
	 */
	private static final String GET_NEXT_PARTITION_BY_DATE_AND_INSTANCE = "SELECT "
	        + "PWPR_TABLE_NAME"
	        + ", "
	        + "PWPR_PARTITION_NAME"
	        + ", "
	        + "PWPR_START_TIMESTAMP"
	        + ", "
	        + "PWPR_END_TIMESTAMP"
	        + " FROM PS_PWPR_PARTITION_RANGE T1"
	        + " WHERE "
	        + "PWPR_TABLE_NAME"
	        + " = {pss cast(VARCHAR,?)}"
	        + " AND "
	        + "PWPR_START_TIMESTAMP"
	        + " > ?"
	        + " AND ("
	        + "PWPR_PWII_ID"
	        + " = ? OR ? = 0)"
	        + " AND "
	        + "PWPR_END_TIMESTAMP"
	        + " = (SELECT MIN("
	        + "PWPR_END_TIMESTAMP"
	        + ") FROM PS_PWPR_PARTITION_RANGE T2 WHERE T1."
	        + "PWPR_TABLE_NAME"
	        + " = T2."
	        + "PWPR_TABLE_NAME"
	        + " AND (T2."
	        + "PWPR_PWII_ID"
	        + " = ? OR ? = 0)"
	        + " AND T2."
	        + "PWPR_START_TIMESTAMP" + " > ?)";

	/**
	 * The dbms_specific escape adds WITH (NOLOCK) on mssql only. A partition is identified by
	 * table, instance and its exact end timestamp.
	 */
	public static final String GET_PARTITION_BY_TIME = "SELECT 1 FROM PS_PWPR_PARTITION_RANGE {pss dbms_specific(mssql, "
	        + "8"
	        + ", WITH (NOLOCK))} WHERE "
	        + "PWPR_TABLE_NAME"
	        + " = {pss cast(VARCHAR,?)}"
	        + " AND ("
	        + "PWPR_PWII_ID"
	        + " = ? OR ? = 0"
	        + ") AND "
	        + "PWPR_END_TIMESTAMP" + " = ?";

	public static final String SELECT_TABLE_RANGE_INSTANCES = "select "
	        + "PWTR_PWII_ID"
	        + " from  PS_PWTR_TABLE_RANGE where "
	        + "PWTR_TABLE_NAME" + " = ? ";

	/**
	 * Subclasses set this to their sub-partition lookup query.
	 */
	protected String m_checkSubPartition = "";

	/**
	 * The amount of partitions you can have in each period
	 */
	protected static int partitionFactor = 0;

	private static final String PARTITION_URL = "registry/products/pw/partition/parameters";
	private static final String TMP_PARTITION_URL = "products/dbms/files/tmp/partitionparam.backup";

	/**
	 * The logger
	 */
	protected static final Logger m_logger = LogService.loadLogger(
	        "com.sydalia.shared.partition", null, "IN", "INBA", null, null,
	        false, null, InstanceServersController.getInstance());

	/**
	 * This is static, so setting it changes the pool name for every handler.
	 */
	protected static String connectionPoolName = "pw";

	/**
	 * the connection manager
	 */
	protected ConnectionManager m_cm = null;

	/**
	 * the table name
	 */
	protected String m_tableName = null;

	/**
	 * the technology
	 */
	protected String m_technology = null;

	/**
	 * control the displayed exceptions one a time (for not exhausting the log
	 * file)
	 */
	protected static int lastSqlCode = -1;

	/**
	 * used in conjunction with lastSqlCode to control the displayed exceptions
	 */
	protected static long lastSqlErrorTime = 0;

	/**
	 * Instance ID of current working partition.
	 */
	protected int m_instance;

	/**
	 * The text of last SQL affected exception
	 */
	protected String m_sqlExceptionText = null;

	/**
	 * Lock mechanism
	 */
	protected static final HashtableLockManager m_partitionLockManager = new HashtableLockManager();

	/**
	 * A cache for partition periods, keyed by technology and summary level
	 */
	protected static Hashtable<String, Integer> partitionPeriodsHash = new Hashtable<String, Integer>();

	/**
	 * An empty constructor
	 * 
	 */
	protected PartitionHandler() {

	}

	/**
	 * 
	 * Factory method
	 * 
	 * @param table
	 *            the db table
	 * @param dbType
	 *            the database name
	 * @return the partition handler of the database/table
	 */
	public static PartitionHandler handlerFactory(Table table, String dbType) {
		// The factory returns null for a dbType other than "oracle" or "mssql". If the pool fails,
		// the handler is built with a null connection manager.
		PartitionHandler instance = null;
		ConnectionManager cm = null;
		try {
			cm = ConnectionManager.getInstance();
		} catch (ConnectionPoolException e) {
			// the handler is created without a connection manager
		}
		if (dbType.equals("oracle")) {
			instance = PartitionOracle
			        .oracleHandlerFactory(table, cm);

		} else if (dbType.equals("mssql")) {
			instance = PartitionSqlServer
			        .sqlServerHandlerFactory(table, cm);
		}

		return instance;
	}

	/**
	 * @param instance
	 * @param readConnection The connection that holds the lock on the requested Partition. 
	 * 						 The same connection will be used for the partition creation.
	 * @param rowDate
	 * @param summaryLevel
	 * @return single partition
	 * @throws PssInternalException
	 */
	public Partition createPartition(int instance, Connection readConnection,
	        Timestamp rowDate, int summaryLevel) throws PssInternalException {
		setInstance(instance);

		// Both values are needed: the connection carries the lock and is reused for creation.
		if ((readConnection == null) || (rowDate == null)) {
			throw new PssInternalException(m_logger.getMSGTranslation(
					"2050315", null,
					new Object[] { rowDate, this.m_tableName }));
		}

		Partition requestedPartition = null;
		try {
			// This reads only the in-memory SinglePartitionList. The database range table is not
			// consulted here.
			requestedPartition = getPartitionByDate(readConnection, rowDate,
			        m_instance);
			if (requestedPartition == null) {
				// Create a partition boundary.
				requestedPartition = new Partition();
				// The boundaries are fixed before the name, because getPartitionName receives the
				// partition with its dates already set.
				setPartitionBoundaries(requestedPartition, rowDate,
				        summaryLevel, 0, readConnection);
				// save the summary to which the partition belongs
				requestedPartition.setSummaryLevel(summaryLevel);
				requestedPartition.setInstance(m_instance);
				requestedPartition.setPartitionName(getPartitionName(
				        requestedPartition, m_tableName));
				requestedPartition.setTableName(m_tableName);

				// Creates the partition if it doesn't exists.
				synchronized (this.getSyncObject(requestedPartition
				        .getPartitionName())) {
					// This is a re-check under the per-partition sync object. Two callers can both
					// miss at the first lookup, but only the first one to take the lock creates
					// the partition. The cache is updated before the lock is released, so the
					// second caller's re-check finds it.
					if (getPartitionByDate(readConnection, rowDate, m_instance) == null) {
						createSyncPartition(requestedPartition,
						        readConnection, rowDate, summaryLevel);
						// This makes the new partition visible to getPartitionByDate and
						// purgePartition.
						SinglePartitionList.addPartition(requestedPartition);

						// Import table+partition level statistics for the newly created partition 
				        if (!StatisticsTable.getPartitionLevel(summaryLevel).equals("D"))
				        {
				        	importStatisticsForPartition(requestedPartition, readConnection);
				        }
					}
				}
			}
		} catch (PssInternalException e) {
			throw e;
		}

		return requestedPartition;
	}
	
	protected void setInstance(int instance) {
		this.m_instance = instance;
	}

	protected abstract String getPartitionName(Partition requestedPartition,
	        String table);

	protected abstract void createSyncPartition(Partition requestedPartition,
	        Connection readConnection, Timestamp rowDate, int summaryLevel)
	        throws PssInternalException;
	
	protected abstract void purgeSyncPartition(Partition partitionToDelete, Connection writeCon,
            Timestamp startDate, int inst, boolean deleteInstance) throws PssInternalException; 

	/**
	 * Returns a synchronization object for a specific partition
	 * 
	 * @param partitionName
	 *            The partition name to get a synchronization object for
	 * @return the synchronization object
	 */
	protected abstract Object getSyncObject(String partitionName);

	/**
	 * 
	 * This method creates the necessary partitions by a given inclusive dates.
	 * Since there might be more then one partition for this range, this method
	 * may return more than one partition.
	 * 
	 * Creates the partitions if they are not exists, or return the
	 * exists partitions.
	 * 
	 * @param inst
	 *            the instance
	 * @param con
	 *            DBMS connection
	 * @param startDate
	 *            the inclusive shortest date/time of the required range
	 * @param endDate
	 *            the inclusive longest date/time of the required range
	 * @param summaryLevel
	 *            the summary level on which this row belongs to
	 * @return the partitions covering the range
	 * @throws PssInternalException
	 */
	public List<Partition> createPartition(int inst, Connection con,
	        Timestamp startDate, Timestamp endDate, int summaryLevel)
	        throws PssInternalException {

		Timestamp tempDate = startDate;
		boolean createMore = true;
		Partition newPartition = null;
		ArrayList<Partition> returnedPartitionList = new ArrayList<Partition>();

		// Partition ends are exclusive, so each pass starts at the previous partition's end. For
		// daily partitions, a range from 10:00 on day 1 to 05:00 on day 3 yields the day 1, 2 and
		// 3 partitions. The loop stops because day 3 ends at midnight of day 4, which is after
		// endDate. An endDate that equals a partition end exactly adds one more partition.
		while (createMore) {
			newPartition = createPartition(inst, con, tempDate, summaryLevel);
			returnedPartitionList.add(newPartition);

			// checks whether or not to do one more iteration
			if (endDate.before(newPartition.getEndDate())) {
				createMore = false;
			} else {
				tempDate = newPartition.getEndDate();
			}
		}

		return returnedPartitionList;
	}

	/**
	 * use to log error that are in internal error without repeats
	 * 
	 * @param e
	 *            the exception to log
	 * @param tableName
	 *            the table name
	 * @param inst
	 *            the instance
	 */
	protected static synchronized void logError(Exception e, String tableName,
	        int inst) {
		int sqlCode = -1;
		if (e instanceof SQLException) {
			sqlCode = ((SQLException) e).getErrorCode();
		} else if (e.getCause() instanceof SQLException) {
			sqlCode = ((SQLException) e.getCause()).getErrorCode();
		}

		if (sqlCode == -1) {
			m_logger.log(Level.SEVERE, "2050301", null, null, e);
		} else {
			// The same SQL error code within one message cycle is logged at FINE instead of
			// SEVERE. Only a SEVERE entry resets the code and time, so a steady stream of one
			// error logs SEVERE once per cycle. Errors with no SQL code are always logged SEVERE
			// and leave the state unchanged.
			if ((lastSqlCode == sqlCode)
			        && (lastSqlErrorTime >= System.currentTimeMillis()
			                - m_logger.getMsgCycle())) {
				m_logger.log(
				        Level.FINE,
				        "Got repetitive log: "
				                + m_logger.getMSGTranslation("2050301", null,
				                        null), e);
			} else {
				m_logger.log(Level.SEVERE, "2050301", null, null, e);
				lastSqlCode = sqlCode;
				lastSqlErrorTime = System.currentTimeMillis();
			}
		}

	}

	/**
	 * Sets partition starting and end date.
	 * 
	 * @param partition
	 *            Partition for set date boundaries
	 * @param date
	 *            for set the allocation of the partition boundaries
	 * @throws PssInternalException
	 */
	protected void setPartitionBoundaries(Partition partition, Timestamp date,
	        int summaryLevel, int instance, Connection con)
	        throws PssInternalException {

		// only set partition start and end dates
		String partitionLevel = StatisticsTable.getPartitionLevel(summaryLevel);
		// Each level gives a range with an inclusive start and an exclusive end: one day, one week
		// from the week start, or one month from the month start. Any other level leaves both
		// dates unchanged.
		if (partitionLevel.equals("D")) {
			partition.setStartDate(DateUtil.getStartOfDay(date));

			Timestamp endDate = DateUtil.addDays(partition.getStartDate(), 1);
			partition.setEndDate(endDate);

			m_logger.fine("partition start time: " + partition.getStartDate()
			        + " partition end time: " + partition.getEndDate());

		} else if (partitionLevel.equals("W")) {// week partition
			partition.setStartDate(DateUtil.getFirstDayOfWeekTimestamp(date));
			partition.setEndDate(DateUtil.addWeeks(partition.getStartDate(), 1));
		} else if (partitionLevel.equals("M")) {// month partition
			partition.setStartDate(DateUtil.getFirstDayOfMonthTimestamp(date));
			partition
			        .setEndDate(DateUtil.addMonths(partition.getStartDate(), 1));
		}
	}

	/**
	 * Gets the text that will be used to fetch the retention period.
	 * 
	 * @param summaryLevel
	 *            : int, the summary level.
	 * @return String, the text of the retention SQL.
	 */
	protected abstract String getRetentionText(int summaryLevel);

	/*
	 * Return the partition period in days for the specified summary level.
	 * Throws PssInternalException if the retention query fails.
	 */
	public synchronized int getPartitionPeriodInDays(int summaryLevel,
	        int instance, Connection readCon) throws PssInternalException {
		// The cache key holds only technology and summary level, not the instance. The first
		// lookup for a key therefore fixes the period for every instance until
		// refreshPurgeInformation replaces the map. A result raised to the registry minimum is
		// cached the same way.
		String hashKey = m_technology + "_" + summaryLevel;
		if (partitionPeriodsHash.containsKey(hashKey)) {
			return partitionPeriodsHash.get(hashKey).intValue();
		}

		String selectRetention = getRetentionText(summaryLevel);

		int timeTokeep = 0;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = readCon.createStatement();
			rs = stmt.executeQuery(selectRetention);
			if (rs.next()) {
				timeTokeep = rs.getInt(1);
			}

			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				m_logger.log(Level.CONFIG, "2050099",
				        "Unable to close the statement", null, e);
			}
			m_logger.log(Level.CONFIG, "2050323", null,
			        new Object[] { selectRetention }, sqle);
			throw new PssInternalException(m_logger.getMSGTranslation(
					"2050335", null,
					new Object[] { m_tableName, Integer.toString(instance),
					        Integer.toString(summaryLevel) }), sqle);
		}
		// round the result
		double partitionPeriod = Math.floor((1.0 * timeTokeep * 1.0))
		        / (1.0 * getPartitionFactor());
		// The retention is split into getPartitionFactor() periods and then rounded half up. For
		// example, 90 days with a factor of 4 gives 22.5, which becomes 23. When no retention row
		// is found, timeTokeep stays 0, so the registry minimum decides the result.
		partitionPeriod = Math.round(partitionPeriod);

		// let's make sure it isn't less than period defined in registry
		int minPartitionPeriod = getMinPartitionPeriod(summaryLevel);

		if (partitionPeriod < minPartitionPeriod) {
			// cached so that the query isn't run again for this key
			partitionPeriodsHash.put(hashKey, new Integer(minPartitionPeriod));
			return minPartitionPeriod;
		}

		int returnedValue = (new Double(partitionPeriod)).intValue();

		partitionPeriodsHash.put(hashKey, new Integer(returnedValue));

		return returnedValue;
	}

	/**
	 * 
	 * Returns the start date of this day time
	 * 
	 * @param date
	 *            the date of some day
	 * @return the start date of this day time
	 */
	public static Timestamp getStartOfDay(Timestamp date) {
		// This uses the default time zone of the JVM.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * 
	 * This method returns the previous partition for a given date
	 * 
	 * @param con
	 *            DBMS connection
	 * @param date
	 *            the inclusive date of the required range
	 * @param instance
	 *            the instance
	 * @return the previous partition, or null if there is none
	 * @throws PssInternalException
	 */
	protected Partition getPrevPartitionByDate(Connection con, Timestamp date,
	        int instance) throws PssInternalException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Partition partition = null;

		try {
			((ConnectionTimestamp) con).setActivatePres(true);
			pstmt = con
			        .prepareStatement(GET_PREV_PARTITION_BY_DATE_AND_INSTANCE);

			int i = 0;
			pstmt.setString(++i, this.m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, date);
			pstmt.setInt(++i, instance);
			pstmt.setInt(++i, instance);
			pstmt.setInt(++i, instance);
			pstmt.setInt(++i, instance);
			DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, date);

			rset = pstmt.executeQuery();

			if (rset.next()) {
				partition = new Partition();
				partition.setEndDate(rset.getTimestamp(4));
				partition.setStartDate(rset.getTimestamp(3));
				partition.setPartitionName(rset.getString(2));
			}

			rset.close();
			pstmt.close();
			((ConnectionTimestamp) con).setActivatePres(false);

			return partition;

		} catch (SQLException sqle) {
			((ConnectionTimestamp) con).setActivatePres(false);
			try {
				if (rset != null) {
					rset.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099",
				        "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] { GET_PREV_PARTITION_BY_DATE_AND_INSTANCE }, sqle);
			throw new PssInternalException(m_logger.getMSGTranslation(
					"2050324", null,
					new Object[] { this.m_tableName, date,
					        Integer.toString(instance) }), sqle);
		}

	}

	/**
	 * 
	 * This method returns the next partition for a given date
	 * 
	 * @param con
	 *            DBMS connection
	 * @param date
	 *            the date after which the next partition starts
	 * @param instance
	 *            the instance
	 * @return the next partition, or null if there is none
	 * @throws PssInternalException
	 */
	protected Partition getNextPartitionByDate(Connection con, Timestamp date,
	        int instance) throws PssInternalException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Partition partition = null;

		try {
			((ConnectionTimestamp) con).setActivatePres(true);
			pstmt = con
			        .prepareStatement(GET_NEXT_PARTITION_BY_DATE_AND_INSTANCE);

			int i = 0;
			pstmt.setString(++i, this.m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, date);
			pstmt.setInt(++i, instance);
			pstmt.setInt(++i, instance);
			pstmt.setInt(++i, instance);
			pstmt.setInt(++i, instance);
			DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, date);

			rset = pstmt.executeQuery();

			if (rset.next()) {
				partition = new Partition();
				partition.setEndDate(rset.getTimestamp(4));
				partition.setStartDate(rset.getTimestamp(3));
				partition.setPartitionName(rset.getString(2));
			}

			rset.close();
			pstmt.close();
			((ConnectionTimestamp) con).setActivatePres(false);

			return partition;

		} catch (SQLException sqle) {
			((ConnectionTimestamp) con).setActivatePres(false);
			try {
				if (rset != null) {
					rset.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099",
				        "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] { GET_NEXT_PARTITION_BY_DATE_AND_INSTANCE }, sqle);
			throw new PssInternalException(m_logger.getMSGTranslation(
					"2050324", null,
					new Object[] { this.m_tableName, date,
					        Integer.toString(instance) }), sqle);
		}

	}

	/**
	 * 
	 * This method looks up in the partition range table the partition that
	 * contains the given date.
	 * 
	 * @param con
	 *            DBMS connection
	 * @param date
	 *            the date to look up
	 * @param instance
	 *            the instance
	 * @return the partition, or null if there is none
	 * @throws PssInternalException
	 */
	public Partition getPartitionByDateOld(Connection con, Timestamp date,
	        int instance) throws PssInternalException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Partition partition = null;

		try {
			((ConnectionTimestamp) con).setActivatePres(true);
			pstmt = con.prepareStatement(GET_PARTITION_BY_DATE_AND_INSTANCE);

			int i = 0;
			pstmt.setString(++i, this.m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, date);
			DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, date);
			pstmt.setInt(++i, instance);
			pstmt.setInt(++i, instance);

			rset = pstmt.executeQuery();

			if (rset.next()) {
				partition = new Partition();
				partition.setEndDate(rset.getTimestamp(4));
				partition.setStartDate(rset.getTimestamp(3));
				partition.setPartitionName(rset.getString(2));
				partition.setSummaryLevel(rset.getInt(5));
				partition.setInstance(instance);
			}

			rset.close();
			pstmt.close();
			((ConnectionTimestamp) con).setActivatePres(false);

			return partition;

		} catch (SQLException sqle) {
			try {
				if (rset != null) {
					rset.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099",
				        "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] { GET_PARTITION_BY_DATE_AND_INSTANCE }, sqle);
			((ConnectionTimestamp) con).setActivatePres(false);
			throw new PssInternalException(m_logger.getMSGTranslation(
					"2050324", null,
					new Object[] { this.m_tableName, date,
					        Integer.toString(instance) }), sqle);
		}

	}

	/*
	 * Check if the partition exists in the table PS_PWPR_PARTITION_RANGE.
	 */
	protected boolean isPartitionExist(Connection con, String tableName,
	        int instanceId, Timestamp time) throws PssInternalException {
		((ConnectionTimestamp) con).setActivatePres(true);

		PreparedStatement pstmt = null;
		boolean exists = false;
		ResultSet rset = null;

		try {
			pstmt = con.prepareStatement(GET_PARTITION_BY_TIME);

			pstmt.setString(1, tableName);
			pstmt.setInt(2, instanceId);
			pstmt.setInt(3, instanceId);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 4, time);

			rset = pstmt.executeQuery();
			if (rset.next()) {
				exists = true;
			}

			pstmt.close();
			rset.close();
			((ConnectionTimestamp) con).setActivatePres(false);

			return exists;
		} catch (SQLException sqle) {
			try {
				if (rset != null) {
					rset.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099",
				        "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] { GET_PARTITION_BY_TIME }, sqle);
			((ConnectionTimestamp) con).setActivatePres(false);
			throw new PssInternalException(m_logger.getMSGTranslation(
					"2050324", null,
					new Object[] { this.m_tableName, time,
					        Integer.toString(instanceId) }), sqle);
		}
	}

	/**
	 * 
	 * This method returns the cached partition that contains the given date.
	 * 
	 * @param con
	 *            DBMS connection
	 * @param date
	 *            the date to look up
	 * @param instance
	 *            the instance
	 * @return the partition, or null if there is none
	 */
	public Partition getPartitionByDate(Connection con, Timestamp date,
	        int instance) {
		// The partition level comes from this handler's table name, not from a caller's summary
		// level. The connection argument is not used. A level other than D, W or M leaves
		// startDate null for the cache lookup.
		int summaryLevel = StatisticsTable
		        .getEnumSummaryLevel(this.m_tableName);

		Timestamp startDate = null;
		Timestamp startDateOfWeek = null;
		String partitionLevel = StatisticsTable.getPartitionLevel(summaryLevel);
		if (partitionLevel.equals("D")) {
			startDate = DateUtil.getStartOfDay(date);
			startDateOfWeek = DateUtil.getFirstDayOfWeekTimestamp(startDate);
		} else if (partitionLevel.equals("W")) {
			startDate = DateUtil.getFirstDayOfWeekTimestamp(date);
		} else if (partitionLevel.equals("M")) {
			startDate = DateUtil.getFirstDayOfMonthTimestamp(date);
		}

		Partition part = SinglePartitionList.getPartition(m_tableName,
		        instance, startDate);
		// A daily table can also be covered by a partition starting at the start of the week. The
		// week entry is used only if it ends after the requested day's start. Otherwise the lookup
		// still returns null.
		if ((part == null) && (startDateOfWeek != null)) {
			part = SinglePartitionList.getPartition(m_tableName, instance,
			        startDateOfWeek);
			// in case this week partition doesn't contain the actual date
			if ((part != null) && (!part.getEndDate().after(startDate))) {
				part = null;
			}
		}

		return part;

	}

	/**
	 * @return Returns the ConnectionPoolName.
	 */
	public static String getConnectionPoolName() {
		return connectionPoolName;
	}

	/**
	 * @param connection_pool_name
	 *            The ConnectionPoolName to set.
	 */
	public static void setConnectionPoolName(String connection_pool_name) {
		connectionPoolName = connection_pool_name;
	}

	/**
	 * 
	 * This method merge all inner partitions
	 * 
	 * @param partitionList
	 *            the inner partitions to merge NOTE: the partition will be
	 *            update only in case this changes are needed
	 * @throws PssInternalException
	 *             an SException that indicate internal error. Can't be handled
	 */
	public Partition mergePartitions(Connection alterCon, Connection writeCon,
	        Collection<Partition> partitionList) throws PssInternalException {

		// The array holds the partitions in the collection's iteration order.
		Object srcPartition[] = partitionList.toArray();

		return mergePartitions(alterCon, writeCon, srcPartition);

	}

	/**
	 * 
	 * This method merge all inner partitions
	 * 
	 * @param partitionList
	 *            the inner partitions to merge NOTE: the partition will be
	 *            update only in case this changes are needed
	 * @throws PssInternalException
	 *             an SException that indicate internal error. Can't be handled
	 */
	public abstract Partition mergePartitions(Connection alterCon,
	        Connection writeCon, Object[] partitionList)
	        throws PssInternalException;

	/**
	 * 
	 * @param inst
	 * @param writeCon
	 * @param startDate
	 * @param deleteInstance
	 * @throws PssInternalException
	 */
	public void purgePartition(int inst, Connection writeCon,
	        Timestamp startDate, boolean deleteInstance)
	        throws PssInternalException {
		Partition currentPartition = getPartitionByDate(writeCon, startDate,
		        inst);

		// Only a cached partition that starts exactly at startDate is purged. A date inside a
		// partition does nothing.
		if ((currentPartition != null)
		        && (currentPartition.getStartDate().equals(startDate))) {
			synchronized (getSyncObject(currentPartition.getPartitionName())) {
				// This is a re-check under the sync object, so concurrent purges of one partition
				// run the drop once. The cache entry is removed only after purgeSyncPartition
				// returns without throwing.
				if (getPartitionByDate(writeCon, startDate, inst) != null) {
					purgeSyncPartition(currentPartition, writeCon,
					        startDate, inst, deleteInstance);
					SinglePartitionList.dropPartition(currentPartition);
				}
			}
		}
	}

	/**
	 * 
	 * This method insert data from old partition (by start date) to new one (by
	 * new date) using the select query built with select hints .
	 * 
	 * @param inst
	 * @param con
	 * @param date
	 * @param newPartitionName
	 * @param tableName
	 * @param hints
	 * @return
	 * @throws PssInternalException
	 */
	public abstract int insertDataToOtherPartition(int inst, Connection con,
	        java.sql.Timestamp date, String newPartitionName, String tableName,
	        ArrayList<BindVariable> hints) throws PssInternalException;
	
	/**
	 * 
	 * This method does exchange partition (by new date) 
	 * using the select query built with select hints .
	 * 
	 * @param inst
	 * @param con
	 * @param date
	 * @param maxCount
	 * @param newPartitionName
	 * @param tableName
	 * @param hints
	 * @return
	 * @throws PssInternalException
	 */
	public abstract int exchangePartition(int inst, Connection con,
	        java.sql.Timestamp date, int maxCount, String newPartitionName, String tableName,
	        ArrayList<BindVariable> hints) throws PssInternalException;

	/**
	 * This function return the minimum period for a partition based on the
	 * summary level
	 * 
	 * @param summaryLevel
	 * @return the minimum period in days, 1 if none is defined
	 * @throws PssInternalException
	 */
	protected int getMinPartitionPeriod(int summaryLevel)
	        throws PssInternalException {
		RegistryRequestBuilder rrb = new RegistryRequestBuilder(
		        TMP_PARTITION_URL);
		// The registry is queried on every call; this value is not cached here. It is cached only
		// through partitionPeriodsHash.
		rrb.addGet(91, PARTITION_URL);

		RegistryResponseHandler rh = rrb.sendRequestToFocal();
		Element e;

		e = rh.getResponse(91);
		e = e.getChild("parameters");
		Element periodDefs = e.getChild("period-definition");

		String strSummaryLevel = StatisticsTable.getLevelString(summaryLevel);
		Iterator<Element> periodDefsIterator = XMLUtility.getChildren(periodDefs).iterator();
		while (periodDefsIterator.hasNext()) {
			Element periodDef = periodDefsIterator.next();
			if (periodDef.getAttribute("summary-level").getValue().equals(
			        strSummaryLevel)) {
				int minPeriodInDays = 0;
				try {
					minPeriodInDays = periodDef.getAttribute("period-in-days")
					        .getIntValue();
				} catch (DataConversionException dce) {
					throw new PssInternalException(m_logger.getMSGTranslation(
							"2050322", null,
							new Object[] { strSummaryLevel }), dce);
				}
				return minPeriodInDays;
			}
		}
		// This is used when no period-definition matches the summary level. A matching entry whose
		// period-in-days is not an integer throws instead.
		return 1;
	}

	/**
	 * 
	 * @return the partition factor, read from the registry on first use
	 * @throws PssInternalException
	 */
	protected int getPartitionFactor() throws PssInternalException {
		// Zero means "not yet read". The registry is queried once and the value is then kept for
		// all handlers. Text that is not an integer throws NumberFormatException.
		if (partitionFactor == 0) {
			RegistryRequestBuilder rrb = new RegistryRequestBuilder(
			        TMP_PARTITION_URL);
			rrb.addGet(91, PARTITION_URL);

			RegistryResponseHandler rh = rrb.sendRequestToFocal();
			Element e;

			e = rh.getResponse(91);
			e = e.getChild("parameters");
			Element partitionFactorEl = e.getChild("partition-factor");

			partitionFactor = (new Integer(partitionFactorEl.getText()))
			        .intValue();

			return partitionFactor;
		}
		return partitionFactor;
	}

	/**
	 * Override this method in order to rebuild indexes.
	 */
	public boolean rebuildIndexes(Connection alterCon, String partitionName,
	        String subPartitionName) {
		// The base handler does no index work and always reports success.
		return true;
	}

	/**
	 * Override this method in order to Defragmentation indexes.
	 */
	public boolean defragIndexes(Connection alterCon, String partitionName,
	        String subPartitionName) {
		// This always reports success unless a subclass overrides it.
		return true;
	}

	/*
	 * Clear the purge information hashtable.
	 */
	public synchronized void refreshPurgeInformation() {
		// The next getPartitionPeriodInDays call for each key queries retention and the registry
		// again.
		partitionPeriodsHash = new Hashtable<String, Integer>();
	}

	/*
	 * Check if sub partition exists.
	 */
	protected boolean isSubpartitionExists(Partition partition, Connection readCon)
            throws PssInternalException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Subclasses supply this query text and set its binds through
			// prepareStmtIsSubPartitionExists. The base version of that method binds nothing.
			pstmt = readCon.prepareStatement(this.m_checkSubPartition);
			this.prepareStmtIsSubPartitionExists(pstmt, partition);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				// sub partition exists.
				rs.close();
				pstmt.close();
				return true;
			}
			rs.close();
			pstmt.close();
		} catch (SQLException sqe) {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099",
				        "Unable to close the statement", null, exp);
			}

			throw new PssInternalException(m_logger.getMSGTranslation(
					"2050323", null, new Object[] { this.m_checkSubPartition }),
			        sqe);

		}
		return false;
	}

	/**
	 * Prepare statement for the isSubpartitionExists function.
	 * 
	 * @param pstmt
	 * @param partition
	 * @throws SQLException 
	 */
	protected void prepareStmtIsSubPartitionExists(PreparedStatement pstmt,
	        Partition partition) throws SQLException {

	}
	
	/*
	 * Gets the text that will be used to fetch the retention period if there is no specific instance.
	 * @param summaryLevel
	 * @return String, the text of the retention SQL.
	 */
	
	protected String getRetentionOneLevel(int summaryLevel) {
		// Retention is converted to days with D = 1, W = 7 and M = 30. For example, 4 at level W
		// is 28 days. Only rows for instance 0 are read.
		String selectRetention = "SELECT (" 
				+ "PWPI_TIME_TO_KEEP"
				+ " * (CASE " + "PWPI_PARTITION_LEVEL" + " when 'D' then 1 when 'W' then 7 when 'M' then 30 end)), "
				+ "PWPI_PARTITION_LEVEL" + " FROM "
				+ "PS_PWPI_PURGE_INFORMATION" + " WITH (NOLOCK) WHERE " + "PWPI_PWII_ID" + " = 0" +
				" AND " + "PWPI_TECHNOLOGY" +
				" = " + "'" + m_technology + "'" + " AND "
				+ "PWPI_SUMMARY_LEVEL"  + " = " + summaryLevel;
		return selectRetention;
	}

    protected String getRetentiontTwoLevel(int summaryLevel) {
        
          // Averages retention in days over the middle of the distribution. A row counts only if
          // more than a quarter of the rows are at or below its value and more than a quarter are
          // at or above it. With eight rows holding 1 to 8 days, only 3, 4, 5 and 6 pass, so the
          // result is 4.5. Rows with instance 0 join every row of the instance table, so such a
          // row is weighted once per instance.
          return "SELECT AVG(days) FROM ( " 
                            +"SELECT PWPI_TIME_TO_KEEP * (CASE PWPI_PARTITION_LEVEL when 'D' then 1 when 'W' then 7 when 'M' then 30 end) days "
                            +"FROM  PS_PWPI_PURGE_INFORMATION T1, PW_PWII_INSTANCE_ID T2 "
                            +"WHERE  (PWPI_PWII_ID = PWII_ID OR PWPI_PWII_ID = 0) "
                            +"AND PWPI_TECHNOLOGY = '" 
                            + m_technology 
                            + "'  " 
                            +"AND PWPI_SUMMARY_LEVEL = " + summaryLevel 
                            +"AND ("                                                                        
                                +"SELECT COUNT(*) FROM PS_PWPI_PURGE_INFORMATION T3,  PW_PWII_INSTANCE_ID T4 "
                                +"WHERE (T3.PWPI_PWII_ID = T4.PWII_ID OR T3.PWPI_PWII_ID = 0) "
                                +"AND T3.PWPI_TECHNOLOGY = T1.PWPI_TECHNOLOGY "
                                +"AND T3.PWPI_SUMMARY_LEVEL = T1.PWPI_SUMMARY_LEVEL "
                                +"AND "
                                +"T3.PWPI_TIME_TO_KEEP * (CASE T3.PWPI_PARTITION_LEVEL when 'D' then 1 when 'W' then 7 when 'M' then 30 end)  "
                                +"<=  "
                                +"T1.PWPI_TIME_TO_KEEP * (CASE T1.PWPI_PARTITION_LEVEL when 'D' then 1 when 'W' then 7 when 'M' then 30 end)"
                            +") " 
                            +"> "
                            +"(SELECT count(*) * 0.25 FROM PS_PWPI_PURGE_INFORMATION T3,  PW_PWII_INSTANCE_ID T4  "
                                +"WHERE  (T3.PWPI_PWII_ID = T4.PWII_ID OR T3.PWPI_PWII_ID = 0) "
                                +"AND T3.PWPI_TECHNOLOGY = T1.PWPI_TECHNOLOGY  "
                                +"AND T3.PWPI_SUMMARY_LEVEL = T1.PWPI_SUMMARY_LEVEL) "
                            +"AND " 
                            +"(SELECT COUNT(*) FROM PS_PWPI_PURGE_INFORMATION T3,  PW_PWII_INSTANCE_ID T4 "
                                +"WHERE (T3.PWPI_PWII_ID = T4.PWII_ID OR T3.PWPI_PWII_ID = 0) "
                                +"AND T3.PWPI_TECHNOLOGY = T1.PWPI_TECHNOLOGY  "
                                +"AND T3.PWPI_SUMMARY_LEVEL = T1.PWPI_SUMMARY_LEVEL "
                                +"AND "
                                +"T3.PWPI_TIME_TO_KEEP * (CASE T3.PWPI_PARTITION_LEVEL when 'D' then 1 when 'W' then 7 when 'M' then 30 end) "
                                +">=  "
                                +"T1.PWPI_TIME_TO_KEEP * (CASE T1.PWPI_PARTITION_LEVEL when 'D' then 1 when 'W' then 7 when 'M' then 30 end)"
                            +") " 
                            +"> "
                            +"(SELECT COUNT(*) * 0.25 FROM PS_PWPI_PURGE_INFORMATION T3, PW_PWII_INSTANCE_ID T4 " 
                                +"WHERE (T3.PWPI_PWII_ID = T4.PWII_ID OR T3.PWPI_PWII_ID = 0) "
                                +"AND T3.PWPI_TECHNOLOGY = T1.PWPI_TECHNOLOGY "
                                +"AND T3.PWPI_SUMMARY_LEVEL = T1.PWPI_SUMMARY_LEVEL )" 
                    +") days_avg";
                    
    }

    /**
     * Update start time and end time in PWtrTable(TimeRangeTable)
     * 
     * @param tableName
     *            - table name
     * @param summaryLevel
     *            - summary level
     * @param instance
     *            - instance ID
     * @param con
     *            - connection
     */
    protected static void updateTableRange(String tableName, int summaryLevel,
            int instance, Connection con) throws PssInternalException {
        ResultSet rs = null;
        Statement stmt = null;
        try {
            // Autocommit is switched off here and never committed in this method, so the updates
            // stay in the caller's transaction. A SQLException is dropped without logging.
            con.setAutoCommit(false);
            // Composite partitions and non-mssql databases update the range of the given instance
            // only. Otherwise every instance listed in PS_PWTR_TABLE_RANGE for the table is
            // updated.
            if (PartitionUtilitySQL2005
                    .isCompositePartition(((ConnectionTimestamp) con)
                            .getPoolVersion(),
                            ((ConnectionTimestamp) con).getPoolType())
                    || !DBType.getPWDBType().equalsIgnoreCase("mssql")) {
                TimeRangeTableManager purgeTrtm = new TimeRangeTableManager(con,
                        instance, tableName, summaryLevel);
                purgeTrtm.updateMinMaxFromTable();
            } else {
                PreparedStatement pstmt = con.prepareStatement(SELECT_TABLE_RANGE_INSTANCES);
                // Kept in stmt so that the finally block closes it.
                stmt = pstmt;
                pstmt.setString(1, tableName);
                rs = pstmt.executeQuery();

                while (rs.next()) {
                    int currentInstance = rs.getInt(1);
                    TimeRangeTableManager purgeTrtm = new TimeRangeTableManager(
                            con, currentInstance, tableName, summaryLevel);
                    purgeTrtm.updateMinMaxFromTable();
                }
            }
        } catch (SQLException sqlE) {
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
            }
        }

    }
    
    /**
     * The function returns the partition lock manager
     * 
     * @return the HashTableLockManager object 
     */
    public static HashtableLockManager getPartitionLockManager(){
    	// This is one lock manager shared by every handler.
    	return m_partitionLockManager;
    }
    
    protected void deletePartitionFromPRTable(Partition requestedPartition, int inst, Connection writeCon)
    throws PssInternalException {
    	// Wraps the single partition in an array so one code path serves both overloads.
    	Partition pList[] = new Partition[1];
    	pList[0] = requestedPartition;
    	deletePartitionFromPRTable(pList, inst, writeCon);
    }
    
    protected void deletePartitionFromPRTable(Partition[] partitionList, int inst, Connection writeCon)
    		throws PssInternalException{
        PreparedStatement pstmt = null;
        String curPartitionName = null;

        try {
            ((ConnectionTimestamp) writeCon).setActivatePres(true);
            pstmt = writeCon.prepareStatement(DELETE_PARTITION_RANGE);
            // This records which statement was running, for error text.
            m_sqlExceptionText = DELETE_PARTITION_RANGE;

            // Delete from the PR table
            for (int k = 0; k < partitionList.length; k++) {
                int i = 0;
                curPartitionName = partitionList[k].getPartitionName();
                // The table name and end time identify the row, and the instance filter follows
                // the same 0-matches-all rule.
                pstmt.setString(++i, m_tableName);
                // the end time is unique, as a composite key with the table
                // name in the PR table
                DBUtilities.setPwNotNullableTimestamp(pstmt, ++i,
                        partitionList[k].getEndDate());
                pstmt.setInt(++i, inst);
                pstmt.setInt(++i, inst);
                pstmt.execute();
            }
        } catch (SQLException sqle) {
            m_logger.log(Level.CONFIG, "2050323", null, new Object[] { DELETE_PARTITION_RANGE }, sqle);
            throw new PssInternalException(
					m_logger.getMSGTranslation("2050327", null,
							new Object[] { curPartitionName, this.m_tableName }),
					sqle);
        } finally {
            ((ConnectionTimestamp) writeCon).setActivatePres(false);
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException exp) {
                    m_logger.log(Level.CONFIG, "2050099",
                            "Unable to close the statement", null, exp);
                    // A failed close also throws. If the delete already failed, this exception
                    // replaces the earlier one.
                    throw new PssInternalException(
							m_logger
									.getMSGTranslation("2050327", null, new Object[]{
									        curPartitionName, this.m_tableName }), exp);
                }
            }
        }
    	
    }
    
    /**
     * Import table+partition level statistics for the newly created partition 
     * 
     * @param requestedPartition
     * @param readConnection
     */
    protected void importStatisticsForPartition(Partition requestedPartition, Connection readConnection)
    throws PssInternalException
    {
    	// Action taken by the sub-class
    }
}
