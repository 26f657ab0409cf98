/*
 * Caches rows of PS_PWPR_PARTITION_RANGE in memory so partitions can be looked up by table name,
 * start timestamp and instance without querying the database. A single lazily created instance
 * holds a two-level map: the outer key is the table name, a hyphen and the start timestamp's
 * string form, and the inner map is keyed by instance id. All static entry points first call
 * initList, then take the shared read-write lock: the read side for lookups and the write side for
 * add, drop and reload.
 */
package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.InstanceServersController;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SinglePartitionList {

    /**
     * Created only inside initList while m_mutex is held, and never reset to null afterwards.
     */
    private static SinglePartitionList singleObject = null;
    
    private static final Logger m_logger = LogService.loadLogger("com.sydalia.shared.partition",null,"IN","INBA",null,null,false,null,InstanceServersController.getInstance());

    private final static String GET_PARTITION = "SELECT PWPR_PWII_ID, PWPR_TABLE_NAME, PWPR_SUBPARTITION_NAME, " +
    		                                     "PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_SUMMARY_LEVEL FROM PS_PWPR_PARTITION_RANGE";
    
    /**
     * Outer key is tableName + "-" + startDate. A null start timestamp is appended as the text
     * "null". Inner maps are never left empty, because loadTable and addPartition always insert
     * one entry and dropPartition removes a key once its map is empty.
     */
    private Map<String, Map<Integer, Partition>> m_partitionList = new HashMap<String, Map<Integer, Partition>>();
    
    /**
     * Static so the helper lock methods below can guard the same map that the static cache methods
     * use.
     */
    private static final ReentrantReadWriteLock m_RWLocker = new ReentrantReadWriteLock();  
    
    /**
     * Serialises singleton creation with refresh, which is separate from the read-write lock that
     * guards the map contents.
     */
    private static Object m_mutex = new Object();
    
    /**
     * Private default constructor.  This class should not be initiated outside the 
     * class.  
     */
    private SinglePartitionList() {
        // The write lock is reentrant, so this also works when refresh already holds it and
        // reaches this constructor through initList.
        m_RWLocker.writeLock().lock();
        try{        
            loadTable();
        }finally{
            m_RWLocker.writeLock().unlock();
        }
    }
    
    private void loadTable() {
        Statement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        ConnectionManager cm = null;
        Partition cur = null;
        StringBuffer key = null;
        Map<Integer, Partition> curSubPartition = null;
        // Kept so a SQL failure part-way through reading rows can restore the previous contents
        // instead of leaving a half-filled map.
        Map<String, Map<Integer, Partition>> oldList = m_partitionList;
        try { 
            cm = ConnectionManager.getInstance();
            con = cm.getConnection("pw");
            stmt = con.createStatement();
            rs = stmt.executeQuery(GET_PARTITION);
            
            // The new map is assigned only after the query has run, so a failure before this point
            // leaves the previous contents in place.
            m_partitionList = new HashMap<String, Map<Integer, Partition>>();

            while(rs.next()){
                String tableName = rs.getString("PWPR_TABLE_NAME");
                int instance = rs.getInt("PWPR_PWII_ID");
                Timestamp startDate = rs.getTimestamp("PWPR_START_TIMESTAMP");
                key = new StringBuffer("");
                key.append(tableName);
                key.append("-");
                key.append(startDate);
                cur = new Partition(rs.getString("PWPR_PARTITION_NAME"), tableName, startDate, 
                                    rs.getTimestamp("PWPR_END_TIMESTAMP"), instance, 
                                    rs.getInt("PWPR_SUMMARY_LEVEL"), rs.getString("PWPR_SUBPARTITION_NAME")); 
                
                // Rows for one table and start timestamp share one inner map. For example, two
                // rows for table T at the same start with instances 1 and 2 give one outer key
                // mapping to {1, 2}. A later row with the same table, start and instance
                // overwrites the earlier one.
                curSubPartition = m_partitionList.get(key.toString());
                if ( curSubPartition != null ){
                    // Replace the existing entry
                    m_partitionList.remove(key.toString());
                }else{
                    curSubPartition = new HashMap<Integer, Partition>();
                }
                curSubPartition.put(Integer.valueOf(instance), cur);
                m_partitionList.put(key.toString(), curSubPartition);
            }
            
        } catch(SQLException e) {
            // A ConnectionPoolException, handled just below, is caught without restoring anything;
            // the map is unchanged in that case only because the reassignment above has not yet
            // run.
            m_partitionList = oldList;
        }catch(ConnectionPoolException e) {
        }finally{ 
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception e) { /* ignore */ }
            }
            
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception e) { /* ignore */ }
            }
            
            // The connection is returned to the pool and the manager released only if getInstance
            // succeeded.
            if(cm != null) {
                try {
                    cm.freeConnection(con);
                    cm.release();
                } catch(Exception e) { /* ignore */  }
            }
        } 
        
    }
    /**
     * static method to retrieve the partition from cache for a given 
     * table, instance and date. If no partition exists then it will
     * return null.
     * @param tableName the table name
     * @param instance the instance
     * @param startDate the start date
     * @return partition for the table, instance and date otherwise null.
     */
    public static Partition getPartition(String tableName, int instance, Timestamp startDate){

        Partition cur = null;
        Map<Integer, Partition> curSubPartition = null;
        // This must come before the read lock is taken. The constructor acquires the write lock,
        // and a thread holding the read lock cannot acquire the write lock.
        initList();
        m_RWLocker.readLock().lock();
        try { 
            StringBuffer key = null;
            key = new StringBuffer("");
            key.append(tableName);
            key.append("-");
            key.append(startDate);
            curSubPartition = singleObject.m_partitionList.get(key.toString());
            if ( curSubPartition == null ){
                return null;
            }
            // An instance of 0 returns whichever partition the inner HashMap yields first, so the
            // choice among several instances is arbitrary. This cannot fail on an empty map,
            // because inner maps are never left empty.
            if ( instance == 0 ){
                return curSubPartition.values().iterator().next();
            }else{
               cur = curSubPartition.get(new Integer(instance));
            }
        }finally{
            m_RWLocker.readLock().unlock();
        }

        return cur;
    }
    
    /**
     * This is a singleton class, so cannot create a list directly. This
     * method is used to initialize the list if it is not created
     */
    private static void initList(){
      synchronized (m_mutex) { 
          if ( singleObject == null ){
              singleObject = new SinglePartitionList();
          }
      }
        
    }
    
    /**
     * Adds If the new partition does not exists in the cache.  If the given
     * partition already exists in the cache then it will be replaced.
     * @param newPartition the new partition to add the cache.
     */
    public static void addPartition(Partition newPartition){
        
        initList();
        m_RWLocker.writeLock().lock();
        try{
            StringBuffer key = null;
            key = new StringBuffer("");
            key.append(newPartition.getTableName());
            key.append("-");
            key.append(newPartition.getStartDate());
            // Adding a partition whose table, start and instance already exist replaces it, while
            // other instances under the same key are kept.
            Map<Integer, Partition> curSubPartition = singleObject.m_partitionList.get(key.toString());
            if ( curSubPartition == null ){
                curSubPartition = new HashMap<Integer, Partition>();
            }else{
                // Replace the existing entry
                singleObject.m_partitionList.remove(key.toString());
            }
            curSubPartition.put(new Integer(newPartition.getInstance()), newPartition);
            singleObject.m_partitionList.put(key.toString(), curSubPartition);
            
        }finally{
            m_RWLocker.writeLock().unlock();
        }
       
    }
    
    /**
     * This method will removed the partition from the cache. Useful when the
     * the partition is dropped.
     * @param dropedPartition the droped partition
     */
    public static void dropPartition(Partition dropedPartition){
        initList();
        m_RWLocker.writeLock().lock();
        try{ 
            StringBuffer key = null;
            key = new StringBuffer("");
            key.append(dropedPartition.getTableName());
            key.append("-");
            key.append(dropedPartition.getStartDate());
            
            Map<Integer, Partition> curSubPartition = singleObject.m_partitionList.get(key.toString());
            
            // Returns without changes when the key or the instance is absent, so dropping an
            // unknown partition is harmless.
            if ((curSubPartition==null) || (!curSubPartition.containsKey(dropedPartition.getInstance()))){
                return;
            }
            
            // Replace the existing entry
            singleObject.m_partitionList.remove(key.toString());
            
            curSubPartition.remove(Integer.valueOf(dropedPartition.getInstance()));
            
            // A key whose last instance was removed is left out of the map, which keeps the
            // invariant that inner maps are non-empty.
            if (curSubPartition.size() > 0)
            	singleObject.m_partitionList.put(key.toString(), curSubPartition);
        }finally{
            m_RWLocker.writeLock().unlock();
        }
    }

    public static void refresh() {
      // The mutex is taken before the write lock, in the same order initList and the constructor
      // use. If no instance exists yet, initList re-enters the monitor this thread already holds,
      // and the constructor loads the table.
      synchronized (m_mutex) {
        m_RWLocker.writeLock().lock();
        try{
            if ( singleObject != null ){
                singleObject.loadTable();
            }else{
                initList();
            }
            m_logger.fine("2050360", "SinglePartitionList cache was refreshed successfully.",null);
        }finally{
            m_RWLocker.writeLock().unlock();

        }
      }
        
    }
    
    /**
     * These helpers let a caller hold the lock across several calls. Each lock call must be
     * matched by the corresponding unlock call in the same thread. A thread holding the read lock
     * here will block if it then calls addPartition, dropPartition or refresh.
     */
    public static void setWriteLocker() {
    	m_RWLocker.writeLock().lock();
    }
    
    public static void setReadLocker() {
    	m_RWLocker.readLock().lock();
    }
    
    public static void unlockWrite() {
    	m_RWLocker.writeLock().unlock();
    }
    
    public static void unlockRead() {
    	m_RWLocker.readLock().unlock();
    }
    
}
