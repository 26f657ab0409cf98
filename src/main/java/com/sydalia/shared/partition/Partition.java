package com.sydalia.shared.partition;

import java.sql.Timestamp;

/**
 * One time partition of a statistics table, as a row of PS_PWPR_PARTITION_RANGE holds it: its name, table,
 * boundaries [start, end), instance and summary level, and (while it is being created on Oracle) the partition
 * that follows it. The handlers compute boundaries and names; this class only carries them.
 */
public class Partition
{
	private String m_partitionName;
	private String m_tableName;
	private Timestamp m_startDate;
	private Timestamp m_endDate;
	private int m_instance;
	private int m_summaryLevel;
	private Partition m_nextPartition;

	public Partition()
	{
	}

	/**
	 * @param subPartitionName the Oracle subpartition (name + "_S" + instance, or null); not kept, nothing reads it
	 */
	public Partition(String partitionName, String tableName, Timestamp startDate, Timestamp endDate, int instance,
		int summaryLevel, String subPartitionName)
	{
		m_partitionName = partitionName;
		m_tableName = tableName;
		m_startDate = startDate;
		m_endDate = endDate;
		m_instance = instance;
		m_summaryLevel = summaryLevel;
	}

	public String getPartitionName()
	{
		return m_partitionName;
	}

	public void setPartitionName(String partitionName)
	{
		m_partitionName = partitionName;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public void setTableName(String tableName)
	{
		m_tableName = tableName;
	}

	/**
	 * @return the first moment the partition holds
	 */
	public Timestamp getStartDate()
	{
		return m_startDate;
	}

	public void setStartDate(Timestamp startDate)
	{
		m_startDate = startDate;
	}

	/**
	 * @return the first moment after the partition (its "values less than" bound)
	 */
	public Timestamp getEndDate()
	{
		return m_endDate;
	}

	public void setEndDate(Timestamp endDate)
	{
		m_endDate = endDate;
	}

	public int getInstance()
	{
		return m_instance;
	}

	public void setInstance(int instance)
	{
		m_instance = instance;
	}

	public int getSummaryLevel()
	{
		return m_summaryLevel;
	}

	public void setSummaryLevel(int summaryLevel)
	{
		m_summaryLevel = summaryLevel;
	}

	/**
	 * @return the existing partition that follows this one (split instead of add), or null
	 */
	public Partition getNextPartition()
	{
		return m_nextPartition;
	}

	public void setNextPartition(Partition nextPartition)
	{
		m_nextPartition = nextPartition;
	}
}
