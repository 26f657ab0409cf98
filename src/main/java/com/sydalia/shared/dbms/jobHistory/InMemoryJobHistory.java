package com.sydalia.shared.dbms.jobHistory;

/**
 * A job history of an InMemoryJobGroup: its status, times and counts are kept in memory only
 * (JobHistory writes nothing for a negative id).
 */
public class InMemoryJobHistory extends JobHistory
{
	private static final long NO_ID = -1;

	InMemoryJobHistory(JobGroup jobGroup, int instance, String tableName, String subProcess)
	{
		super(jobGroup, instance, tableName, subProcess, NO_ID);
	}
}
