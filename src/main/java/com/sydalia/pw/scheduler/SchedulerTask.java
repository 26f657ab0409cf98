package com.sydalia.pw.scheduler;

import com.sydalia.shared.dbms.jobHistory.JobGroup;

/**
 * A task that the scheduler runs for an alarm (a row of PS_PWSE_SCHEDULED_EVENTS): the alarm's own
 * task (ReusableTask) or a one-time task that such a task hands to a SchedulerTaskGroup (DisposableTask).
 */
public abstract class SchedulerTask implements Runnable
{
	protected int m_alarmId;
	protected String m_threadGroup;
	/** the job group of the run, under which the run's job histories are recorded */
	protected JobGroup m_jobGroup = null;
	/** how many runs of the task have ended */
	protected int m_runsTime = 0;

	protected SchedulerTask(int alarmId, String threadGroup)
	{
		m_alarmId = alarmId;
		m_threadGroup = threadGroup;
	}

	/**
	 * The work of one run.
	 */
	public abstract void runTask();
}
