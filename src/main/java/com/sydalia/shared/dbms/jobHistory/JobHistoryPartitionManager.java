/*
 * Process-wide holder of the upper bound of the newest job-history partition, created lazily
 * through a synchronized getInstance. JobHistory.createNew reads this bound to decide whether a
 * partition is needed, and raises it after creating one.
 */
package com.sydalia.shared.dbms.jobHistory;

import java.sql.Timestamp;

public class JobHistoryPartitionManager
{
	private static JobHistoryPartitionManager s_instance = null;
	private Timestamp m_lastCreatedPartitionHighValue = null;
	
	private JobHistoryPartitionManager()
	{
		// The epoch start makes every begin time fall at or past the bound until a partition has
		// been created.
		m_lastCreatedPartitionHighValue = new Timestamp(0);
	}
	
	public synchronized static JobHistoryPartitionManager getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new JobHistoryPartitionManager();
		}
		
		return s_instance;
	}
	
	public Timestamp getLastPartitionHighValue() 
	{
		return m_lastCreatedPartitionHighValue;
	}
	
	public void setLastPartitionHighValue(Timestamp lastCreatedPartitionHighValue)
	{
		m_lastCreatedPartitionHighValue = lastCreatedPartitionHighValue;
	}

}
