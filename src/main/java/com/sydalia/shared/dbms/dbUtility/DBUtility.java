package com.sydalia.shared.dbms.dbUtility;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database specific utilities, created per database type by {@link #handlerFactory(String)}.
 * 
 */
public abstract class DBUtility {

	/**
	 * Holds configuration for using paritions.
	 * This is determined by checkUsePartition()
	 */
	public static Boolean m_usePartition = null;
	
	/**
	 * Holds information whether or not we use enterprise edition
	 * It is determined also using the registry key and other info
	 */
	public static Boolean m_enterpriseEdition = null;
	
	/**
	 * Used to save the database version string to determine the 
	 * enterprise edition versus workgroup edition
	 */
	public static String m_databaseEdition = null;
	
	/**
	 * Matched case-insensitively as a substring of the edition string, so any longer edition text
	 * containing it counts.
	 */
	public static String ENTERPRISE_EDITION = "Enterprise Edition";
	
	/**
	 * Registry key to check to determine if partitions should be used on version 8
	 */
	public static final String IS_PW_USE_PARTITIONS_ON_VERSION_8="registry/products/pw/upgrade/parameters/use-partitions-on-version-8_0";
	
	/**
	 * Matching is exact and case-sensitive; any other dbType returns null, and a null dbType
	 * throws NullPointerException.
	 */
	public static DBUtility handlerFactory(String dbType){
		DBUtility instance = null;
	       
	        /**
	         * create instance of appropriate handler
	         */
	    if(dbType.equals("oracle"))
	        instance = new OracleUtility();

	    else if(dbType.equals("mssql"))
	        instance = new SQLSeverUtility();

	    else if(dbType.equals("udb"))
	               instance = new UdbUtility();

	    return instance;
		
	}
	
	/**
	 * This method determines if we got Enterprise DB edition. It is done by checking
	 * the result of the database specific edition query (see getDBEditionQuery())
	 * and the registry key IS_PW_USE_PARTITIONS_ON_VERSION_8.
	 * 
	 * @param conn A connection to the PW database
	 * 
	 * @return true in case we got enterprise edition, false otherwise.
	 */
	public synchronized boolean isEnterpriseEdition(Connection conn)throws SQLException, ConnectionPoolException, PssInternalException{
		// First check whether we already have the enterprise edition value
		if( m_enterpriseEdition != null ) {
			// The cache is static, so the first answer from any subclass instance is returned for
			// every later call, whatever conn is passed.
			return m_enterpriseEdition.booleanValue();
		}

		String edition = getDatabaseEdition(conn);
		// Both conditions are required; the registry value must equal "true" exactly, so "TRUE"
		// gives false.
		if( (  EnhancedString.upper(edition)
			      .indexOf(EnhancedString.upper(ENTERPRISE_EDITION)) 
			   >-1)
		    && QuickRegistry.getValue(IS_PW_USE_PARTITIONS_ON_VERSION_8).equals("true")){
			// A false result is cached too, so the edition query and registry are never consulted
			// again.
			m_enterpriseEdition = Boolean.valueOf(true);
		} else {
			m_enterpriseEdition = Boolean.valueOf(false);
		}
		
	return m_enterpriseEdition.booleanValue();

	} // end of isEnterpriseEdition()

	/**
	 * Get the database edition string
	 * 
	 * @param conn If null, look for the default "pw" pool
	 * @return the database edition string
	 */
	public String getDatabaseEdition(Connection conn) throws SQLException, ConnectionPoolException {
		

		// First check whether we already have the database edition value
		if( m_databaseEdition != null ) {
			// Static and shared by all subclasses; if the query returned no row it stays null and
			// the query runs again next time.
			return m_databaseEdition;
		}

		Statement		stmt		= null;
		ResultSet		rset		= null;
		ConnectionManager	cm		= null;
		Connection 		connection 	= null;

		try {
			// Only a null conn borrows from the "pw" pool, which the finally block returns; a
			// caller's connection is left open.
			if( conn == null ) {
				// Get DB Pool descriptor
				cm = ConnectionManager.getInstance();
				connection = cm.getConnection("pw");
				stmt = connection.createStatement();
			} else {
				stmt = conn.createStatement();
			}
			
			rset = stmt.executeQuery(getDBEditionQuery());

			// Only the first column of the first row is read; further rows are ignored.
			if(rset.next())
				m_databaseEdition = rset.getString(1);
			
			return m_databaseEdition;
		} catch(ConnectionPoolException cpe) {
			// Only pool errors are rewrapped; SQLException passes through unchanged.
			throw new ConnectionPoolException("ERROR unable to get pool information.", cpe);
		} finally {
			// Close failures are swallowed so they cannot replace the result or the original
			// exception.
			if( rset != null ) {
				try{ rset.close(); }catch(SQLException sq){ }
			}

			if( stmt != null ) {
				try{ stmt.close(); }catch(SQLException sq){ }
			}

			
			// cm is set only on the borrowed-connection path.
			if(cm != null){
	    			cm.freeConnection(connection);
				connection = null;
			}
		} // finally
	} // end getDatabaseEdition()
	
	/**
	 * Get the select statement to determine the edition of the db
	 * 
	 * @return the select statement string
	 */
	public abstract String getDBEditionQuery();
	

	
	/**
	 * determines whether we should use partitions
	 * 
	 * @return true if partitions should be used, false otherwise
	 * 
	 */
	public synchronized boolean isUsedPartition(Connection conn) throws SQLException, PssInternalException {

		// First check whether we already have the usePartition value.
		if(m_usePartition != null) {
			return m_usePartition.booleanValue();
		}

		// If checkUsePartition throws, m_usePartition stays null and the next call retries.
		m_usePartition = Boolean.valueOf(checkUsePartition(conn));
		return m_usePartition.booleanValue();
	} 
	
	
	/**
	 * Perform checking for use of partitions or not
	 * 
	 * @param conn database connection
	 * @return true if partitions should be used, false otherwise
	 */
	protected abstract boolean checkUsePartition(Connection conn)throws SQLException, ConnectionPoolException, PssInternalException ;
	
	/**
	 * This method checks the volume free space needed by the database.
	 * 
	 * @param conn
	 * @param logSizeNeededMB    -- The size of log needed to be availble in FG based Device
	 * @param dataSizeNeededMB   -- the size of non-log data needed to be available in FG based Device
	 * 
	 * @return true if enough space exists
	 * 
	 */
	protected abstract boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB)throws SQLException, ConnectionPoolException, PssInternalException;
	
} // end of DB Abstract
