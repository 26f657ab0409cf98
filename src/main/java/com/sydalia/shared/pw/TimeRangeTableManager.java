package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.partition.PartitionUtilitySQL2005;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**  Allows access and update to PS_PWTR_TABLE_RANGE table, which maintains min and max timestamp for PW performance statistics tables. <br>
 * The constructor accepts a Connection, PW instance ID,table name and summary level value. This class will create an entry in the PS_PWTR_TABLE_RANGE if a row does not exist.<br>
 * Min and max timestamp are obtained when the entry is created for the first time. 
 * PWTR_START_TIMESTAMP and PWTR_END_TIMESTAMP are updated based on the data loaded. PWTR_FIRST_LOAD is set together with the start timestamp. <br> 
 *
 */

public class TimeRangeTableManager{

	private static final String PWTR_START_TIMESTAMP = "PWTR_START_TIMESTAMP";

	private static final String PWTR_END_TIMESTAMP="PWTR_END_TIMESTAMP";

	/**
	 * Rows are looked up by instance and table only; PWTR_SUMMARY_LEVEL is read but not matched,
	 * while the updates below also match it.
	 */
	private static final String GET_INFO = "SELECT " +
		"PWTR_PWII_ID, PWTR_TABLE_NAME, PWTR_SUMMARY_LEVEL, " + 
		PWTR_START_TIMESTAMP + "," + PWTR_END_TIMESTAMP +  
		" FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ?";

	private static final String DELETE_TRTM = "DELETE FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ?";

	private static final String UPDATE_START_TIME = "UPDATE PS_PWTR_TABLE_RANGE " +
		"SET PWTR_START_TIMESTAMP = ?, PWTR_FIRST_LOAD = ? " +
		"WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ? AND PWTR_SUMMARY_LEVEL = ?";

	private static final String UPDATE_END_TIME = "UPDATE PS_PWTR_TABLE_RANGE " +
		"SET PWTR_END_TIMESTAMP = ? " +
		"WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ? AND PWTR_SUMMARY_LEVEL = ?";

	private static final String UPDATE_RANGE = "UPDATE PS_PWTR_TABLE_RANGE " +
		"SET PWTR_START_TIMESTAMP = ?, PWTR_FIRST_LOAD = ? , " +
		"PWTR_END_TIMESTAMP = ? " +
	"WHERE PWTR_PWII_ID=? AND PWTR_TABLE_NAME=? AND PWTR_SUMMARY_LEVEL = ?";

	// Need to check PS_INEN_ENVIRONMENT for RTA instance ID
	private static final String IS_INSTANCE_EXIST = "SELECT 1 FROM PW_PWII_INSTANCE_ID WHERE PWII_ID = ?";
	private static final String IS_ENV_EXIST = "SELECT 1 FROM PS_INEN_ENVIRONMENT WHERE INEN_ID = ?";
	private static final String INSERT_TABLE_INFO = "INSERT INTO PS_PWTR_TABLE_RANGE(PWTR_PWII_ID, PWTR_TABLE_NAME, PWTR_START_TIMESTAMP, PWTR_END_TIMESTAMP, PWTR_SUMMARY_LEVEL) values(?,?,?,?,?)";

	private Connection m_conn;
	/**
	 * -1 until the constructor runs; may become 0 when the ID is an environment ID rather than a
	 * PW instance.
	 */
	private int m_instanceId = -1;
	private String m_tableName;
	private int m_summaryLevel;
	private Timestamp m_startTime;
	private Timestamp m_endTime;
	/**
	 * Set on read or insert, cleared on delete; it decides between insert and update.
	 */
	private boolean m_rowExists; // store row exist or not in DB
	private final boolean m_isInstanceExists; // store instance exists or not in DB
	
	//logger
	static Logger logger = LogService.loadLogger("com.sydalia.shared.pw",
			null /*Component*/,
			"IN" /* Product */,
			"INBA" /* Component Type*/,
			null /* Version */,
			null /* Build Number */,
			false /* Use Console Handler */,
			null /* Locale */);
	
    /**
     * Creates the manager and loads the table range entry, creating it in PS_PWTR_TABLE_RANGE
     * from the table's min and max timestamps if it does not exist yet.
     * Auto-commit is switched off on the given connection.
     *
     * @param conn The SQL connection
     * @param pwiiId The PW instance ID
     * @param tableName The table for which start and end timestamp stats should be maintained
     * @param summaryLevel indicates if it is base data or 10min/60min roll-up
     * 
     * @throws PssInternalException if the instances does not exist
     */
    public TimeRangeTableManager(Connection conn, int pwiiId, String tableName, int summaryLevel) throws PssInternalException {
		m_conn = conn;
		try {
			// With auto-commit off, changes made on m_conn by this class are kept only when the
			// caller commits; updateMinStartTime is the only method here that commits.
			m_conn.setAutoCommit(false);
		} catch (SQLException sqle) {
			throw new PssInternalException(
					logger.getMSGTranslation(
					"2050160"/* BANNERID*/,
					null,
					new Object[] {
							m_tableName,
							Integer.toString(m_instanceId),
							Integer.toString(m_summaryLevel)
					}),
					sqle);
  		}
		m_instanceId = pwiiId;
		m_tableName = tableName;
		m_summaryLevel = summaryLevel;
		// m_instanceId must be assigned before this call, because the check may reset it to 0 for
		// an environment ID; assigning it afterwards would undo that mapping.
		m_isInstanceExists = isInstanceExist(m_instanceId);
		// Always enforce instance exist check
		// run getInfo to populate member data if instance exist
		getInfo();
	}
    
