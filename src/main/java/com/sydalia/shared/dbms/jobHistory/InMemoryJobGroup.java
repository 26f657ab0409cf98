package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.pw.HourOfOffSet;

import java.sql.Timestamp;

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

	@Override
	public long getId()
	{
		return m_id;
	}

	@Override
	public int getAlarmId()
	{
		return m_alarmId;
	}

	private static Timestamp now()
	{
		return new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));
	}
}
