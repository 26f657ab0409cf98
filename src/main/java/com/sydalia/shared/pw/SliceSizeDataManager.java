/*
 * Caches each environment's slice size from the load information table in a process-wide
 * singleton, read over a "pw" pool connection. init builds a fresh map and assigns the field only
 * after every row is read, so a failed load keeps the previous map and raises a runtime exception.
 * getSliceSize falls back to the entry for environment 0 when an environment has no row of its
 * own. Only getInstance and refresh are synchronized; the WithRefresh methods call init without
 * that lock.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Manage the data between slice size table and external usage
 */
public class SliceSizeDataManager
{

	private static SliceSizeDataManager m_SingletonInstance = null;
	
	protected Element m_rootElement = null;

	protected static final String REQUEST = "request";
	protected String m_requestId = null;
	protected String m_requestDesc = null;

	protected static final String DESC = "desc";
	protected static final String ID = "id";

	/**
	 * Environment id to slice size; init replaces this map as a whole rather than changing it in
	 * place.
	 */
	private HashMap<Integer, Integer> m_EnvMap =  new HashMap<Integer, Integer>(500);
	/**
	 * Id of the row holding the default size; init puts it into the query text, while getSliceSize
	 * looks up key 0 directly.
	 */
	public static int DEFAULT_ENVID = 0;
	
	
	/**
	 * The first call runs init against the database; if it throws, the instance stays null and the
	 * next call tries again.
	 */
	public static synchronized SliceSizeDataManager getInstance() throws PssInternalException 
	{		
		if (m_SingletonInstance == null)
		{
			m_SingletonInstance = new SliceSizeDataManager();
		}
		return m_SingletonInstance;
	}

	private SliceSizeDataManager() throws PssInternalException 
	{
		init();
	}

	// this method need to surround with synchronized
	private void init()
	{
		HashMap<Integer, Integer> newEnvMap = new HashMap<Integer, Integer>(500);
		
		ConnectionManager cm = null;
	    Connection conn = null;
	    Statement stmt = null;
	    ResultSet rs = null;
	    
		try 
		{
			cm = ConnectionManager.getInstance();
			conn = cm.getConnection("pw");			
			
			stmt = conn.createStatement();
			// Loads the default row plus rows whose environment exists with INEN_DELETED = 'F';
			// rows for deleted or unknown environments are skipped.
			rs = stmt.executeQuery("select PWLI_ENV_ID, PWLI_SLICE_SIZE from PS_PWLI_STS_LOAD_INFORMATION where PWLI_ENV_ID = " + DEFAULT_ENVID
					+ " or exists (select 1 from PS_INEN_ENVIRONMENT where INEN_ID = PWLI_ENV_ID and INEN_DELETED = 'F')");
			
			while (rs.next())
			{
				int envId = rs.getInt(1);
				int sliceSize = rs.getInt(2);
				newEnvMap.put(envId, sliceSize);
			}
			
			m_EnvMap = newEnvMap;
		}
		catch (Exception e)
		{
				// Any failure, SQL or otherwise, becomes an unchecked exception, and m_EnvMap
				// keeps its previous contents.
				throw new PssInternalRuntimeException("Failed to initialize slice size data manager dut to: " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (SQLException se)
			{
			}
			
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException se)
			{
			}
			
			// The connection goes back to the pool on success and on failure alike.
			if (cm != null)
				cm.freeConnection(conn);
		}
		
		
	}
	
	public synchronized void refresh()
	{
		init();
	}

	public int getSliceSize(int envId) 
	{	
		Integer sliceSize = m_EnvMap.get(envId);
		
		// if there is no specific setting for the env, use default one
		if (sliceSize == null)
		{
			sliceSize = m_EnvMap.get(0);
		}
		
		// If neither the environment nor id 0 has a row, unboxing the null throws
		// NullPointerException.
		return sliceSize;
	}
	
	public int getSliceSizeWithRefresh(int envId)
	{
		init();
		return getSliceSize(envId);
	}

	public Map<Integer, Integer> getSliceSizeList()
	{
		// Returns the map object itself; a later init assigns a new map to the field, so a caller
		// holding this one keeps the old values.
		return m_EnvMap;
	}
	
	public Map<Integer, Integer> getSliceSizeListWithRefresh()
	{
		init();
		return m_EnvMap;
	}
}
