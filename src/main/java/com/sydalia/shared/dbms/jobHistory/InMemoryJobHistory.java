package com.sydalia.shared.dbms.jobHistory;

import java.sql.SQLException;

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

	/**
	 * marks the job failed, in memory only: the STS loaders call it outside of any SQL error handling
	 */
	public void updateJobFailed(String errorMessage)
	{
		try
		{
			super.updateJobFailed(errorMessage);
		}
		catch (SQLException e)
		{
			// not thrown: nothing is written for a negative id
			throw new IllegalStateException(e);
		}
	}
}
