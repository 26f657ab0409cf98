package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.util.Hashtable;

/**
 * Resolves the database type of connection pools.
 */
public class DBType
{
    /**
     * Possible values returned from the getPWDBType() method
     */
    public static final String ORACLE = "oracle";
    public static final String UDB = "udb";
    public static final String MSSQL = "mssql";
    public static final String MYSQL = "mysql";
    public static final String HSQL = "hsql";
    public static final String ASA = "asa";    
    
    private static final String SQLSERVER = "Microsoft SQL Server";
    
    protected static final Logger logger = LogService.loadLogger("com.sydalia.shared.pw", null, "IN", "INBA", null, null, false, null);

    /**
     * shared among all connections.
     */
    private static Hashtable<String, String> dbTypes = new Hashtable<String, String>();
    
    /** 
     * Prints the database types of the 'pw' and 'or' pools.
	*/
    public static void main(String []s)
    {
       System.out.println(getPWDBType());
       System.out.println(getPoolType("or"));
    }
    

    /** 
     * @return the database type of the 'pw' pool as a String.
     */
    public static String getPWDBType()
	{
    	return getPoolType("pw");
	}
	
        
    /**
     * This method retrieves the dbType of the pool *poolName*.
     * 
     * @return the database type.
     */
    public static String getPoolType(String poolName)
    {    	
    	String dbType = null;
    	ConnectionManager cm = null;

    	// Only non-null types are stored, so a pool whose type could not be resolved is looked up
    	// again on every call.
    	dbType = dbTypes.get(poolName);  // 'static', so shared among all connections

    	if (dbType == null)
    	{
    		try
    		{
    			cm = ConnectionManager.getInstance();
    			dbType = cm.getPoolType(poolName);
    		} catch (ConnectionPoolException cpe)
    		{
    			logger.log(Level.WARNING, "2050311", null, null, cpe);
    		}
    		// Fallback when the pool has no configured type: the product name reported by the JDBC
    		// driver metadata is used instead.
    		if (dbType == null && cm != null)
    		{
				try
				{
					dbType = cm.getConnection(poolName).getMetaData().getDatabaseProductName();
					// Only the SQL Server product name is mapped to a constant here. Any other
					// product name is cached and returned as the driver reports it, so it may not
					// equal ORACLE, UDB and the others.
					if (dbType != null && dbType.equalsIgnoreCase(SQLSERVER)) {
						dbType = MSSQL;
					}
				} catch (Exception sqle)
				{
					logger.log(Level.WARNING, "2050312", null, null, sqle);
				}
			}
    	}
    	if(dbType != null)
    	{
    		// Two threads may resolve the same pool at once; each stores its own result and the
    		// later put replaces the earlier one.
    		dbTypes.put(poolName, dbType);
    	}
    	return dbType;
    }
}
