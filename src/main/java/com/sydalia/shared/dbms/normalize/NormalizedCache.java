/*
 * Keeps, for each normalized table, an in-memory map from a string's hash to its sequence id,
 * backed by a database table with id, string and hash columns. getCache creates one instance per
 * table name and holds it in a static registry; the constructor loads the newest rows through
 * refreash. getSequance checks the map and then queries by hash; the String form inserts a new row
 * with an id from a SequenceGenerator when the hash is not found. Every id found or created is put
 * into the map, and when the map reaches its maximum size, RemoveCachedEntries shrinks it to the
 * most-used entries.
 */
package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.NormalizedTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Caches normalized values per table.
 * 
 */

public class NormalizedCache
{    
	private String m_tableName;
	
	/**
	 * Keyed by the hash of a string, not by the string itself; refreash and RemoveCachedEntries
	 * replace it wholesale.
	 */
	protected Hashtable<Long, NormalizedCacheEntry> m_seqTable = null;
	
	private static final int INITIAL_TABLE_SIZE = 2000;
	
	private static final int MAX_TABLE_SIZE = (INITIAL_TABLE_SIZE * 5);
		
	/**
	 * Counts the rows loaded by the last refreash; reset to 0 at its start.
	 */
	private int m_tableSize = 0;
	
	private String m_tableShortName = null;
	
	private String m_idColumn = null;
	
	private String m_stringColumn = null;
	
	private String m_hashColumn = null;
	
	private SequenceGenerator m_seqGen = null;
	
	/**
	 * Registry of caches by table name, reached through the synchronized static getCache methods.
	 */
	private static Hashtable<String, NormalizedCache> m_ht = new Hashtable<String, NormalizedCache>();
	
	private ConnectionManager m_cm = null;
	
	/**
	 * Set while refreash rebuilds the map; getSequanceFromHash polls it before reading.
	 */
	private boolean m_isRefreashing = false;
	
	/**
	 * Initial and maximum map sizes, taken from the NormalizedTable definition or from the class
	 * defaults of 2000 and 10000.
	 */
	private int m_initializeSize;
	
	private int m_maxSize;
	
    /**
     * Value stored in the map: the sequence id plus a use count that drives eviction.
     */
    private class NormalizedCacheEntry 
    {
    	/* 
    	 * A count that is increased every time the entry is used,
    	 * the more the entry is used the greater the count 
    	 */
        public short refCount = 1;
        
        /*
         * Sequence id mapped to the hash value
         */
        public long seq = 0;
        
        /**
         * Equality and hashCode both depend on the mutable refCount as well as seq, so two entries
         * match only while their counts agree.
         */
        public boolean equals(Object obj) {
            NormalizedCacheEntry nec = (NormalizedCacheEntry)obj;
            return (this.refCount == nec.refCount && this.seq == nec.seq); 
        }

        public int hashCode()
        {
        	return (refCount + " " + seq).hashCode();
        }
    }
    
    /**
     * Orders entries by ascending refCount and then by ascending seq, so the least-used entries,
     * and among equals the lowest ids, come first.
     */
    private class NormalizedCacheEntryCompar implements Comparator<Object>
    {
        public int compare(Object o1, Object o2)
        {
            NormalizedCacheEntry nec1 = (NormalizedCacheEntry)o1;
            NormalizedCacheEntry nec2 = (NormalizedCacheEntry)o2;
            if (nec1.refCount - nec2.refCount == 0)
            	return (int)(nec1.seq - nec2.seq);
            return nec1.refCount - nec2.refCount;
        }    
    }
    
