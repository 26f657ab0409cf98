package com.sydalia.pw.scheduler;

import com.sydalia.shared.dbms.jobHistory.JobGroup;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A task run once, in the job group of the run that created it; a run that asks for it
 * (setReScheduleTime) is followed by one more run at the time asked for.
 */
public abstract class DisposableTask extends SchedulerTask
{
	/** runs the tasks again, one after the other */
	private static final ScheduledExecutorService s_reRuns = Scheduler.newExecutor(1, "scheduler-retry");

	/** when to run again (milliseconds since 1970), 0 for not again */
	private long m_reScheduleTime = 0;

	public DisposableTask(int alarmId, String threadGroup, JobGroup jobGroup)
	{
		super(alarmId, threadGroup);
		m_jobGroup = jobGroup;
	}

	/**
	 * Asks for one more run of the task at the given time, after this one.
	 * 
	 * @param time milliseconds since 1970
	 */
	public void setReScheduleTime(long time)
	{
		m_reScheduleTime = time;
	}

	public void run()
	{
		m_reScheduleTime = 0;
		runTask();
		m_runsTime++;
		if (m_reScheduleTime > 0)
		{
			s_reRuns.schedule(this, Math.max(0, m_reScheduleTime - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		}
	}
}
