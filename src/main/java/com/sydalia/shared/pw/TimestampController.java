/*
 * Records per-table timestamp windows in a summary-controller table, deletes old windows from the
 * summary and snapshot controller tables, and builds in-memory maps that link snapshot tables to
 * the statistics tables they read. A lazily created singleton holds a DDML reader loaded for "pw".
 * Table names whose last underscore suffix is "D" get two rows, suffixed "^W" and "^M"; suffixes
 * "W" and "M" get none; any other suffix gets one row. The snapshot maps are static and are
 * rebuilt together by setSnapshotTablesList under the sync lock, and the getters read them under
 * that same lock.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class TimestampController
{
	
	public static Logger logger = LogService.loadLogger("com.sydalia.shared.pw", null, "IN", "INBA", null, null, false, null);
	
	/**
	 * Set once a constructor call has returned an instance; after that, getInstance keeps
	 * returning the same object.
	 */
	private static boolean isTCSet = false;
	private static TimestampController m_instance 			= null;
	/**
	 * Keyed by the name of each snapshot whose refresh rate is not "LOAD"; the value lists its
	 * statistics source tables, or holds only "FULL TEXT" when the snapshot has no source.
	 */
	private static HashMap<String, ArrayList<String>> snapshotTablesTime = new HashMap<String, ArrayList<String>>();
	/**
	 * Keyed by statistics table name; the value lists every "LOAD" snapshot that reads that table.
	 */
	private static HashMap<String, ArrayList<String>> snapshotTablesLoad = new HashMap<String, ArrayList<String>>();
	/**
	 * Every statistics table named in any snapshot source, whatever the refresh rate; a table read
	 * by two snapshots appears twice.
	 */
	private static ArrayList<String> loadTablesWithSnapshots 		= null;
	/**
	 * Guards the three static collections; a rebuild swaps in new objects, so a reference fetched
	 * earlier keeps the old contents.
	 */
	private static final Object sync 						   = new Object();
	
    private DdmlFilesReader ddml = null;
	
	private final String INSERT_SUMMARY = 
		"INSERT INTO PS_PWSC_SUMMARY_CONTROLLER " +
		"(PWSC_PWII_INSTANCE_ID,PWSC_TABLE_NAME,PWSC_DATA_START_TIMESTAMP,PWSC_PROCESS_START_TIMESTAMP) " +
		"VALUES(?,?,?,?)";
	
	private final String DELETE_SNAPSHOT = 
		"DELETE FROM PS_PWNC_SNAPSHOT_CONTROLLER WHERE PWNC_PWII_INSTANCE_ID=? AND PWNC_TABLE_NAME = ? AND " +
		"PWNC_PROCESS_START_TIMESTAMP < ? AND PWNC_DATA_START_TIMESTAMP <=?";

	private final String DELETE_SUMMARY = 
		"DELETE FROM PS_PWSC_SUMMARY_CONTROLLER WHERE PWSC_PWII_INSTANCE_ID=? AND PWSC_TABLE_NAME = ? AND " +
		"PWSC_PROCESS_START_TIMESTAMP < ? AND PWSC_DATA_START_TIMESTAMP <=? ";

	private final String SELECT_DATA_START_SUMMARY = 
		"SELECT MIN(PWSC_DATA_START_TIMESTAMP) FROM PS_PWSC_SUMMARY_CONTROLLER WHERE  PWSC_PWII_INSTANCE_ID=? AND PWSC_TABLE_NAME = ? AND " +
		"PWSC_PROCESS_START_TIMESTAMP < ?";
	
	/**
	 * Has no VALUES clause, because insertSameEntry appends a SELECT that supplies the rows.
	 */
	private final String INSERT_SAME_SUMMARY =
		"INSERT INTO PS_PWSC_SUMMARY_CONTROLLER " +
		"(PWSC_PWII_INSTANCE_ID,PWSC_TABLE_NAME,PWSC_DATA_START_TIMESTAMP,PWSC_PROCESS_START_TIMESTAMP) ";

	/**
	 * A PssInternalException from loading the snapshot lists is only logged, so the instance is
	 * still built, and ddml may already be set.
	 */
	private TimestampController() {
        try {
			ddml = DdmlFilesReader.getInstance("pw", true);
			setSnapshotTablesList();
		} catch (PssInternalException pss) {
				 logger.log(Level.WARNING, "2050062", null, null, pss);
		}
	}

	/**
	 * If the constructor throws an unchecked exception, it is swallowed and null is returned; the
	 * flag stays false, so the next call tries again.
	 */
	public static TimestampController getInstance()
	{
		synchronized(TimestampController.class)
		{
			if (!isTCSet) {
				try {
					m_instance = new TimestampController();
				} catch(Exception e){}
				if(null != m_instance)
					isTCSet = true;
			}
		}
		
		return m_instance;
	}

	
	public void addSameEntry(Connection con,String prefix, String selectTableName, String insertTableName)throws SQLException
	{
		// For example, "ABC_D" gives "D"; a name with no underscore uses the whole name as the
		// level.
		String sumLevel = insertTableName.substring(insertTableName.lastIndexOf("_")+1);
		
		if(sumLevel.equals("D"))
		{
			insertSameEntry(con,prefix,selectTableName,insertTableName,"^W");
			insertSameEntry(con,prefix,selectTableName,insertTableName,"^M");
		}
		else if(sumLevel.equals("W") || sumLevel.equals("M"))
			return;
		else
		{
			insertSameEntry(con,prefix,selectTableName,insertTableName,"");
		}
	}
	
	/**
	 * Writes two rows per call, MIN then MAX of the timestamp pair, under the same name and
	 * suffix. For environment tables the instance column becomes the literal 0 and GROUP BY is
	 * dropped, so each statement yields one row for the whole table; otherwise each yields one row
	 * per instance id.
	 */
	private synchronized void insertSameEntry(Connection con,String prefix, String selectTableName, String insertTableName,String addOn) throws SQLException
	{
		Statement stmt = null;
		String select=null;

		try {
			select = 
			" SELECT " +
			changeEnvString(prefix + "_PWII_INSTANCE_ID,", "0,", insertTableName) +			
			"'" + insertTableName + addOn + "', " +
			"MIN(" + prefix + "_TIMESTAMP), " +
			"MIN(" + prefix + "_RECIEVED_TIMESTAMP) "+			
			"FROM " + selectTableName +
			changeEnvString(" GROUP BY " + prefix + "_PWII_INSTANCE_ID", "", insertTableName);
			
			stmt = con.createStatement();
			stmt.execute(INSERT_SAME_SUMMARY + select);

			select = 
				" SELECT " +
				changeEnvString(prefix + "_PWII_INSTANCE_ID,", "0,", insertTableName) +
				"'" + insertTableName + addOn + "', " +
				"MAX(" + prefix + "_TIMESTAMP), " +
				"MAX(" + prefix + "_RECIEVED_TIMESTAMP) "+
				"FROM " + selectTableName +
				changeEnvString(" GROUP BY " + prefix + "_PWII_INSTANCE_ID", "", insertTableName);

			stmt.execute(INSERT_SAME_SUMMARY  + select);
		}
		finally{
			if(stmt != null)
				stmt.close();
		}
   	}
	
	/**
	 * Because && binds tighter than ||, any EnvironmentTable matches, while a SummaryTable matches
	 * only when its type is "ENVIRONMENT". An unknown table name matches neither case, so the text
	 * is kept.
	 */
	private String changeEnvString(String text, String textToReplace, String tableName) {
		Table table = ddml.getTable(tableName);
	    if (table instanceof EnvironmentTable || table instanceof SummaryTable
	    		&& (((SummaryTable)table).getTableType().equalsIgnoreCase("ENVIRONMENT"))) {
	    	return textToReplace;
	    }
	    return text;
	}
	/**
	 * Data start is bound third and process start fourth, to follow the column order in
	 * INSERT_SUMMARY.
	 */
	private void insertSummaryRecord(Connection con, String tableName, int instance, Timestamp processStartTime, Timestamp dataStartTime) throws SQLException {
		PreparedStatement pstmt = null;
	       try {
	            pstmt = con.prepareStatement(INSERT_SUMMARY);
	            pstmt.setInt(1, instance);
	            pstmt.setString(2, tableName);
	            pstmt.setTimestamp(3, dataStartTime);
	            pstmt.setTimestamp(4, processStartTime);
	            pstmt.executeUpdate();
	        } finally {
	            if (pstmt != null) {
	            	 pstmt.close();
	            }
	        }
	}
	
	/**
	 * A statistics table with no next-level table records nothing, whatever its suffix. For "X_D",
	 * the same window is stored as "X_D^W" and "X_D^M".
	 */
	public synchronized void addEntry(Connection con,String tableName, int instance, Timestamp processStartTime,Timestamp dataStartTime)throws SQLException{
		
		String sumLevel = tableName.substring(tableName.lastIndexOf("_")+1);
	    Table table = ddml.getTable(tableName);
		if ((table instanceof StatisticsTable) &&
			(((StatisticsTable)table).getNextLevelTableName() == null)) {
			return;
		} else if (sumLevel.equals("D")) {
			insertSummaryRecord(con, tableName + "^W", instance, processStartTime, dataStartTime);
			insertSummaryRecord(con, tableName + "^M", instance, processStartTime, dataStartTime);
		} else if (sumLevel.equals("W") || sumLevel.equals("M")) {
	    	return;
		} else {
			insertSummaryRecord(con, tableName, instance, processStartTime, dataStartTime);
		}
	}
	
	/**
	 * Removes windows recorded before processStartTime whose data start is at or before
	 * dataStartTime; both bounds go through the DBUtilities nullable setter.
	 */
	public void deleteSummaryTimestamps(Connection con,String tableName, int instance,Timestamp processStartTime,Timestamp dataStartTime)throws SQLException
	{
		PreparedStatement pstmt = null;
	    try {
	    	pstmt = con.prepareStatement(DELETE_SUMMARY);
	        pstmt.setInt(1,instance);
	        pstmt.setString(2, tableName);
	        DBUtilities.setPwNullableTimestamp(pstmt, 3, processStartTime);
	        DBUtilities.setPwNullableTimestamp(pstmt, 4, dataStartTime);
	        pstmt.executeUpdate();			
	      } finally {
	    	  if (pstmt != null)
	             	pstmt.close();
	      }
	}
	
	/**
	 * Same bounds as the summary delete, but against the snapshot controller table, and the
	 * timestamps are bound with plain setTimestamp.
	 */
	public void deleteSnapshotTimestamps(Connection con,String tableName, int instance,Timestamp processStartTime,Timestamp dataStartTime)throws SQLException
	{
		PreparedStatement pstmt = null;
	      try {
	         pstmt = con.prepareStatement(DELETE_SNAPSHOT);
	         pstmt.setInt(1,instance);
	         pstmt.setString(2, tableName);
	         pstmt.setTimestamp(3, processStartTime);
	         pstmt.setTimestamp(4, dataStartTime);
	         pstmt.executeUpdate();	
	      } finally {
	           if (pstmt != null)
	               pstmt.close();
	      }		
	}
	
	/**
	 * Gives the earliest data start among windows recorded before processStartTime. MIN always
	 * returns one row, so when nothing matches the SQL NULL comes back as a null Timestamp.
	 */
	public Timestamp selectSummaryTimestamp(Connection con,String tableName, int instance,Timestamp processStartTime) throws SQLException
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Timestamp startData = null;
		try{
		pstmt = con.prepareStatement(SELECT_DATA_START_SUMMARY);
		pstmt.setInt(1, instance);
		pstmt.setString(2, tableName);
		DBUtilities.setPwNullableTimestamp(pstmt, 3, processStartTime);
		rset = pstmt.executeQuery();
		if(rset.next())
			startData = rset.getTimestamp(1);
		
		return startData;
		}finally{
			if(pstmt != null)
				pstmt.close();
		}		
		
	}
	
	public static void setSnapshotTablesList() throws PssInternalException
	{
		String tableName = null;
		boolean loadRate = false;
		
		synchronized (sync) 
		{
			// Uses its own reader from getInstance, not the instance field, so the method works
			// while the constructor is still running.
			DdmlFilesReader ddml = DdmlFilesReader.getInstance("pw",true);			
						
			loadTablesWithSnapshots = new ArrayList<String>();
			snapshotTablesLoad = new HashMap<String, ArrayList<String>>();
			snapshotTablesTime = new HashMap<String, ArrayList<String>>();
		
			List<Table> tables = ddml.getSnapshotsTables();
			Table snapshotTable = null;
									
			for(int counter=0;counter<tables.size();counter++)
			{
				snapshotTable = tables.get(counter);
				String fromList =  snapshotTable.getSource();
				String refreshRate = snapshotTable.getSnapshotRefreshRate();
				
				String snapshotName = snapshotTable.getName();
				loadRate = refreshRate.equals("LOAD");
				
				ArrayList<String> list = new ArrayList<String>();
				
				if(fromList == null)
				{
					// "FULL TEXT" marks a snapshot with no source list; a "LOAD" snapshot must
					// have one.
					list.add("FULL TEXT");
					if(loadRate)
						throw new PssInternalException(logger.getMSGTranslation("2050061", null, new Object[]{snapshotName}));
				}
				else
				{
					StringTokenizer tokenizer = new StringTokenizer(fromList, ",");
					Table t = null;
					tableName = null;
					boolean notFound = true;
					
					if(tokenizer.countTokens()>1 && loadRate)
					{
					}					
					
					while(tokenizer.hasMoreTokens())
					{
						tableName = tokenizer.nextToken();
						tableName = tableName.trim();
						t = ddml.getTable(tableName);
						if(t != null)
						{
							// A "LOAD" snapshot may not read a table that is itself built from a
							// source.
							if(t.getSource() != null && loadRate)
								throw new PssInternalException(logger.getMSGTranslation("2050060", null, new Object[]{snapshotName}));
							//If the snapshotfrom refers to another snapshot table then
							//ignore that condition
							if(t instanceof StatisticsTable)
							{
								notFound = false;
								list.add(tableName);

								loadTablesWithSnapshots.add(tableName);							
							}
						}
					}
					// The table name in the message is the last token read, since tableName holds
					// whatever the loop left there.
					if(loadRate && notFound)
						/*Snapshot Name and Table Name is given as parameters*/
						throw new PssInternalException(logger.getMSGTranslation("2050059", null, new Object[]{snapshotName, tableName}));
				}
				// Inverts the list for "LOAD" snapshots: snapshot S1 reading "A, B" adds S1 to the
				// lists under A and under B.
				if(loadRate)
				{
					for(int i=0;i<list.size();i++)
					{
						if(snapshotTablesLoad.containsKey(list.get(i)))
						{
							ArrayList<String> values = snapshotTablesLoad.get(list.get(i));
							values.add(snapshotName);
							snapshotTablesLoad.put(list.get(i), values);
						}
						else
						{
							ArrayList<String> values = new ArrayList<String>();
							values.add(snapshotName);
							snapshotTablesLoad.put(list.get(i), values);
						}
					}
				}
				else
				{
					// A second snapshot with the same name replaces the earlier entry.
					snapshotTablesTime.put(snapshotName, list);
				}
			}
			
		}
	}

	/**
	 * Returns the live static map, not a copy; the lock only covers reading the field.
	 */
	public HashMap<String, ArrayList<String>> getSnapshotTimeList()
	{
		synchronized (sync) 
		{
			return snapshotTablesTime;
		}
	}
	
	public HashMap<String, ArrayList<String>> getSnapshotLoadList()
	{
		synchronized (sync) 
		{
			return snapshotTablesLoad;
		}
	}
	
    /**
     * True only for statistics tables that feed at least one "LOAD" snapshot.
     */
    public boolean doesTableHasSnapshot(String tableName)
	{
    	synchronized (sync) 
    	{
    		return snapshotTablesLoad.containsKey(tableName);
    	}
	}

	public ArrayList<String> getLoadTablesWithSnapshots()
	{
		synchronized (sync) 
		{
			return loadTablesWithSnapshots;
		}
	}

}
