/*
 * Derives, from a reader's snapshot tables, which base table each snapshot reads and when it
 * refreshes, keeping the result in static structures shared by every holder instance.
 * setSnapshotTablesList rebuilds them under one lock: snapshots refreshed on LOAD are indexed by
 * source table, others by snapshot name, and LOAD source tables are also listed. The getters
 * return the live structures under the same lock.
 */
package com.sydalia.shared.ddml;

import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SnapshotHolder {

	private static final Object sync = new Object();
    private static HashMap<String, ArrayList<String>> snapshotTablesTime = new HashMap<String, ArrayList<String>>();
    private static HashMap<String, ArrayList<String>> snapshotTablesLoad = new HashMap<String, ArrayList<String>>();
    private static ArrayList<String> loadTablesWithSnapshots = null;
    private static Logger logger = LogService.loadLogger("com.sydalia.shared.ddml", null, "IN", "INBA", null, null, false, null);
    /**
     * Review the snapshot tables and add all necessary information to the snapshot holder to be used
     * throughout the engine.  It will save the from list for SIMPLE snapshot views, and when to refresh
     * for all configured snapshots.
     * @param ddml
     * @throws PssInternalException
     */
    public static void setSnapshotTablesList(DdmlFilesReader ddml) throws PssInternalException {
    	// The structures are replaced, not cleared, so references handed out earlier keep the
    	// previous contents.
    	synchronized (sync) {
	    	loadTablesWithSnapshots = new ArrayList<String>();
	    	snapshotTablesLoad = new HashMap<String, ArrayList<String>>();
	    	snapshotTablesTime = new HashMap<String, ArrayList<String>>();

	    	List<Table> tables = ddml.getSnapshotsTables();
	    	Table snapshotTable = null;
	    	Table srcTab = null;

	        for (int counter = 0; counter < tables.size(); counter++) {
	        	snapshotTable = tables.get(counter);
	        	String fromList = snapshotTable.getSource();
	        	ArrayList<String> list = new ArrayList<String>();
	        	if (fromList != null) {//not full text

		        	// Only the first listed name that resolves to a known table without its own
		        	// source is recorded. Example: for 'a, v1, b' with a unknown and v1 a table
		        	// with a source, b is recorded.
		        	String[] fromClause = fromList.split(",");
		        	boolean notFound = true;
		        	for (String tableName: fromClause) {
		        		srcTab = ddml.getTable(tableName.trim());//trimmed as a safety net
		        		if (srcTab != null && srcTab.getSource() == null) {//refers to a known table that has no source itself
		        			notFound = false;
		        			list.add(tableName.trim());
		        			loadTablesWithSnapshots.add(tableName.trim());
		        			break;
		        		}
		        	}

		        	// A LOAD snapshot needs such a base table; otherwise an error naming it and
		        	// the first listed source stops the rebuild, leaving the structures partly
		        	// filled.
		        	if (notFound && snapshotTable.getSnapshotRefreshRate().equals("LOAD")) {
	        			throw new PssInternalException(logger.getMSGTranslation("2050059", null, new Object[] {snapshotTable.getName(), fromClause[0]}));
	        		}

	        	} else {
	        		// A null source counts as a full-text definition, allowed only for snapshots
	        		// not refreshed on LOAD.
	        		list.add("FULL TEXT");

	        		if (snapshotTable.getSnapshotRefreshRate().equals("LOAD")) {
	        			throw new PssInternalException(logger.getMSGTranslation("2050061", null, new Object[] {snapshotTable.getName()}));
	        		}
	        	}

	        	// LOAD snapshots are indexed by source, so a load of that table finds every
	        	// snapshot to refresh; other snapshots map their own name to the source list.
	        	if (snapshotTable.getSnapshotRefreshRate().equals("LOAD")) {
	        		//insert into one list that has sources as keys and snapshot tables as values
	        		for (int i = 0; i < list.size(); i++) {
	        			if (snapshotTablesLoad.containsKey(list.get(i))) {
	        				ArrayList<String> values = snapshotTablesLoad.get(list.get(i));
	        				values.add(snapshotTable.getName());
	        				snapshotTablesLoad.put(list.get(i), values);
	        			} else {
	        				ArrayList<String> values = new ArrayList<String>();
	        				values.add(snapshotTable.getName());
	        				snapshotTablesLoad.put(list.get(i), values);
	        			}
	        		}
	        	} else {
	        		snapshotTablesTime.put(snapshotTable.getName(), list);
	        	}
	        }
    	}
    }

    public HashMap<String, ArrayList<String>>  getSnapshotTimeList() {
    	synchronized (sync) {
    		return SnapshotHolder.snapshotTablesTime;
    	}
    }

    public HashMap<String, ArrayList<String>> getSnapshotLoadList() {
    	synchronized (sync) {
    		return SnapshotHolder.snapshotTablesLoad;
    	}
    }

    /**
     * True only for tables that are the source of a LOAD-refreshed snapshot.
     */
    public boolean doesTableHasSnapshot(String tableName) {
    	synchronized (sync) {
    		return snapshotTablesLoad.containsKey(tableName);
    	}
    }

    /**
     * Null before the first registration, and may repeat a table name when several snapshots share
     * a source.
     */
    public ArrayList<String> getLoadTablesWithSnapshots() {
    	synchronized (sync) {
    		return loadTablesWithSnapshots;
    	}
    }
}
