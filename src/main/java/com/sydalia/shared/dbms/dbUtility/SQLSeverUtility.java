/*
 * Supplies the SQL Server parts of DBUtility. The edition text comes from
 * serverproperty('Edition'). Partitions are used only when isEnterpriseEdition is true and
 * PartitionUtilitySQL2005 accepts the product version read from JDBC metadata. The free-space
 * check runs the checkVolumeFreeSpace stored procedure with the two sizes. When given a null
 * connection, both checks borrow one from the "pw" pool and hand it back in finally.
 */
package com.sydalia.shared.dbms.dbUtility;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.partition.PartitionUtilitySQL2005;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLSeverUtility extends DBUtility {

	public static final String QUERY_DATABASE_EDITION ="select cast (serverproperty ('Edition') as varchar)"; 
	
	public static final String QUERY_VOLUME_FREE_SPACE = "exec checkVolumeFreeSpace"; 
	
	@Override
	public String getDBEditionQuery(){
		 
		    return QUERY_DATABASE_EDITION; 
	}
	
	@Override
	protected boolean checkUsePartition(Connection conn)throws SQLException, ConnectionPoolException, PssInternalException {
		
		ConnectionManager	cm		= null;
		Connection 		con		= null;
		DatabaseMetaData dbData = null; 
			
		try{
		    // A pooled connection is borrowed only in this branch; otherwise cm stays null, so the
		    // finally block never frees a connection the caller owns.
		    if( conn == null ) {
		        // Get DB Pool descriptor
		        cm = ConnectionManager.getInstance();
		        con = cm.getConnection("pw");
	
		            // The pool is checked only after getConnection has returned; an undefined pool
		            // ends in a ConnectionPoolException, which the catch below wraps.
		            if(cm.isPoolDefined("pw"))
		                dbData = con.getMetaData();
		            else
		                throw new ConnectionPoolException("ERROR connection pool name " + "pw" + " is not defined in pools defintion");
			        String dbVersion = dbData.getDatabaseProductVersion();
		            	// The borrowed connection is passed on, so a first call to
		            	// getDatabaseEdition runs its query on it instead of taking another from
		            	// the pool.
		            	return isEnterpriseEdition(con) && PartitionUtilitySQL2005.isSQL2005(dbVersion, "mssql");
		        
		    } else {
		        dbData = conn.getMetaData();
		        String dbVersion = dbData.getDatabaseProductVersion();
		        return isEnterpriseEdition(conn) && PartitionUtilitySQL2005.isSQL2005(dbVersion, "mssql");
		    }
		} catch(ConnectionPoolException cpe) {
			throw new ConnectionPoolException(
							  "ERROR unable to get pool information."
							  , cpe);
		} finally {
			if(cm != null){
	    			cm.freeConnection(con);
				con = null;
			}
		}
	}

	// 	Stored procedure is expected to return "true" if the required free space exists.
	//    Any failure while checking is treated as enough space.
	@Override
	protected boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB)throws SQLException, ConnectionPoolException, PssInternalException {
		
		ConnectionManager	cm		= null;
		Statement		stmt		= null;
		ResultSet		rset		= null;
		
		StringBuffer query = new StringBuffer(QUERY_VOLUME_FREE_SPACE); 
		    // Example: sizes 100 and 4000 give the statement "exec checkVolumeFreeSpace 100,4000".
		    query.append(" " + logSizeNeededMB + "," + dataSizeNeededMB);

		    try{
		    	if( conn == null ) {
		    		// Get DB Pool descriptor
		    		cm = ConnectionManager.getInstance();
		    		// Reassigning the parameter lets both cases share the code below; the finally
		    		// block frees it only when cm shows it was borrowed here.
		    		conn = cm.getConnection("pw");
		    		
		    			if(cm.isPoolDefined("pw"))
		    				;
		    			else
		    				throw new ConnectionPoolException("ERROR connection pool name " + "pw" + " is not defined in pools defintion");
		    		} 
		    	
		    	stmt  = conn.createStatement();
		    	
		    	rset =  stmt.executeQuery(query.toString());
		    	
		    	// The return value of next() is ignored; with no row, getString throws, and the
		    	// catch below handles that.
		    	rset.next(); 
		    	if(rset.getString(1).equals("true"))
		    		return true;
		    	else 
		    		return false; 
		    	
		    } catch(Throwable t) {
		    	t.printStackTrace(); 
		    	return true; 
		    }finally{
				if(cm != null){
		    			cm.freeConnection(conn);
					conn = null;
				}
			}
	}
	
	public static void main(String [] args) throws Exception {
		
		SQLSeverUtility su = new SQLSeverUtility(); 
		// Runs the check on a pooled connection asking for 100 MB of log and 4000 MB of data
		// space.
		su.checkVolumeFreeSize(null, 100, 4000); 
	}
}