    /**
     * Constructor with additional parameter
     * @param testExistence
     * if true, getInfo() runs to populate member data even when the instance does not exist in DB
     * @throws PssInternalException
     */
    public TimeRangeTableManager(Connection conn, int pwiiId, String tableName, int summaryLevel, boolean testExistence) throws PssInternalException {
		// Unlike the other constructor, auto-commit is left as the caller set it.
		m_conn = conn;
		m_instanceId = pwiiId;
		m_tableName = tableName;
		m_summaryLevel = summaryLevel;
		m_isInstanceExists = isInstanceExist(m_instanceId);
		// testExistence forces getInfo, but getInfo still throws for a nonzero instance that does
		// not exist, so only a missing instance 0 gets past it.
		if (m_isInstanceExists||testExistence) {
			getInfo();
		}
	}
    /**
     *
     * @return whether the PW instance or environment exists in the DB
     *
     */
	public boolean  isInstanceExist() {
		// Cached at construction; not queried again.
		return m_isInstanceExists;
	}
	
	 /**
     * Gets information from the PS_PWTR_TABLE_RANGE table.
     *
     */
	 
	private void getInfo() throws PssInternalException {
		// Throw PssInternalException if instance does not exist
		
		if ((m_instanceId!=0)&&(!isInstanceExist()))
			throw new PssInternalException(
								logger.getMSGTranslation(
								"2050058" /*BANNERID*/,
								null,
								new Object[] { new Integer(m_instanceId)}
		                        ));
		// Instance 0 passes the existence check even when neither table holds it, since
		// environment IDs are mapped to 0.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = m_conn.prepareStatement(GET_INFO);
			pstmt.setInt(1, m_instanceId);
			pstmt.setString(2, m_tableName);
			rs = pstmt.executeQuery();
			// Check if the table range has been created, if not create it.
			if(rs.next()) {
				m_startTime = rs.getTimestamp(PWTR_START_TIMESTAMP);
				m_endTime = rs.getTimestamp(PWTR_END_TIMESTAMP); 
				m_rowExists=true;
				// A stored end with no start causes both bounds to be recomputed from the data
				// table; a row with both null is kept as it is.
				if ((m_startTime==null)&&(m_endTime!=null))
					updateMinMaxFromTable();
			}
			else {
				// Closed before createTimeRange opens further statements; the finally block closes
				// them a second time, which JDBC defines as having no effect.
				rs.close();
				pstmt.close();
				createTimeRange();
				return;
			}
			rs.close();
			pstmt.close();
		} 
		catch (SQLException sqle) {
		        logger.log(Level.CONFIG, "2050323", null, new Object[] {GET_INFO},sqle);
				throw new PssInternalException(
								logger.getMSGTranslation(
								"2050160",
								null,
								new Object[] {
										m_tableName,
										Integer.toString(m_instanceId),
										Integer.toString(m_summaryLevel)
								}),
								sqle);
		}
	
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
					logger.log(Level.CONFIG,"Unable to close the statement",e);
				}
			}
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch(SQLException e)
				{
					logger.log(Level.CONFIG,"Unable to close the statement",e);
				}
			}
		}
	}

	/**
	 * Returns true when the ID is in PW_PWII_INSTANCE_ID, or when it is only in
	 * PS_INEN_ENVIRONMENT. In the second case m_instanceId is set to 0, so every later min/max
	 * query scans the whole table with no instance filter, and the range row is stored under ID 0.
	 * Returns false only when neither table has the ID.
	 */
	private boolean isInstanceExist(int pwiiId) throws PssInternalException {
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rset = null;
		ResultSet rset1 = null;
		boolean exist = true;
		try
		{
			pstmt = m_conn.prepareStatement(IS_INSTANCE_EXIST);
			pstmt.setInt(1, pwiiId);
			rset = pstmt.executeQuery();
			if(!rset.next()) {
				pstmt1 = m_conn.prepareStatement(IS_ENV_EXIST);
				pstmt1.setInt(1, pwiiId);
				rset1 = pstmt1.executeQuery();
			if (!rset1.next())
				exist = false;
			else
				m_instanceId=0;
			rset1.close();
			pstmt1.close();
			}
			pstmt.close();
			rset.close();
		} catch (SQLException sqle) {
			try {
				if (pstmt != null)
					pstmt.close();
				if (pstmt1 != null)
					pstmt1.close();
				if (rset != null)
					rset.close();
				if (rset1 != null)
					rset1.close();
				}
			catch (SQLException e) {
				logger.log(Level.CONFIG, "Unable to close the statement", e);
			}
			logger.log(Level.CONFIG, "2050323", null, new Object[] {IS_INSTANCE_EXIST},sqle);
			throw new PssInternalException(
						   logger.getMSGTranslation(
								   "2050160",
								   null,
								   new Object[] {
								           m_tableName,
										   Integer.toString(m_instanceId),
								   	       Integer.toString(m_summaryLevel)
								   }),
								   sqle);
		}
		return exist;
	}
	
	private void createTimeRange(Timestamp sTime, Timestamp eTime)
		throws PssInternalException
	{
		PreparedStatement pstmt = null;
		Connection conn2 = null;
		try{
			// m_conn must be a ConnectionTimestamp, or this cast throws ClassCastException. The
			// insert runs on another connection from the same pool, outside the transaction of
			// m_conn.
			String poolName = ((ConnectionTimestamp)m_conn).getPoolName();
			conn2 = ConnectionManager.getInstance().getConnection(poolName);
			// The cache takes the new values before the insert, so they stay set even if the
			// insert fails or hits a duplicate key.
			m_startTime = sTime ;
			m_endTime = eTime ;
			pstmt = conn2.prepareStatement(INSERT_TABLE_INFO);
			pstmt.setInt(1, m_instanceId);
			pstmt.setString(2, m_tableName);
			// With no start timestamp both columns are stored as NULL, even if eTime is set.
			if ( null != m_startTime) {
				pstmt.setTimestamp(3, m_startTime);
				pstmt.setTimestamp(4, m_endTime);
			}
			else{
				pstmt.setNull(3, Types.TIMESTAMP);
				pstmt.setNull(4, Types.TIMESTAMP);
			}
			pstmt.setInt(5, m_summaryLevel);
			pstmt.executeUpdate();
			m_rowExists=true;
		}
		catch (SQLException sqle) {
			// primary key constraint violation can happen
			// if another caller inserted the same row concurrently;
			// just discard the exception
			if (sqle.getErrorCode()==1) return;
			// Error code 1 is taken as the duplicate-key case and has already returned early;
			// m_rowExists then stays false, so a later update tries the insert again. Only other
			// errors reach this point.
			logger.log(Level.CONFIG, "2050323", null, new Object[] {INSERT_TABLE_INFO},sqle);
			throw new PssInternalException( logger.getMSGTranslation(
					"2050160",
					null,
					new Object[] {
							m_tableName,
							Integer.toString(m_instanceId),
							Integer.toString(m_summaryLevel)
					}),
					sqle);
		}
		catch (ConnectionPoolException cpe)
		{
			throw new PssInternalException( logger.getMSGTranslation(
					"2050160",
					null,
					new Object[] {
							m_tableName,
							Integer.toString(m_instanceId),
							Integer.toString(m_summaryLevel)
					}),
					cpe);
		}
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
					logger.log(Level.CONFIG,"Unable to close the statement",e);
				}
				pstmt = null;
			}	
			if (conn2!=null) {
				try {
				ConnectionManager.getInstance().freeConnection(conn2);
				} catch (Exception e) {
					logger.log(Level.CONFIG,"Unable to close the connection",e);
				}
			}
		}
	}

	private void createTimeRange()
		throws PssInternalException
	{
		String sqlQuery = null;
		// Columns are named after four characters of the table name: for PW_ORAC_ACTIONS_H,
		// substring(3, 7) is ORAC, giving ORAC_TIMESTAMP and ORAC_PWII_INSTANCE_ID. A name shorter
		// than 7 characters throws StringIndexOutOfBoundsException.
		String shortTableName = m_tableName.substring(3, 7);
		PreparedStatement pstmt = null;
		Connection conn2 = null;
		ConnectionManager cm = null;
		
		try
		{
		String poolName = ((ConnectionTimestamp)m_conn).getPoolName();
		cm = ConnectionManager.getInstance();
		conn2 = ConnectionManager.getInstance().getConnection(poolName);
		
		 //Checks whether the DBMS is using composite partition or not
		boolean isPFLocks = false;
		// The dialect is taken from the pool named pw, not from the pool m_conn came from.
		String dbmsType = cm.getPoolType("pw");
		if (dbmsType.equals("mssql")) {
		    // MSSQL	
		    isPFLocks = PartitionUtilitySQL2005.isCompositePartition(((ConnectionTimestamp) m_conn).getPoolVersion(), ((ConnectionTimestamp) m_conn).getPoolType());
			
			if ( m_instanceId == 0 )
			{
				sqlQuery =
					"SELECT MIN(" + shortTableName + "_TIMESTAMP)," +
					" MAX(" + shortTableName + "_TIMESTAMP) " +
					"FROM " + m_tableName;

				// With composite partitioning on MSSQL the min/max query runs on conn2 instead of
				// m_conn; Oracle always uses m_conn.
				if(isPFLocks) {
				    //This opens a different connection where the query needs to be executed
				    pstmt = conn2.prepareStatement(sqlQuery);
				} else {
				    //Same connection
				    pstmt = m_conn.prepareStatement(sqlQuery);
				}

			}
			else 
			{
				sqlQuery =
						"SELECT MIN(" + shortTableName + "_TIMESTAMP)," +
						" MAX(" + shortTableName + "_TIMESTAMP) " +
						"FROM " + m_tableName + " WHERE " + shortTableName + "_PWII_INSTANCE_ID = ? ";
				
				if(isPFLocks) {
				    //This opens a different connection where the query needs to be executed
				    pstmt = conn2.prepareStatement(sqlQuery);
				} else {
				    //Same connection
				    pstmt = m_conn.prepareStatement(sqlQuery);
				}
				pstmt.setInt(1, m_instanceId);
			}
		} 
		else if(dbmsType.equals("oracle")) {
		    //Oracle
			if ( m_instanceId == 0 )
			{
				sqlQuery =
					"SELECT ( SELECT MIN(" + shortTableName + "_TIMESTAMP) FROM " + m_tableName + ")," +
					"( SELECT MAX(" + shortTableName + "_TIMESTAMP) FROM " + m_tableName + ") FROM DUAL";
				pstmt = m_conn.prepareStatement(sqlQuery);

			}
			else
			{
				sqlQuery =
				"SELECT ( SELECT MIN(" + shortTableName + "_TIMESTAMP) FROM " + m_tableName + " WHERE " + shortTableName + "_PWII_INSTANCE_ID = ?)," +
				"( SELECT MAX(" + shortTableName + "_TIMESTAMP) FROM " + m_tableName + " WHERE " + shortTableName + "_PWII_INSTANCE_ID = ?) FROM DUAL";
				pstmt = m_conn.prepareStatement(sqlQuery);
				pstmt.setInt(1, m_instanceId);
				pstmt.setInt(2, m_instanceId);

				
			}   
		} else {
		    throw new PssInternalException(dbmsType + " is not a valid dbms type.");
		}
			
		// MIN and MAX without GROUP BY always return one row; with no matching data both columns
		// are null.
		ResultSet result = pstmt.executeQuery();
		if (result.next()){
			m_startTime = result.getTimestamp(1);
			m_endTime = result.getTimestamp(2);
		}
		// The statement is closed before conn2 goes back to the pool, since it may belong to
		// conn2; conn2 is then nulled so the finally block does not free it a second time.
		pstmt.close();
		ConnectionManager.getInstance().freeConnection(conn2);
		conn2 = null;
		// The insert fetches its own pooled connection.
		createTimeRange(m_startTime, m_endTime);
		}
		catch (SQLException sqle) {
	        logger.log(Level.CONFIG, "2050323", null, new Object[] {sqlQuery},sqle);
			throw new PssInternalException( logger.getMSGTranslation(
					"2050160",
					null,
					new Object[] {
							m_tableName,
							Integer.toString(m_instanceId),
							Integer.toString(m_summaryLevel)
					}),
					sqle);
		}
		catch (ConnectionPoolException cpe)
		{
			throw new PssInternalException( logger.getMSGTranslation(
					"2050160",
					null,
					new Object[] {
							m_tableName,
							Integer.toString(m_instanceId),
							Integer.toString(m_summaryLevel)
					}),
					cpe);
		}
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
					logger.log(Level.CONFIG,"Unable to close the statement",e);
				}
				pstmt = null;
			}	
			if (conn2 != null){
				try{
				ConnectionManager.getInstance().freeConnection(conn2);
				} catch(Exception e){
					logger.log(Level.CONFIG,"Unable to close the connection",e);
				}
			}
		}
	}
	
	  /**
     * Updates the start and end time for this instance already existing in PS_PWTR_TABLE_RANGE
     *
     * @param sTime The start time to update
     * @param eTime The end time to update
     * @throws PssInternalException if the instances does not exist
     *
     */
	public void updateTimeRange(Timestamp sTime, Timestamp eTime) throws PssInternalException
	{
		PreparedStatement pstmt = null;
		Connection conn2 = null;
		
		try
		{
			// With no row yet, the values are inserted as given instead of updated.
			if (!rowExists())
			{
 				//This is the first entry for this instance table range
				createTimeRange(sTime, eTime);
			}
			else
			{
				// The update runs on a connection from the pw pool rather than on m_conn, outside
				// the transaction of m_conn.
				conn2 = ConnectionManager.getInstance().getConnection("pw");
				pstmt = conn2.prepareStatement(UPDATE_RANGE);
				// sTime fills both PWTR_START_TIMESTAMP and PWTR_FIRST_LOAD.
				if(sTime==null){
					pstmt.setNull(1, Types.TIMESTAMP);
					pstmt.setNull(2, Types.TIMESTAMP);
				}
				else {
					pstmt.setTimestamp(1, sTime);
					pstmt.setTimestamp(2, sTime);
				}
				if(eTime==null)
					pstmt.setNull(3, Types.TIMESTAMP);
				else
					pstmt.setTimestamp(3, eTime);
				
				pstmt.setInt(4, m_instanceId);
				pstmt.setString(5, m_tableName);
				pstmt.setInt(6, m_summaryLevel);
				pstmt.executeUpdate();
				// The cache changes only after executeUpdate succeeds; on an exception it keeps
				// the old values.
				m_startTime = sTime;
				m_endTime = eTime;
				pstmt.close();
			}
		}
		catch (SQLException sqle)
		{
			throw new PssInternalException( logger.getMSGTranslation(
										    "2050160",
											null,
											new Object[] {
													m_tableName,
													Integer.toString(m_instanceId),
													Integer.toString(m_summaryLevel)
											}),
											sqle);
		}
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
					logger.log(Level.CONFIG,"Unable to close the statement",e);
				}
			}	
			if (conn2!=null)
				ConnectionManager.getInstance().freeConnection(conn2);
		}
	}
	
  
    /**
     * update the end date of Summary table.
     *
     * @param eTime The end time to update
     * @throws PssInternalException if there is an SQL Exception
     */
	public synchronized void updateEndTimeRange(Timestamp eTime) throws PssInternalException
	{
		PreparedStatement pstmt = null;
		
		// With no row, the range is computed from the data table and eTime is not used.
		if (!rowExists()) {
			createTimeRange();
		}
		else {		
			try
			{
				// i tracks the placeholder index, so the setter order must match the column order
				// of UPDATE_END_TIME.
				int i=0;			
				// Runs on m_conn without committing; the caller's commit makes it permanent when
				// auto-commit is off.
				pstmt = m_conn.prepareStatement(UPDATE_END_TIME);
				if (eTime==null)
					pstmt.setNull(++i,Types.TIMESTAMP);			
				else
					pstmt.setTimestamp(++i,eTime);	
				pstmt.setInt(++i, m_instanceId);
				pstmt.setString(++i, m_tableName);
				pstmt.setInt(++i, m_summaryLevel);
				
				pstmt.executeUpdate();
				m_endTime=eTime;
				
			}
			catch(SQLException sqle)
			{
		        logger.log(Level.CONFIG, "2050323", null, new Object[] {UPDATE_END_TIME},sqle);
				throw new PssInternalException( logger.getMSGTranslation(
												"2050160",
												null,
												new Object[] {
														m_tableName,
														Integer.toString(m_instanceId),
														Integer.toString(m_summaryLevel)
												}),
												sqle);
			}
			finally
			{
				if (pstmt != null)
				{
					try
					{
						pstmt.close();
						pstmt=null;
					}
					catch (SQLException e)
					{
						logger.log(Level.CONFIG,"Unable to close the statement",e);
					}
				}	
			}
		}
	}
	
	  /**
     * update the Start date of Summary table for the summary level
     *
     * @param sTime The start time to update
     * @throws PssInternalException in case of an SQL Exception
     */
	public synchronized void updateStartTimeRange(Timestamp sTime) throws PssInternalException
	{
		PreparedStatement pstmt = null;
		
		// As in updateEndTimeRange, a missing row is computed from the data table and sTime is not
		// used.
		if (!rowExists()) {
			createTimeRange();
		}
		else {		
			try
			{
				int i=0;			
				// Runs on m_conn without committing; sTime fills both PWTR_START_TIMESTAMP and
				// PWTR_FIRST_LOAD.
				pstmt = m_conn.prepareStatement(UPDATE_START_TIME);
				if (sTime==null){
					pstmt.setNull(++i,Types.TIMESTAMP);	
					pstmt.setNull(++i,Types.TIMESTAMP);
				}
				else
				{
					pstmt.setTimestamp(++i,sTime);
					pstmt.setTimestamp(++i,sTime);
				}
				pstmt.setInt(++i, m_instanceId);
				pstmt.setString(++i, m_tableName);
				pstmt.setInt(++i, m_summaryLevel);
				
				pstmt.executeUpdate();
				m_startTime=sTime;
			}
			catch(SQLException sqle)
			{
		        logger.log(Level.CONFIG, "2050323", null, new Object[] {UPDATE_START_TIME},sqle);
				throw new PssInternalException( logger.getMSGTranslation(
												"2050160",
												null,
												new Object[] {
														m_tableName,
														Integer.toString(m_instanceId),
														Integer.toString(m_summaryLevel)
												}),
												sqle);
			}
			finally
			{
				if (pstmt != null)
				{
					try
					{
						pstmt.close();
						pstmt=null;
					}
					catch (SQLException e)
					{
						logger.log(Level.CONFIG,"Unable to close the statement",e);
					}
				}	
			}
		}
	}
	
	 /**
     *  clear the cached start and end date
     */
	
	public synchronized void clearStatement() throws PssInternalException
	{
		// Only the cached values are cleared; the database row and m_rowExists stay, and
		// checkIfTimestampIsLoaded returns false until new values are set.
		m_startTime = null;
		m_endTime = null;
	}
	
	 /**
     * Returns the start date for this object
     * @return Start date
     */
	public Timestamp getStartDate() throws PssInternalException
	{
		return m_startTime;
	}
	
  
    /**
     * Returns the end date for this object
     * @return End date
     */
	public Timestamp getEndDate() throws PssInternalException
	{
		return m_endTime;
	}
	

	
    /**
	* @return table name associated with this object
	*/

	public String getTableName()
	{
		return m_tableName;
	}
	
   /**
 	* @return current pwii id associated with this object
	*/
 
	public int getInstanceId()
	{
		// 0 when an environment ID was given.
		return m_instanceId;
	}
	
   /**
 	* @return summary level
	*/
 
	public int getSummaryLevel()
	{
		return m_summaryLevel;
	}
	
	
     /**
       * Returns the highest instance below this one that has a partition range for this table
       * @return that instance, or 0 if there is none
       */
         
	public int getMaxInstanceOfTable() throws PssInternalException
	{
		PreparedStatement pstmt = null;
		final String sqlText = "SELECT MAX(PWPR_PWII_ID) FROM PS_PWPR_PARTITION_RANGE " +
		"WHERE PWPR_TABLE_NAME=? AND PWPR_PWII_ID < ? ";
		
		try
		{
			pstmt = m_conn.prepareStatement(sqlText);
			pstmt.setString(1, m_tableName);
			pstmt.setInt(2,m_instanceId);
			ResultSet rset = pstmt.executeQuery();
			
			// MAX over no rows returns SQL NULL, which getInt reads as 0, so 0 means no lower
			// instance has a partition range.
			int inst =0;
			if(rset.next() ) {
				inst = rset.getInt(1) ;
			}
			rset.close();
			pstmt.close();
			return inst;
		}
		catch (SQLException sqle)
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
					logger.log(Level.CONFIG,"Unable to close the statement",e);
				}
			}
			logger.log(Level.CONFIG, "2050323", null, new Object[] {sqlText},sqle);
			throw new PssInternalException( logger.getMSGTranslation(
											"2050160",
											null,
											new Object[] {
													m_tableName,
													Integer.toString(m_instanceId),
													Integer.toString(m_summaryLevel)
											}),
											sqle);
		}
	}
	
	
    /**
      * update MIN and MAX timestamp of a pw table for the instance id
     */ 
    
    public synchronized void updateMinMaxFromTable() throws PssInternalException {
		String sqlQuery = null;
		String shortTableName = m_tableName.substring(3, 7);	
		PreparedStatement pstmt = null;
		ConnectionManager cm = null;
		try
		{
            cm = ConnectionManager.getInstance();
            String dbmsType = cm.getPoolType("pw");
            if (dbmsType.equals("mssql")) {
                // MSSQL
				if ( m_instanceId == 0 ) {
					// WITH(NOLOCK) lets the scan read rows not yet committed without waiting on
					// locks held by loaders.
					sqlQuery = "SELECT MIN(" + shortTableName + "_TIMESTAMP)," + "MAX(" + shortTableName +
					"_TIMESTAMP) " + "FROM " + m_tableName + " WITH(NOLOCK)";
					pstmt = m_conn.prepareStatement(sqlQuery);
				} 
				else {
					sqlQuery = "SELECT MIN(" + shortTableName + "_TIMESTAMP)," + "MAX(" + shortTableName +
					"_TIMESTAMP) " + "FROM " + m_tableName + " WITH(NOLOCK)" + " WHERE " + shortTableName +
					"_PWII_INSTANCE_ID = ?";
					pstmt = m_conn.prepareStatement(sqlQuery);
					pstmt.setInt(1, m_instanceId);
				}
			} 
            else if (dbmsType.equals("oracle")) {
                //ORACLE
                if (m_instanceId == 0)
                {
                    // The Oracle form selects two scalar subqueries from DUAL, so the instance ID
                    // is bound once for each.
                    sqlQuery = "SELECT ( SELECT MIN(" + shortTableName + "_TIMESTAMP) FROM " + m_tableName + ")," + "( SELECT MAX(" +
                    shortTableName + "_TIMESTAMP) FROM " + m_tableName + ") FROM DUAL";
                    pstmt = m_conn.prepareStatement(sqlQuery);
                    
                }
                else
                {
                    sqlQuery = "SELECT ( SELECT MIN(" + shortTableName + "_TIMESTAMP) FROM " + m_tableName + " WHERE " +
                    shortTableName + "_PWII_INSTANCE_ID = ?)," + "( SELECT MAX(" + shortTableName + "_TIMESTAMP) FROM " + m_tableName +
                    " WHERE " + shortTableName + "_PWII_INSTANCE_ID = ?) FROM DUAL";
                    pstmt = m_conn.prepareStatement(sqlQuery);
                    pstmt.setInt(1, m_instanceId);
                    pstmt.setInt(2, m_instanceId);
					
                    
                }
            } else {
                throw new PssInternalException(dbmsType + " is not a valid dbms type.");
            }
			ResultSet result = pstmt.executeQuery();
			Timestamp tMin = null; 
			Timestamp tMax = null;
			if (result.next())
			{
				tMin= result.getTimestamp(1);
				tMax= result.getTimestamp(2);
			}
			pstmt.close();
			// The stored range is replaced by the table's min and max, or inserted if no row
			// exists; nulls from an empty table are stored as nulls.
			updateTimeRange(tMin, tMax);
		}
		catch (SQLException sqle)
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
					logger.log(Level.CONFIG,"Unable to close the statement",e);
				}
			}
			logger.log(Level.CONFIG, "2050323", null, new Object[] {sqlQuery},sqle);
			throw new PssInternalException( logger.getMSGTranslation(
											"2050160",
											null,
											new Object[] {
													m_tableName,
													Integer.toString(m_instanceId),
													Integer.toString(m_summaryLevel)
											}),
											sqle);
		}
	}
    
    
    /**
     * Updates the MIN and MAX timestamp of a pw table for the instance id
     * Caller supplies the loaded table and temp table to get min max from
     * @param tempTable
     */
	public synchronized void updateMinMaxFromTempTable(String tempTable, String loadedTable) throws PssInternalException {
		String sqlQuery = null;
		// The column prefix comes from loadedTable, so tempTable must use the same column names.
		// The stored range is replaced with the temp table's min and max rather than widened.
		String shortTableName = loadedTable.substring(3, 7);	
		PreparedStatement pstmt = null;
		ConnectionManager cm = null;

		try
		{
            cm = ConnectionManager.getInstance();
            String dbmsType = cm.getPoolType("pw");
            if (dbmsType.equals("mssql")) {
                // MSSQL
				if ( m_instanceId == 0 ) {
					sqlQuery = "SELECT MIN(" + shortTableName + "_TIMESTAMP)," + " MAX(" +
					shortTableName + "_TIMESTAMP) " + "FROM " + tempTable;
					pstmt = m_conn.prepareStatement(sqlQuery);
				} 
				else {
					sqlQuery = "SELECT MIN(" + shortTableName + "_TIMESTAMP)," +
					"MAX(" + shortTableName + "_TIMESTAMP) FROM " + tempTable + " WHERE " + shortTableName +
					"_PWII_INSTANCE_ID = ?";
					pstmt = m_conn.prepareStatement(sqlQuery);
					pstmt.setInt(1, m_instanceId);
				}
			} else if (dbmsType.equals("oracle")) {
				// Oracle
				if (m_instanceId == 0)
				{
					sqlQuery = "SELECT ( SELECT MIN(" + shortTableName + "_TIMESTAMP) FROM " + tempTable + ")," +
					"( SELECT MAX(" + shortTableName + "_TIMESTAMP) FROM " + tempTable + ") FROM DUAL";
					pstmt = m_conn.prepareStatement(sqlQuery);
				}
				else
				{
					sqlQuery = "SELECT ( SELECT MIN(" + shortTableName + "_TIMESTAMP) FROM " +
					tempTable + " WHERE " + shortTableName + "_PWII_INSTANCE_ID = ?)," + "( SELECT MAX(" +
					shortTableName + "_TIMESTAMP) FROM " + tempTable + " WHERE " + shortTableName + "_PWII_INSTANCE_ID = ?) FROM DUAL";
					pstmt = m_conn.prepareStatement(sqlQuery);
					pstmt.setInt(1, m_instanceId);
					pstmt.setInt(2, m_instanceId);					
				}
			} else {
				throw new PssInternalException(dbmsType + " is not a valid dbms type.");
			}
			ResultSet result = pstmt.executeQuery();
			Timestamp tMin = null; 
			Timestamp tMax = null;
			if (result.next())
			{
				tMin = result.getTimestamp(1);
				tMax = result.getTimestamp(2);
			}
			pstmt.close();
			updateTimeRange(tMin, tMax);
		}
		catch (SQLException sqle)
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
					logger.log(Level.CONFIG, "Unable to close the statement", e);
				}
			}
			logger.log(Level.CONFIG, "2050323", null, new Object[] {sqlQuery},sqle);
			throw new PssInternalException( logger.getMSGTranslation(
											"2050160",
											null,
											new Object[] {
													m_tableName,
													Integer.toString(m_instanceId),
													Integer.toString(m_summaryLevel)
											}),
											sqle);
		}
	}
	
	/**
	 * Sets the start timestamp of this range to the minimum timestamp found in the table,
	 * commits and reloads the range. If no start timestamp results, min and max are
	 * taken from the table again.
	 * @param tablePref - column prefix of the table
	 */
	public void updateMinStartTime(String tablePref) throws SQLException
	{
		Statement stmt = null;
		try{			
			String sqlText = "";
			// Values are concatenated into the SQL text, so tablePref must be the column prefix of
			// m_tableName. The update matches every summary level of this instance and table.
			if (m_instanceId == 0)
				sqlText = "UPDATE PS_PWTR_TABLE_RANGE SET " +
						PWTR_START_TIMESTAMP+"= " +
						" (SELECT MIN("+tablePref+"_TIMESTAMP) FROM "+m_tableName+") " +
						"WHERE PWTR_TABLE_NAME='" + m_tableName + "' AND PWTR_PWII_ID=" + m_instanceId;
			else
				sqlText = "UPDATE PS_PWTR_TABLE_RANGE SET " +
						PWTR_START_TIMESTAMP+"= " +
						" (SELECT MIN("+tablePref+"_TIMESTAMP) FROM "+m_tableName+" " +
						"WHERE "+tablePref+"_PWII_INSTANCE_ID="+ m_instanceId + ") " +
						"WHERE PWTR_TABLE_NAME='" + m_tableName + "' AND PWTR_PWII_ID=" + m_instanceId;

			stmt = m_conn.createStatement();
			stmt.execute(sqlText);
			stmt.close();
			// The commit covers everything pending on m_conn, not just this update.
			m_conn.commit();
			// Reloads the cache from the row; if the table held no matching rows the start is
			// still null and both bounds are recomputed.
			getInfo();
			if(getStartDate() == null){
		    	   //Table updated rows with null min & max
		    	   updateMinMaxFromTable();
		    }
		}
		catch(SQLException sqle)
		{
			// SQL errors go to the caller, while a PssInternalException from the reload or
			// recompute is swallowed, leaving the cache as it was at that point.
			throw sqle;
		}
		catch(PssInternalException pss)
		{	//ignored
		}
		finally {
			try{
				if (stmt != null)
					stmt.close();
			} catch(SQLException sq){
				//ignore
			}
		}
	}
	
   /**
     * Checks whether the given timestamp lies within the start and end time of this object
     * @param timeToCheck the timestamp to check
     * @return a boolean value
     * @throws PssInternalException
     */
	public boolean checkIfTimestampIsLoaded(Timestamp timeToCheck)
	throws PssInternalException
	{
		// Bounds are inclusive and a null bound is open: with start 10:00 and end 11:00, both
		// 10:00 and 11:00 count as loaded, 11:00:00.001 does not. With both null nothing counts as
		// loaded. A null timeToCheck throws NullPointerException once any bound is set.
		if(null == getStartDate() &&
				null == getEndDate())
		{

			return false;
		}
		else if (null == getStartDate() && timeToCheck.after(getEndDate()))
		{

			return false;
		}
		else if (null == getEndDate()&& timeToCheck.before(getStartDate()))
		{

			return false;
		}
		else if ((null != getEndDate() && timeToCheck.after(getEndDate())) || (null != getStartDate() && timeToCheck.before(getStartDate())))
		{

			return false;
		}
		else
		{

			return true;
		}
	}
	
	 /**
     * Delete the current range instance for table
     */
	public void deleteTableRange() throws PssInternalException
	{
		PreparedStatement pstmt = null;

		try
		{
			pstmt = m_conn.prepareStatement(DELETE_TRTM);
			pstmt.setInt(1, m_instanceId);
			pstmt.setString(2, m_tableName);
			pstmt.executeUpdate();
			pstmt.close();
			// Cleared so the next update inserts a new row instead of updating a missing one.
			m_rowExists=false;
		}
		catch (SQLException sqle)
		{
			try
			{
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException e)
			{
				logger.log(Level.CONFIG,"Unable to close the statement",e);
			}

			throw new PssInternalException(
				logger.getMSGTranslation(
					"2050160",
					null,
					new Object[] {
							m_tableName,
							Integer.toString(m_instanceId),
							Integer.toString(m_summaryLevel)
					}),
					sqle);
		}
	}	

	 /**
     * Delete range instance for table
     *
     * @param conn The connection to be passed
     * @param instId The pwii instance ID
     * @param tabName The table name to be deleted
     */
	public static void deleteTableRange(Connection conn, int instId, String tabName) throws PssInternalException
	{
		PreparedStatement pstmt = null;

		try
		{
			pstmt = conn.prepareStatement(DELETE_TRTM);
			pstmt.setInt(1, instId);
			pstmt.setString(2, tabName);
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException sqle)
		{
			try
			{
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException e)
			{
				logger.log(Level.CONFIG,"Unable to close the statement",e);
			}
			// A fixed 10 fills the summary level slot of the message, as no level is passed in.
			throw new PssInternalException(
				logger.getMSGTranslation(
					"2050160",
					null,
					new Object[] {
						tabName,
						Integer.toString(instId),
						Integer.toString(10)
					}),
					sqle);
		}
	}	

	/** 
	* Does this Time Range Table entry exist in the database
	* @return whether row exists in table
	*/
	public boolean rowExists() {
		return m_rowExists;
	}
	
	/**
	 * Builds one manager for a sample table, which creates its range row when missing.
	 */
	public static void main(String[] args) throws Exception {
		ConnectionManager mng = ConnectionManager.getInstance();
		new TimeRangeTableManager(mng.getConnection("pw"), 2222, "PW_ORAC_ACTIONS_H", 20);
		System.exit(0);
	}
}
