package com.sydalia.shared.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date text of PW: "yyyy-MM-dd HH:mm:ss.SSS", the form of java.sql.Timestamp that the rowsets and
 * the SQL texts carry; either in local time or in GMT.
 */
public class PsDateFormat
{
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	private PsDateFormat()
	{
	}

	/**
	 * @return the date as local time text
	 */
	public static String format(Date date)
	{
		return new SimpleDateFormat(PATTERN).format(date);
	}

	/**
	 * @return the time in milliseconds as GMT text
	 */
	public static String formatGMT(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat(PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	/**
	 * @return the timestamp whose fields (as java.sql.Timestamp shows them) are the GMT fields of the time
	 */
	public static Timestamp getTimestampGMT(long millis)
	{
		return Timestamp.valueOf(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
	}

	/**
	 * @param text "yyyy-MM-dd HH:mm:ss[.fraction]" in local time
	 */
	public static Timestamp parse(String text) throws ParseException
	{
		try
		{
			return Timestamp.valueOf(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new ParseException("Unparseable date: \"" + text + "\"", 0);
		}
	}

	/**
	 * @param text "yyyy-MM-dd HH:mm:ss[.fraction]" in GMT
	 */
	public static Date parseGMT(String text) throws ParseException
	{
		return Date.from(parse(text).toLocalDateTime().toInstant(ZoneOffset.UTC));
	}
}
