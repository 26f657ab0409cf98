/*
 * Caches the 5-minute slice times of downtime periods from PS_INDC_DOWNTIME_CALENDAR, keyed by
 * instance id, so that isSliceInDownTime can answer with a map lookup. getInstance builds one
 * shared cache for a window around today. A lookup outside the window rebuilds the map for a wider
 * window, and handleEvent rebuilds the default window. Each rebuild swaps in a fresh map under
 * syncObj and puts the old one back if the query fails.
 */
package com.sydalia.shared.dbms.downtime;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.DataProvider.DstRequestNotifyOnly;
import com.sydalia.shared.sync.SyncComm.DstMsgHandlerNotifyOnly;
import com.sydalia.shared.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

public class DownTimeCache extends DstMsgHandlerNotifyOnly{

	private static DownTimeCache singelton = null;
	/**
	 * Maps an instance id to a map whose keys are slice timestamps; the values are null, and only
	 * the presence of a key matters.
	 */
	private HashMap<Integer, HashMap<Timestamp,Object>> dtHash = null;
	private  Timestamp fromDay = null;
	private  Timestamp toDay = null;
	private static final int DEFAULT_DAYS_RANGE = 2;
	private Logger m_logger = LogService.loadLogger("com.sydalia.shared.dbms.downtime", null, "IN", "INBA", null, null, false, null) ;
	private Object syncObj = new Object();
	
	public static synchronized DownTimeCache getInstance() throws Exception {
		if (singelton == null) {
			// The cache is filled before it is published, so if the first refresh throws,
			// singelton stays null and the next call tries again.
			DownTimeCache cache = new DownTimeCache();
			cache.refreshCache();
			singelton = cache;
		}
		return(singelton);
	}

	public boolean isSliceInDownTime(int instance, Timestamp sliceTime ) throws Exception {
		//drop the nanosec part off
		Timestamp tempSliceTime = new Timestamp(sliceTime.getTime());
		// Clearing nanos also drops milliseconds, so 16:00:00.250 is looked up as 16:00:00.0.
		tempSliceTime.setNanos(0) ;
		
		// if the requested slice is out of the range of the cache.
		if (tempSliceTime.getTime() < fromDay.getTime() || tempSliceTime.getTime() > toDay.getTime()) {
			// if the cache is 3 days old or older then refresh it.
			if (DateUtil.addDays(fromDay, 3).getTime() <= I3Time.getTime()) {
				refreshCache();
			}

			// A slice before the window rebuilds from that exact slice time to the current upper
			// bound, so the new lower bound is not a midnight.
			if (tempSliceTime.getTime() < fromDay.getTime()) {
				synchronized (syncObj) {
					// set the toDay to the last day we keep in cache
					refreshCache(tempSliceTime, toDay);
				}
			}
			else {
				if (tempSliceTime.getTime() > toDay.getTime()) {
					synchronized (syncObj) {
						// Likewise, a later slice becomes the new upper bound; each extension
						// rebuilds the whole map for the wider range instead of adding to it.
						refreshCache(fromDay, tempSliceTime);
					}
				}
			}

		}
		HashMap<Timestamp,Object> instanceHash = null;
		synchronized(syncObj){
			instanceHash = dtHash.get(new Integer(instance));
		}
		if (instanceHash == null)
			return false;
		// Only exact matches count: a downtime starting at 10:02 marks 10:02, 10:07 and so on, so
		// a lookup at 10:05 returns false.
		return (instanceHash.containsKey(tempSliceTime));
	}
	
	
	public void refreshCache() throws Exception 
	{
		Timestamp t = new Timestamp(System.currentTimeMillis());
		String sTimestamp = t.toString();  
		// The first 11 characters of Timestamp.toString() are "yyyy-mm-dd ", so appending the zero
		// time gives local midnight of today.
		t  = Timestamp.valueOf(sTimestamp.substring(0,11) + "00:00:00.0");
		Timestamp from = DateUtil.DecreaseDays(t, DEFAULT_DAYS_RANGE);
		Timestamp to   = DateUtil.addDays(t, DEFAULT_DAYS_RANGE);
		refreshCache(from, to);
	}
	
	// this fills the cache with entries between the 2 timestamps given.
	private void refreshCache(Timestamp fromTime, Timestamp toTime) throws Exception 
	{
		synchronized(syncObj){
			HashMap<Integer, HashMap<Timestamp,Object>> oldHash = dtHash;
			dtHash = new HashMap<Integer, HashMap<Timestamp,Object>>();
			try {
				buildCache(fromTime,toTime, -1 );
			}
			catch (Exception ex) {
				dtHash = oldHash;
				throw ex;
			}
			fromDay = fromTime;
			toDay = toTime;
		}
		
	}
	
