package com.sydalia.shared.pw;

import java.util.Hashtable;

/*
 * A hashtable-based LockManager.
 */
public class HashtableLockManager {
	private Hashtable<Object, Object> lockMap = 
		                new Hashtable<Object, Object>();
    
		/* 
		 * Synchronizing on this method, creates a lock object, that will be
		 * stored in a hashtable, based on the object that relates to that
	     * specific resource (<code> Object </code> syncKeyObject ). <p>
	     * It is important to use the same object every time you want to get a synched object,
	     * otherwise you might not get the same synced object.
	     * Once it is created and inserted to the hashtable, the returned 
	     * object will be used as a synchronization object.
	     * 
	     * @param <code> Object </code> syncKeyObject, the object that keys<br>
	     *          the lock object.<br>
	     * @param <code> boolean </code> useTheSameObject, whether to use 
	     *          syncKeyObject as the returned object, in case it doesn't
	     *          exist in the hashtable. <br>
	     *          if true, we will use syncKeyObject<br>
	     *          if False, we will create a new object.
	     * @return The object to synchronize on
	     */
    public synchronized Object syncObject(Object syncKeyObject,
				                          boolean useTheSameObject){
        // The method is synchronized, so lookup and insert happen as one step, and callers with
        // equal keys always get the same lock. Keys match by equals and hashCode, not identity.
        // Entries are never removed. A null key makes Hashtable throw NullPointerException.
        Object returnValue = null;
        
        // get the lock object for the key
        returnValue = lockMap.get(syncKeyObject);

        if(returnValue == null){  // there is no lock object for this key yet,
                                  // so we create one
            // instead of creating a new object, we can use the coming object
            // as the synchronized object
	        if(useTheSameObject){
	        	returnValue = syncKeyObject;
	        }
	        else{
	        	returnValue = new Object();
	        }
            lockMap.put(syncKeyObject,returnValue); // update the hashtable
        }

        return returnValue;
    }  

    	    
}
