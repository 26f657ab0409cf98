/*
 * Supplies the Oracle parts of DBUtility: the edition text is the BANNER column of the first row
 * from v$version, the partition decision is isEnterpriseEdition alone, and the volume check
 * reports enough space without querying.
 */
package com.sydalia.shared.dbms.dbUtility;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleUtility extends DBUtility{

	public static final String QUERY_DATABASE_EDITION ="select BANNER from v$version"; 
	@Override
	public String getDBEditionQuery(){
	    return QUERY_DATABASE_EDITION; 
	}
	
        @Override
	protected boolean checkUsePartition(Connection conn)throws SQLException, ConnectionPoolException, PssInternalException {
		return isEnterpriseEdition(conn); 
	
	}

	@Override
	protected boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB)throws SQLException, ConnectionPoolException, PssInternalException {
		
		// Oracle makes no space query; callers always get true here.
		return true; 
	}
}