	private void buildCache(Timestamp fromTime, Timestamp toTime, int instance) throws Exception {
			ConnectionManager cm = null;
			Connection con = null;
			PreparedStatement pstmt	= null;
			ResultSet rs		= null;
			String sqlQuery = null;
				// A row qualifies when its start or its end lies inside the window, or when it
				// spans the whole window. Ordering by instance keeps each instance's rows
				// together, which the grouping loop relies on.
				sqlQuery = " SELECT INDC_INCE_ID, INDC_START_TIME, INDC_END_TIME FROM PS_INDC_DOWNTIME_CALENDAR WHERE " +
				       "((INDC_START_TIME between ? and ?) or (INDC_END_TIME between ? and ?) or (INDC_START_TIME < ? and INDC_END_TIME > ?)) "+
				       " AND INDC_DELETED = 'F'" +
				       (instance != -1 ? " AND INDC_INCE_ID = " + instance : "" ) +
				       " ORDER BY INDC_INCE_ID, INDC_START_TIME" ; 

			try {
				// get a connection.
				cm = ConnectionManager.getInstance();
				con = cm.getConnection("pw");
				((ConnectionTimestamp)con).setActivatePres(true);
				
				pstmt=con.prepareStatement(sqlQuery);
				// The six markers are filled as from/to pairs, in the order of the three overlap
				// tests.
				DBUtilities.setPwNotNullableTimestamp(pstmt, 1, fromTime);
				DBUtilities.setPwNotNullableTimestamp(pstmt, 2, toTime);
				DBUtilities.setPwNotNullableTimestamp(pstmt, 3, fromTime);
				DBUtilities.setPwNotNullableTimestamp(pstmt, 4, toTime);
				DBUtilities.setPwNotNullableTimestamp(pstmt, 5, fromTime);
				DBUtilities.setPwNotNullableTimestamp(pstmt, 6, toTime);
				rs = pstmt.executeQuery();
				int lastInstance = -1;
				HashMap<Timestamp,Object> currHash = null;
				
				while ( rs.next()) {
					int currInstance = rs.getInt(1);
					Timestamp currFrom = rs.getTimestamp(2);
					Timestamp currTo = rs.getTimestamp(3);
					
					// A new per-instance map is created only when the id changes; rows of one
					// instance arriving apart would replace the earlier map.
					if (lastInstance != currInstance) {
						lastInstance = currInstance;
						currHash = new HashMap<Timestamp,Object>(576);
						dtHash.put(new Integer(currInstance),currHash);
					}
					
					// mark every 5 minute slice of the downtime period
					while (currFrom.getTime() <= currTo.getTime()) {
						Timestamp currTimeSlice = new Timestamp(currFrom.getTime());
						if (currHash != null)
							currHash.put(currTimeSlice,null);
						// This advances the row's Timestamp in place; the copy made above is what
						// goes into the map.
						currFrom.setTime(currFrom.getTime() + 5*60*1000);
					}
				}

				rs.close() ;
				pstmt.close() ;
				cm.freeConnection(con) ;
			}
			catch (Exception ex) {
				// Log error and throw it.
				m_logger.log(Level.SEVERE, "2050147", null, new Object[]{sqlQuery}, ex );
				try{
					if (rs != null )
						rs.close() ;
					if (pstmt != null )
						pstmt.close() ;
					if (cm != null)
						cm.freeConnection(con) ;
				}
				catch(Exception ex1){}
				throw ex;
			}
	}

	public void handleEvent(DstRequestNotifyOnly data)
	{
		try{
			// Rebuilds the default window around today, which drops any extension made by earlier
			// lookups.
			DownTimeCache.getInstance().refreshCache();
		}
		catch(Exception ex) {} // into black hole.
	}
	
	public static void main(String[] args) {
		try {
			DownTimeCache downTimeCache1 = DownTimeCache.getInstance();
			Timestamp t = Timestamp.valueOf("2003-11-14 16:00:00.0");
			boolean b = downTimeCache1.isSliceInDownTime(1031,t);
			System.out.println("result of " + t.toString() + " = " + b);
		}
		catch (Exception ex ) {ex.printStackTrace();}
	}

}
