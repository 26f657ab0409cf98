package com.sydalia.shared.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.pw.OracleDateUtil;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * The texts the partition, DDL and normalization code put into SQL: Oracle dates, partition names.
 */
public class PartitionTextsTest
{
	@Test
	public void oracleToDateShowsTheTimestampToTheSecond()
	{
		// The timestamp is written to the second in the format the to_date mask names, so Oracle
		// reads back exactly the instant given.
		assertEquals("to_date('2024-01-03:00:00:00','yyyy-mm-dd:hh24:mi:ss')",
			OracleDateUtil.getOracleToDate(Timestamp.valueOf("2024-01-03 00:00:00")));
		// The .999 fraction is dropped, not rounded, so the last instant of a day stays on that
		// day and never becomes the next midnight.
		assertEquals("to_date('2023-12-31:23:59:59','yyyy-mm-dd:hh24:mi:ss')",
			OracleDateUtil.getOracleToDate(Timestamp.valueOf("2023-12-31 23:59:59.999")));
	}

	@Test
	public void jobHistoryPartitionHasTheNameTheInstallDdlGivesIt()
	{
		// NonStatisticsTable / pwSchemaDefaults: shortcut + "_" + the high value as yyyy_MM_dd_HH_mm_ss
		NonStatisticPartition partition = new NonStatisticPartition("PW_PWJH_JOB_HISTORY", "PWJH_BEGIN_TIMESTAMP",
			Timestamp.valueOf("2024-01-03 00:00:00"), "RANGE");
		assertEquals("PWJH_2024_01_03_00_00_00", partition.getPartitionName());
	}
}
