package com.sydalia.shared.dbms.utils;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Timestamp arithmetic used for partition high values and load limits, in the JVM's local time zone.
 */
public class DateUtil
{
	/**
	 * @return the timestamp moved by the given number of seconds (negative moves back)
	 */
	public static Timestamp addSecs(Timestamp time, int seconds)
	{
		return new Timestamp(time.getTime() + seconds * 1000L);
	}

	/**
	 * @return 23:59:59.000 local time of the day of the given timestamp
	 */
	public static Timestamp getEndOfDayInLocalTime(Timestamp time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 0);
		return new Timestamp(calendar.getTimeInMillis());
	}

	/**
	 * @return the timestamp moved by the given number of calendar years (negative moves back)
	 */
	public static Timestamp addYearsTimeStamp(Timestamp time, int years)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time.getTime());
		calendar.add(Calendar.YEAR, years);
		return new Timestamp(calendar.getTimeInMillis());
	}
}
