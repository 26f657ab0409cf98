package com.sydalia.shared.CommonTime;

import java.util.Date;
import java.util.TimeZone;

/**
 * The local time zone of the product.
 */
public class I3TimeZone
{
	/**
	 * @return the offset of local time from GMT at the given date, in hours (daylight saving included; e.g. 5.5)
	 */
	public float getOffset(Date date)
	{
		return TimeZone.getDefault().getOffset(date.getTime()) / 60f / 60 / 1000;
	}
}
