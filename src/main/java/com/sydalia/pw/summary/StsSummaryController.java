package com.sydalia.pw.summary;

import com.sydalia.shared.pw.TimestampController;
import com.sydalia.shared.util.PsDateFormat;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The controller of the STS summary: the STS tables are kept in parts of 15 minutes of their slices (their
 * partitions, ddml StsTable), and each STS load tells it what it loaded, which it records, in the load's
 * transaction, in the summary controller table (TimestampController) for the summary of the table's next level.
 */
public class StsSummaryController
{
	/** the length of an STS partition: 15 minutes */
	private static final long PARTITION_MILLIS = 15 * 60 * 1000L;

	private static StsSummaryController s_instance = null;

	private StsSummaryController()
	{
	}

	public static synchronized StsSummaryController getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new StsSummaryController();
		}
		return s_instance;
	}

	/**
	 * @param sliceStartTime the start of a time slice, milliseconds since 1970
	 * @return the end (exclusive) of the 15-minute partition that holds the slice
	 */
	public static long getPartitionEndTime(long sliceStartTime)
	{
		return (sliceStartTime / PARTITION_MILLIS + 1) * PARTITION_MILLIS;
	}

	/**
	 * Records that the slice of the instance was loaded into the table, for the summary of its next level (none
	 * is recorded for a table that has no next level).
	 * 
	 * @param sliceStartTime the start of the slice loaded, milliseconds since 1970 (GMT)
	 * @param receivedTime the time the rows were received, milliseconds since 1970 (GMT)
	 * @param con the connection of the load, not committed here
	 */
	public void addLoadedTable(String tableName, int instanceId, long sliceStartTime, long receivedTime, Connection con) throws SQLException
	{
		TimestampController.getInstance().addEntry(con, tableName, instanceId, PsDateFormat.getTimestampGMT(receivedTime),
			PsDateFormat.getTimestampGMT(sliceStartTime));
	}
}
