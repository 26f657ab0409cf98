package com.sydalia.shared.partition;

import java.sql.Timestamp;

/**
 * One partition of a non-statistics table (e.g. PW_PWJH_JOB_HISTORY, RANGE on its begin time): the table, the
 * partitioning method of its DDML ("RANGE", "LIST" or null) and the partition value (RANGE: the Timestamp high
 * value, LIST: the SQL literal). Its name is the table's 4-letter code, "_" and the value: for a Timestamp
 * "yyyy_MM_dd_HH_mm_ss", the name the DDL gives the table's first partition (NonStatisticsTable,
 * pwSchemaDefaults), e.g. PWJH_2024_01_03_00_00_00.
 */
public class NonStatisticPartition
{
	private final String m_tableName;
	private final Object m_partitionValue;
	private final String m_partitionMethod;

	/**
	 * @param partitionColumn the table's partition column; not kept, the name and the SQL don't use it
	 */
	public NonStatisticPartition(String tableName, String partitionColumn, Object partitionValue, String partitionMethod)
	{
		m_tableName = tableName;
		m_partitionValue = partitionValue;
		m_partitionMethod = partitionMethod;
	}

	public String getPartitionName()
	{
		// the table's code: PW_PWJH_JOB_HISTORY -> PWJH, as Table.getShortcut()
		String shortcut = m_tableName.substring(3, 7);
		if (m_partitionValue instanceof Timestamp)
		{
			return shortcut + "_" + m_partitionValue.toString().substring(0, 19).replace('-', '_').replace(':', '_').replace(' ', '_');
		}
		return shortcut + "_" + m_partitionValue;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	/**
	 * @return "RANGE", "LIST" or null (the handler then takes LIST)
	 */
	public String getPartitionMethod()
	{
		return m_partitionMethod;
	}

	public Object getPatitionValue()
	{
		return m_partitionValue;
	}
}
