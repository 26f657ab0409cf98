/*
 * Supplies the UDB parts of DBUtility: the edition query selects a constant from SYSIBM.SYSDUMMY1,
 * partitions follow isEnterpriseEdition alone, and the volume check reports enough space without
 * querying.
 */
package com.sydalia.shared.dbms.dbUtility;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;

public class UdbUtility extends DBUtility{

	public static final String QUERY_IS_ALIVE= "SELECT 1 FROM SYSIBM.SYSDUMMY1"; 
	
	@Override
	public String getDBEditionQuery(){
	 
	    // The single value 1 holds no "Enterprise Edition" text, so an edition read with this
	    // query makes isEnterpriseEdition false.
	    return QUERY_IS_ALIVE; 
	}

	@Override
	protected boolean checkUsePartition(Connection conn)throws SQLException, ConnectionPoolException, PssInternalException {
		return isEnterpriseEdition(conn); 
		
	}

	@Override
	protected boolean checkVolumeFreeSize(Connection conn, int logSizeNeededMB, int dataSizeNeededMB)throws SQLException, ConnectionPoolException, PssInternalException {
		return true; 
	}
}
