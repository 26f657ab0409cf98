/*
 * Hands out JVM-wide read and write locks keyed by partition name plus table name, so threads can
 * serialize work on the same partition. Each holder first collects keys into pending lists through
 * the fill and add methods. The acquire methods then lock every pending key and move it to a
 * release list, and the release methods unlock everything that list holds. The lock map is static
 * and shared by every holder, while the four lists belong to one holder.
 */
package com.sydalia.shared.partition;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.InstanceServersController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PartitionLockManagerHolder {
	/**
	 * One lock per key for the whole JVM; entries are created on first request by getLocker.
	 */
	private static Hashtable<String, ReentrantReadWriteLock> hashLock = new Hashtable<String, ReentrantReadWriteLock>();
	/**
	 * Keys waiting to be locked; the two release lists below hold keys this holder has already
	 * locked and must later unlock.
	 */
	private ArrayList<String> m_ExclusiveLockList = new ArrayList<String>();
	private ArrayList<String> m_ShareLockList = new ArrayList<String>();
	
	private ArrayList<String> m_ExclusiveReleaseList = new ArrayList<String>();
	private ArrayList<String> m_ShareReleaseList = new ArrayList<String>();
	
	protected static final Logger m_logger = LogService.loadLogger(
			"com.sydalia.shared.partition",
	        null,
	        "IN",
	        "INBA",
	        null,
	        null,
	        false,
	        null,
	        InstanceServersController.getInstance());

	/**
	 * Synchronized so that two threads asking for the same new key get the same lock object rather
	 * than each creating and storing its own.
	 */
	private static synchronized ReentrantReadWriteLock getLocker(String lockerName){

		ReentrantReadWriteLock returnValue = hashLock.get(lockerName);
		
		if(returnValue == null){
			returnValue = new ReentrantReadWriteLock();
			hashLock.put(lockerName, returnValue);
		}		

		return returnValue;
	}
	
	/**
	 * A partition named "P1" in table "T" gives the key "P1T".
	 */
	public void fillPartitionNamesForExclusive(List<Partition> partitionsList, String tableName){
		Iterator<Partition> i = partitionsList.iterator();
		String partitionNameLockVal;
		while(i.hasNext()){
			partitionNameLockVal = i.next().getPartitionName() + tableName;
			// A key that is already pending or already held is skipped, so a holder locks each key
			// at most once and one release call balances it.
			if(!m_ExclusiveLockList.contains(partitionNameLockVal) && !m_ExclusiveReleaseList.contains(partitionNameLockVal)){
				m_logger.fine("Add partition for write " + partitionNameLockVal + " to the lock list (not locked yet)");
				m_ExclusiveLockList.add(partitionNameLockVal);
			}
		}
	}
	
	public void fillPartitionNamesForShare(List<Partition> partitionsList, String tableName){
		Iterator<Partition> i = partitionsList.iterator();
		String partitionNameLockVal;
		while(i.hasNext()){
			partitionNameLockVal = i.next().getPartitionName() + tableName;
			if(!m_ShareLockList.contains(partitionNameLockVal) && !m_ShareReleaseList.contains(partitionNameLockVal)){
				m_logger.fine("Add partition for read " + partitionNameLockVal + " to the lock list (not locked yet)");
				m_ShareLockList.add(partitionNameLockVal);
			}
		}
	}
	
	public void addOnePartitionNameForExclusive(String partitionName, String tableName){
		String partitionNameLockVal = partitionName + tableName;
		
		if(!m_ExclusiveLockList.contains(partitionNameLockVal) && !m_ExclusiveReleaseList.contains(partitionNameLockVal)){
			m_logger.fine("Add partition for write " + partitionNameLockVal + " to the lock list (not locked yet)");
			m_ExclusiveLockList.add(partitionNameLockVal);
		}
	}
	
	public void addOnePartitionNameForShare(String partitionName, String tableName){
		String partitionNameLockVal = partitionName + tableName;
		
		if(!m_ShareLockList.contains(partitionNameLockVal) && !m_ShareReleaseList.contains(partitionNameLockVal)){
			m_logger.fine("Add partition for read " + partitionNameLockVal + " to the lock list (not locked yet)");
			m_ShareLockList.add(partitionNameLockVal);
		}
	}
	
	public void aquireExclusive(){
		Iterator<String> itor = m_ExclusiveLockList.iterator();
		ReentrantReadWriteLock locker;
		String lockerName;
		
		while (itor.hasNext()) {
			lockerName = itor.next();
			locker = getLocker(lockerName);

			//lock exclusive
			m_logger.fine("try to lock for write: " + lockerName);
			// Blocks with no timeout until no other thread holds the read or write lock for this
			// key; keys are taken in the order they were added.
			locker.writeLock().lock();
			m_logger.fine("succeed to lock for write: " + lockerName);
			m_ExclusiveReleaseList.add(lockerName);
			itor.remove();
		}
		// Every pending key has already been removed by the iterator, so this clear leaves the
		// list empty as before.
		m_ExclusiveLockList.clear();
	}
	
	public void aquireShare(){
		Iterator<String> itor = m_ShareLockList.iterator();
		ReentrantReadWriteLock locker;
		String lockerName;
		
		while (itor.hasNext()) {
			lockerName = itor.next();
			locker = getLocker(lockerName);

			//lock share
			m_logger.fine("try to lock for read: " + lockerName);
			// Blocks only while another thread holds the write lock for this key.
			locker.readLock().lock();
			m_logger.fine("succeed to lock for read: " + lockerName);
			m_ShareReleaseList.add(lockerName);
			itor.remove();
		}
		m_ShareLockList.clear();
	}
	
	public void releaseExclusive(){
		ReentrantReadWriteLock locker;
		String lockerName;
		
		// Must run on the thread that acquired the locks, because ReentrantReadWriteLock throws
		// IllegalMonitorStateException when a thread that does not hold the write lock unlocks it.
		for(int i = 0; i < m_ExclusiveReleaseList.size(); i++){
			lockerName = m_ExclusiveReleaseList.get(i);
			locker = getLocker(lockerName);
			
			//unlock exclusive
			m_logger.fine("try to unlock (write): " + lockerName);
			locker.writeLock().unlock();
			m_logger.fine("succeed to unlock (write): " + lockerName);
		}
		
		m_ExclusiveReleaseList.clear();
	}
	
	public void releaseShare(){
		ReentrantReadWriteLock locker;
		String lockerName;
		
		for(int i = 0; i < m_ShareReleaseList.size(); i++){
			lockerName = m_ShareReleaseList.get(i);
			locker = getLocker(lockerName);
			
			//unlock share
			m_logger.fine("try to unlock (read): " + lockerName);
			locker.readLock().unlock();
			m_logger.fine("succeed to unlock (read): " + lockerName);
		}
		
		m_ShareReleaseList.clear();
	}
	
	public void releaseShareAndExclusive(){
		releaseShare();
		releaseExclusive();
	}
	
	/**
	 * Write locks are taken before read locks because a thread holding a write lock may also take
	 * the read lock, but a thread holding only a read lock blocks when it asks for the write lock.
	 */
	public void aquireShareAndExclusive(){
		aquireExclusive();
		aquireShare();
	}
}
