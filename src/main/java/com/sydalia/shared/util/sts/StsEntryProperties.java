package com.sydalia.shared.util.sts;

/**
 * What an STS (near-real-time) entry is of: the table its rows go to, the entity (monitored instance) they
 * describe, and the start of their time slice.
 */
public class StsEntryProperties
{
	private String m_tableName;
	private int m_entityId;
	private long m_timeslice;

	/**
	 * @param timeslice the start of the time slice, milliseconds since 1970 (GMT)
	 */
	public StsEntryProperties(String tableName, int entityId, long timeslice)
	{
		m_tableName = tableName;
		m_entityId = entityId;
		m_timeslice = timeslice;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public int getEntityId()
	{
		return m_entityId;
	}

	/**
	 * @return the start of the time slice, milliseconds since 1970 (GMT)
	 */
	public long getTimeslice()
	{
		return m_timeslice;
	}
}
