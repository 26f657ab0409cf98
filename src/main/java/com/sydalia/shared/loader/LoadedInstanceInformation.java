package com.sydalia.shared.loader;

import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.TimeRangeTableManager;

import java.sql.Connection;
import java.sql.Timestamp;

/**
 * What a statistics load has loaded for one instance into one table (DDML pw): the range of the row times
 * given to updateTime (start, end); that range as it was at the last mark, updatePrevTime, or at the first
 * row (prev start, prev end); and the table range (PS_PWTR_TABLE_RANGE, on the load's connection) that was
 * loaded before, which updateTableRange extends to cover the load.
 */
public class LoadedInstanceInformation
{
	private static final long HOUR = 60 * 60 * 1000L;

	private int m_instanceId;
	private TimeRangeTableManager m_tableRange;
	/** the table range as it was when this load of the instance began */
	private Timestamp m_loadedStart;
	private Timestamp m_loadedEnd;
	private Timestamp m_startTime = null;
	private Timestamp m_endTime = null;
	private Timestamp m_prevStartTime = null;
	private Timestamp m_prevEndTime = null;
	/** the time given to updateTime last */
	private Timestamp m_lastTime = null;
	private boolean m_hourChanged = false;
	private boolean m_minTimeChanged = false;

	/**
	 * Reads the table range of the instance, creating it when there is none.
	 * 
	 * @throws PssInternalException when the table is not a statistics table of DDML pw, the instance is not
	 *             known or the range cannot be read
	 */
	public LoadedInstanceInformation(Connection conn, String tableName, int instanceId) throws PssInternalException
	{
		m_instanceId = instanceId;
		StatisticsTable table = (StatisticsTable) DdmlFilesReader.getInstance("pw", true).getTable(tableName);
		m_tableRange = new TimeRangeTableManager(conn, instanceId, tableName, table.getSummaryLevel());
		m_loadedStart = m_tableRange.getStartDate();
		m_loadedEnd = m_tableRange.getEndDate();
	}

	/**
	 * @return whether the time lies in the table range that was loaded before this load
	 */
	public boolean isHourLoaded(Timestamp time)
	{
		return m_loadedEnd != null && !time.after(m_loadedEnd) && (m_loadedStart == null || !time.before(m_loadedStart));
	}

	/**
	 * Takes the time of a row loaded.
	 */
	public void updateTime(Timestamp time)
	{
		m_hourChanged = m_lastTime != null && time.getTime() / HOUR != m_lastTime.getTime() / HOUR;
		m_minTimeChanged = m_startTime == null || time.before(m_startTime);
		if (m_minTimeChanged)
		{
			m_startTime = time;
		}
		if (m_endTime == null || time.after(m_endTime))
		{
			m_endTime = time;
		}
		if (m_prevStartTime == null)
		{
			m_prevStartTime = time;
			m_prevEndTime = time;
		}
		m_lastTime = time;
	}

	/**
	 * Marks the range loaded so far: the prev start and end become the start and end.
	 */
	public void updatePrevTime()
	{
		m_prevStartTime = m_startTime;
		m_prevEndTime = m_endTime;
	}

	/**
	 * @return whether the last time taken is in another hour than the one before it
	 */
	public boolean wasHourChanged()
	{
		return m_hourChanged;
	}

	/**
	 * @return whether the last time taken is the first or earlier than all before it
	 */
	public boolean wasMinTimeChanged()
	{
		return m_minTimeChanged;
	}

	/**
	 * Extends the table range to the times loaded, on the load's connection (committed with the load).
	 */
	public void updateTableRange() throws PssInternalException
	{
		if (m_startTime == null)
		{
			return;
		}
		if (m_tableRange.getStartDate() == null || m_tableRange.getStartDate().after(m_startTime))
		{
			m_tableRange.updateStartTimeRange(m_startTime);
		}
		if (m_tableRange.getEndDate() == null || m_tableRange.getEndDate().before(m_endTime))
		{
			m_tableRange.updateEndTimeRange(m_endTime);
		}
	}

	/**
	 * Ends the use of the table range.
	 */
	public void closeTableRange() throws PssInternalException
	{
		m_tableRange.clearStatement();
	}

	public int getInstanceID()
	{
		return m_instanceId;
	}

	public Timestamp getStartTime()
	{
		return m_startTime;
	}

	public Timestamp getEndTime()
	{
		return m_endTime;
	}

	public Timestamp getPrevStartTime()
	{
		return m_prevStartTime;
	}

	public Timestamp getPrevEndTime()
	{
		return m_prevEndTime;
	}
}
