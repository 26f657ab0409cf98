/*
 * Reports the JVM default time zone's current offset from UTC as fractional hours, returns that
 * zone, and passes offset queries for a given date to I3TimeZone.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.CommonTime.I3TimeZone;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class HourOfOffSet {

	private HourOfOffSet() {
		
	}

	public static float getHourOfOffSet() {
		Calendar cal = Calendar.getInstance();
		// Daylight saving is included. For example, 3,600,000 + 3,600,000 ms gives 2.0 hours.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		return (offset / 60f / 60 / 1000);
	}
	
	// The flag is ignored; delegates to getHourOfOffSet().
	public static float getHourOfOffSet(boolean sendRequest) {
		return getHourOfOffSet();
	}

	public static float getOffset(Date date) {

		I3TimeZone timeZone = new I3TimeZone();

		return timeZone.getOffset(date);

	}
	
	public static TimeZone getTimezone() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeZone();
	}
}
