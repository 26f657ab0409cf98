package com.sydalia.shared.util;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Calendar arithmetic on timestamps, in the local time zone (partition boundaries, cache ranges).
 */
public class DateUtil
{
	private static final long ONE_HOUR = 60 * 60 * 1000L;

	private DateUtil()
	{
	}

	public static Timestamp addDays(Timestamp time, int days)
	{
		return add(time, Calendar.DATE, days);
	}

	public static Timestamp DecreaseDays(Timestamp time, int days)
	{
		return add(time, Calendar.DATE, -days);
	}

	public static Timestamp addWeeks(Timestamp time, int weeks)
	{
		return add(time, Calendar.WEEK_OF_YEAR, weeks);
	}

	public static Timestamp addMonths(Timestamp time, int months)
	{
		return add(time, Calendar.MONTH, months);
	}

	/**
	 * @return the time one hour (3,600,000 ms) later
	 */
	public static Timestamp addHour(Timestamp time)
	{
		// This adds elapsed milliseconds, not a calendar hour, so the result does not depend on
		// the time zone.
		return new Timestamp(time.getTime() + ONE_HOUR);
	}

	/**
	 * @return midnight at the start of the time's day
	 */
	public static Timestamp getStartOfDay(Timestamp time)
	{
		Calendar cal = startOfDay(time);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * @return midnight at the start of the time's week (the week starts on the locale's first day of week)
	 */
	public static Timestamp getFirstDayOfWeekTimestamp(Timestamp time)
	{
		Calendar cal = startOfDay(time);
		// This steps back at most six days to reach the locale's first day of the week.
		while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
		{
			cal.add(Calendar.DATE, -1);
		}
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * @return midnight at the start of the first day of the time's month
	 */
	public static Timestamp getFirstDayOfMonthTimestamp(Timestamp time)
	{
		Calendar cal = startOfDay(time);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return new Timestamp(cal.getTimeInMillis());
	}

	private static Timestamp add(Timestamp time, int field, int amount)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		// Calendar.add clamps the day to the target month's length, so Jan 31 plus one month gives
		// Feb 28, or Feb 29 in a leap year.
		cal.add(field, amount);
		return new Timestamp(cal.getTimeInMillis());
	}

	private static Calendar startOfDay(Timestamp time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		// HOUR_OF_DAY, not HOUR, so afternoon times also go to midnight rather than noon.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
