package com.sydalia.shared.dbms.jobHistory;

/**
 * A job group kept in memory only, for the alarms that run every few seconds: neither the group nor its
 * job histories (InMemoryJobHistory) are written to the database.
 */
public class InMemoryJobGroup extends JobGroup
{
	/** the id of every in-memory group: none in PW_PWJG_JOB_GROUP */
	private static final int NO_ID = -1;

	public InMemoryJobGroup(int alarmId)
	{
		super(alarmId, NO_ID, now());
	}

	@Override
	public void updateEndTime()
	{
		endTime = now();
	}

	/**
	 * Nothing to do: the group has no row.
	 */
	@Override
	public void setFinished()
	{
	}

	/**
	 * @return a new in-memory job history of the group, started
	 */
	@Override
	public JobHistory getNewJobHistory(int instance, String tableName, String subProcess)
	{
		return new InMemoryJobHistory(this, instance, tableName, subProcess);
	}
}