    /**
     * Discards the current map and reloads it from the database while the refreshing flag holds
     * readers off; the flag is cleared on both success and failure.
     */
    public void refreash() throws SQLException, ConnectionPoolException
    {
    	setRefreashing(true);
    	
        Connection conn = null;
        Statement stmt = null;
        
        m_tableSize = 0;
        
        // Initial capacity is a quarter of the configured initial size; for example, 2000 gives
        // 500.
        m_seqTable = new Hashtable<Long, NormalizedCacheEntry>(m_initializeSize / 4, (float) 0.75);

        StringBuffer selectCmd = new StringBuffer("SELECT ");
        selectCmd.append(m_idColumn);
        selectCmd.append(", ");
        selectCmd.append(m_hashColumn);
        selectCmd.append(" FROM ");
        selectCmd.append(m_tableName);
        selectCmd.append(" ORDER BY ");
        // Descending id order puts the newest rows first, so the capped loop below keeps the
        // highest ids.
        selectCmd.append(m_idColumn + " DESC");
        
        try
        {
        	if (null == m_cm)
        		m_cm = ConnectionManager.getInstance();
	        conn = m_cm.getConnection("pw");
	        stmt = conn.createStatement();
	        stmt.setFetchSize(INITIAL_TABLE_SIZE);
	
	        stmt.executeQuery(selectCmd.toString());
	        ResultSet rs = stmt.getResultSet();
	
	        // Loads at most INITIAL_TABLE_SIZE rows; for example, 2000 of a 50000-row table, the
	        // newest given the ordering above.
	        while (rs.next() && m_tableSize < INITIAL_TABLE_SIZE)
	        {
	            long seqID = rs.getLong(m_idColumn);
	            long hashValue = rs.getLong(m_hashColumn);
	            
	            addNewEntryToCache(seqID, hashValue);
	            
	            m_tableSize++;
	        }
	        
	        // addEntry uses the generator obtained here, so it depends on refreash having run,
	        // which the constructor ensures.
	        m_seqGen = SequenceGenerator.getGenerator(m_tableShortName + "_NORM", "pw", 1L, 1, 100);
	
	        stmt.close();
	        m_cm.freeConnection(conn);
	        
	        setRefreashing(false);
        }
        catch (Throwable e)
        {
        	setRefreashing(false);
            if (stmt != null)
                stmt.close();
            m_cm.freeConnection(conn);
            if (e instanceof SQLException)
            	throw (SQLException)e;
            if (e instanceof ConnectionPoolException)
            	throw (ConnectionPoolException)e;
            throw (RuntimeException)e;
        }
    }

    /**
     * Private, so instances come only from getCache; the table must be set before refreash because
     * the query uses its column names.
     */
    private NormalizedCache(Table table) throws SQLException, ConnectionPoolException
    {
        setTable(table);
        refreash();
    }
	
	/**
	 * Derives column names from the table's shortcut; for example, shortcut X gives X_ID,
	 * X_STRING_VALUE and X_HASH_VALUE.
	 */
	private void setTable(Table table)
	{
		m_tableName = table.getName();
		m_tableShortName = table.getShortcut();
		m_idColumn = m_tableShortName + "_" + "ID";
		m_stringColumn = m_tableShortName + "_" + "STRING_VALUE";
		m_hashColumn = m_tableShortName + "_" + "HASH_VALUE";
		if (table instanceof NormalizedTable)
		{
			m_initializeSize = ((NormalizedTable)table).getInitializeCacheSize();
			m_maxSize = ((NormalizedTable)table).getMaxCacheSize();
		}
		else
		{
			m_initializeSize = INITIAL_TABLE_SIZE;
			m_maxSize = MAX_TABLE_SIZE;
		}
	}

	/**
	 * Lookup is by hash only, so two strings with equal hashes resolve to the same id; an insert
	 * happens only when both the map and the database miss.
	 */
	public synchronized Long getSequance(String stringValue) throws SQLException, ConnectionPoolException
	{
		long hashValue = HashCode.CalculateHash(stringValue);
		Long seq = getSequanceFromHash(hashValue);
		if (seq == null)
		{
			seq = getSequanceFromDB(hashValue);
			if (seq == null)
				seq = new Long(addEntry(stringValue));
		}
		return seq;
	}

