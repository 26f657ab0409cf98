package com.sydalia.pw.scheduler;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * The task of an alarm, run again and again: every interval of time units (SECONDS, MINUTES, HOURS, DAYS or
 * WEEKS), at the given weekday (1 = Sunday, as java.util.Calendar), hour, minutes and seconds of local time;
 * -1 leaves a field free. Each run gets a job group of its own: in memory for the alarms that run every few
 * seconds, in PW_PWJG_JOB_GROUP otherwise; its status is set from its job histories when the run ends.
 * Runs of one task do not overlap: a run asked for during another waits for it to end.
 */
public abstract class ReusableTask extends SchedulerTask
{
	private static final Logger s_logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", "FP", null, null, false, null);

	private static final String[] TIME_UNITS = {"SECONDS", "MINUTES", "HOURS", "DAYS", "WEEKS"};
	private static final long[] UNIT_MILLIS = {1000L, 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L, 7 * 24 * 60 * 60 * 1000L};
	/** the Calendar field that each unit's start is given by, from SECONDS to WEEKS */
	private static final int[] UNIT_FIELDS = {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, -1, Calendar.DAY_OF_WEEK};

	private int m_weekday;
	private int m_hour;
	private int m_minutes;
	private int m_seconds;
	private String m_timeUnits;
	private int m_numUnits;
	/** milliseconds that the requests of a run may wait for their answer, -1 for no limit */
	protected int m_timeout;

	public ReusableTask(int weekday, int hour, int minutes, int seconds, String timeUnits, int numUnits, int alarmId,
		String threadGroup, int timeout)
	{
		super(alarmId, threadGroup);
		m_weekday = weekday;
		m_hour = hour;
		m_minutes = minutes;
		m_seconds = seconds;
		m_timeUnits = timeUnits;
		m_numUnits = numUnits;
		m_timeout = timeout;
	}

	/**
	 * Prepares a run: creates its job group. A subclass that overrides it may refuse the run by throwing.
	 */
	protected void preProcessRun() throws PssInternalException
	{
		try
		{
			m_jobGroup = "SECONDS".equals(m_timeUnits) ? new InMemoryJobGroup(m_alarmId) : JobGroup.produce(m_alarmId);
		}
		catch (SQLException e)
		{
			throw new PssInternalException("Cannot create the job group of alarm " + m_alarmId, e);
		}
	}

	/**
	 * One run: preProcessRun, runTask, then the end time and status of the run's job group.
	 */
	public synchronized void run()
	{
		try
		{
			preProcessRun();
		}
		catch (PssInternalException e)
		{
			s_logger.log(Level.WARNING, "Alarm " + m_alarmId + " does not run this time: " + e.getMessage());
			return;
		}
		catch (RuntimeException e)
		{
			s_logger.log(Level.SEVERE, "Alarm " + m_alarmId + " does not run this time", e);
			return;
		}
		try
		{
			runTask();
		}
		catch (Throwable t)
		{
			s_logger.log(Level.SEVERE, "Alarm " + m_alarmId + " failed", t);
		}
		m_runsTime++;
		try
		{
			m_jobGroup.updateEndTime();
			m_jobGroup.setFinished();
		}
		catch (SQLException e)
		{
			s_logger.log(Level.SEVERE, "Cannot finish the job group of alarm " + m_alarmId, e);
		}
		catch (ConnectionPoolException e)
		{
			s_logger.log(Level.SEVERE, "Cannot finish the job group of alarm " + m_alarmId, e);
		}
	}

	/**
	 * @return the time between two runs, in milliseconds
	 * @throws SchedulerException when the time units are not known or the interval is not positive
	 */
	long getPeriod() throws SchedulerException
	{
		int unit = getUnit();
		if (m_numUnits <= 0)
		{
			throw new SchedulerException("Alarm " + m_alarmId + " has the interval " + m_numUnits);
		}
		return m_numUnits * UNIT_MILLIS[unit];
	}

	/**
	 * The first run is the first time, from now on, of the series of times every period apart that has
	 * the weekday, hour, minutes and seconds given; a free field smaller than the time unit counts as 0.
	 * 
	 * @param now milliseconds since 1970
	 * @return the time of the first run, milliseconds since 1970
	 * @throws SchedulerException when the time units are not known or the interval is not positive
	 */
	long getFirstRunTime(long now) throws SchedulerException
	{
		int unit = getUnit();
		long period = getPeriod();
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(now);
		first.set(Calendar.MILLISECOND, 0);
		int[] values = {m_seconds, m_minutes, m_hour, -1, m_weekday};
		for (int field = 0; field < UNIT_FIELDS.length; field++)
		{
			if (UNIT_FIELDS[field] == -1)
			{
				continue;
			}
			if (values[field] != -1)
			{
				first.set(UNIT_FIELDS[field], values[field]);
			}
			else if (field < unit)
			{
				first.set(UNIT_FIELDS[field], 0);
			}
		}
		long time = first.getTimeInMillis();
		if (time < now)
		{
			return time + ((now - time + period - 1) / period) * period;
		}
		return time - ((time - now) / period) * period;
	}

	private int getUnit() throws SchedulerException
	{
		for (int unit = 0; unit < TIME_UNITS.length; unit++)
		{
			if (TIME_UNITS[unit].equals(m_timeUnits))
			{
				return unit;
			}
		}
		throw new SchedulerException("Alarm " + m_alarmId + " has the unknown time units " + m_timeUnits);
	}
}