    /**
     * The same lookup by a precomputed hash, but it never inserts and returns null when no row has
     * that hash.
     */
    public synchronized Long getSequance(long hashValue) throws SQLException, ConnectionPoolException
    {
        Long seq = getSequanceFromHash(hashValue);
        if (seq == null)
        {
            seq = getSequanceFromDB(hashValue);
        }
        return seq;
    }
    
	/*
	 * Search the cache table to know if the input has a mapping
     * No need to synchronize, the DB search is done in a synchronize
     * method.
	 */

	public Long getSequanceFromHash(long hashValue)
	{
		// Wait until a running refresh is done
		while (m_isRefreashing)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}
		}

		Long seq = null;

		// A hit bumps refCount, which raises the entry's chance of surviving the next eviction.
		NormalizedCacheEntry nec = m_seqTable.get(new Long(hashValue));
		if (nec != null)
        {
			nec.refCount++;
			seq = new Long(nec.seq);
        }

		return seq;
	}
	
	/*
	 * Checks if the input hash value has a mapping with an entry in the DB
	 */
	private synchronized Long getSequanceFromDB(long hashValue) throws SQLException, ConnectionPoolException
	{
		Connection conn = null;
		PreparedStatement pstmt = null;

		StringBuffer selectCmd = new StringBuffer("SELECT ");
		selectCmd.append(m_idColumn);
		selectCmd.append(" FROM ");
		selectCmd.append(m_tableName);
		selectCmd.append(" WHERE ");
		selectCmd.append(m_hashColumn);
		selectCmd.append(" = cast(? as decimal (20,0))");

		try
		{
			conn = m_cm.getConnection("pw", false, true, 0);
			pstmt = conn.prepareStatement(selectCmd.toString());
			pstmt.setLong(1, hashValue);

			pstmt.executeQuery();
			ResultSet rs = pstmt.getResultSet();
			Long seq = null;
			// Only the first matching row is used, and it is also added to the map so later
			// lookups for this hash stay in memory.
			if (rs.next())
			{
				addNewEntryToCache(rs.getLong(1), hashValue); 
				seq = new Long(rs.getLong(1));
			}

			pstmt.close();
			m_cm.freeConnection(conn);
			
			return seq;
		}
		catch (Exception e)
		{
			if (pstmt != null)
				pstmt.close();
			m_cm.freeConnection(conn);
			if (e instanceof SQLException)
            	throw (SQLException)e;
            if (e instanceof ConnectionPoolException)
            	throw (ConnectionPoolException)e;
            throw (RuntimeException)e;
		}

	}
	
	/**
	 * Evicts before inserting when the map is full, so the new entry survives the eviction it
	 * triggers; a repeated hash replaces the earlier entry.
	 */
	private void addNewEntryToCache(long seq, long hashValue)
	{
		NormalizedCacheEntry nce = new NormalizedCacheEntry();
		if (m_seqTable.size() >= m_maxSize)
			RemoveCachedEntries();
            
        nce.seq = seq;
        m_seqTable.put(new Long(hashValue), nce);        
	}
    
    /**
     * Sorts a snapshot of the entries and keeps only those that compare greater than the entry at
     * index maxSize - initSize - 1; with the defaults 10000 and 2000 the pivot is index 7999, so
     * at most 2000 of the most-used entries stay.
     */
    private void RemoveCachedEntries()
    {
        Enumeration<Long> keysEnum = m_seqTable.keys();
        Object[] nceArray = m_seqTable.values().toArray();
        NormalizedCacheEntryCompar nceCompar = new NormalizedCacheEntryCompar();
        Arrays.sort(nceArray, nceCompar);
        
        NormalizedCacheEntry smallestNce = new NormalizedCacheEntry();
        smallestNce = (NormalizedCacheEntry)nceArray[m_maxSize - m_initializeSize - 1];
        Hashtable<Long, NormalizedCacheEntry> tempHash = new Hashtable<Long, NormalizedCacheEntry>(m_initializeSize);
        
        while (keysEnum.hasMoreElements())
        {
        	Long hashValue = keysEnum.nextElement();
        	NormalizedCacheEntry nce = m_seqTable.get(hashValue);
        	if (nceCompar.compare(smallestNce, nce) < 0)
        	{
                // Survivors restart from a count of 0, so only use after this eviction decides the
                // next one.
                nce.refCount = 0;
                tempHash.put(hashValue, nce);
        	}
        }
        
        m_seqTable = null;
        m_seqTable = tempHash;
    }
    
	/**
	 * Takes the next id from the generator, inserts id, string and hash, and commits; only then
	 * does it cache the pair, so a failed insert leaves the map unchanged.
	 */
	private long addEntry(String stringValue) throws SQLException, ConnectionPoolException
	{
		Connection conn = null;
		PreparedStatement pstmt = null;

		StringBuffer insertCmd = new StringBuffer("INSERT INTO ");
		insertCmd.append(m_tableName + " ( ");
		insertCmd.append(m_idColumn + ", ");
		insertCmd.append(m_stringColumn + ", ");
		insertCmd.append(m_hashColumn + " ) VALUES(?,?,?)");

		try
		{
			long seq = m_seqGen.next();
			long hashCode = HashCode.CalculateHash(stringValue); 
			conn = m_cm.getConnection("pw");
			pstmt = conn.prepareStatement(insertCmd.toString());
			pstmt.setLong(1, seq);
			pstmt.setString(2, stringValue);
			pstmt.setLong(3, hashCode);

			pstmt.execute();

			pstmt.close();
			conn.commit();
			m_cm.freeConnection(conn);
			
			addNewEntryToCache(seq, hashCode);
			return seq;
		}
		catch (Exception e)
		{
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				m_cm.freeConnection(conn);
			if (e instanceof SQLException)
            	throw (SQLException)e;
            if (e instanceof ConnectionPoolException)
            	throw (ConnectionPoolException)e;
            throw (RuntimeException)e;
		}
	}
	
	/**
	 * Returns null unless a cache for this table name already exists, so it never triggers a
	 * database load for a new table.
	 */
	public synchronized static NormalizedCache getCacheIfExists(Table table) throws SQLException, ConnectionPoolException 
	{
		NormalizedCache nc = m_ht.get(table.getName());
		if (nc == null)
			return null;
		return getCache(table);
	}

	/**
	 * A null table yields null; the first call for a name builds the cache, including its database
	 * load, under the class lock, so each name gets one instance.
	 */
	public synchronized static NormalizedCache getCache(Table table) throws SQLException, ConnectionPoolException 
	{
		if (table == null)
			return null;
		NormalizedCache nc = m_ht.get(table.getName());
		if (nc == null)
		{
			nc = new NormalizedCache(table);
			m_ht.put(table.getName(), nc);
		}

		return nc;
	}
	
	/**
	 * Resolves the table definition by name from the pw definitions; if getTable returns null,
	 * this returns null too.
	 */
	public static synchronized NormalizedCache getCache(String normTableName) throws SQLException, ConnectionPoolException, PssInternalException
	{
		DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw", true);
		return getCache(dfr.getTable(normTableName));
	}
	
	/**
	 * Looks up the table named by the column's normalized value; a missing table, a missing column
	 * or a target that is not a NormalizedTable gives null.
	 */
	public static synchronized NormalizedCache getCache(String tableName, String columnName) throws SQLException, ConnectionPoolException, PssInternalException
    {
        Table normTable = null;
        DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw", true);
		Table table = dfr.getTable(tableName);
		if (table != null)
		{
			Column column = table.getColumn(columnName);
			if (column != null)
			{
				normTable = dfr.getTable(column.getNormalizedValue());
				if (normTable == null || !(normTable instanceof NormalizedTable))
					normTable = null;
			}
		}
		return getCache(normTable);
    }
	
	public void setRefreashing(boolean isRefreashing)
	{
		m_isRefreashing = isRefreashing;
	}
	
	public int getSeqTableSize()
	{
		return m_seqTable.size();
	}
}
