package com.sydalia.pw.purge;

import com.sydalia.pw.summary.StsSummaryController;
import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.OracleDateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The purge of the STS tables. On Oracle with partitions an STS table is range partitioned by 15 minutes of its
 * _TIMESTAMP (ddml StsTable: partition P_yyyyMMdd_HHmm ends at that time, GMT): the purge adds the partitions that
 * the coming loads need. On the other DBMSs the STS tables are not partitioned by
 * slice: there is nothing to do.
 */
public class StsPurge
{
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
	private static final long PARTITION_MILLIS = 15 * 60 * 1000L;
	private static final String SELECT_PARTITIONS = "SELECT PARTITION_NAME FROM USER_TAB_PARTITIONS WHERE TABLE_NAME = ?";

	/**
	 * @param product the product of the STS table (StsLoaderPW names the table and passes null)
	 * @param tableName the STS table to purge
	 * @param days the partitions reach days days ahead of now
	 * @param purge whether to drop the old partitions too (StsLoaderPW passes false: none are dropped here)
	 */
	public static void stsPurge(String product, String tableName, int days, boolean purge) throws PssInternalException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		if (!"oracle".equals(cm.getPoolType("pw")))
		{
			return;
		}
		Connection con = cm.getConnection("pw");
		try
		{
			if (!cm.isUsingPartitions("pw", con))
			{
				return;
			}
			long now = I3Time.getTime();
			purgeTable(con, tableName, now, days * DAY_MILLIS);
		}
		catch (SQLException e)
		{
			throw new PssInternalException("The STS purge failed: " + e.getMessage(), e);
		}
		finally
		{
			cm.freeConnection(con);
		}
	}

	private static void purgeTable(Connection con, String tableName, long now, long reach) throws SQLException
	{
		// the end of the table's last slice partition
		SimpleDateFormat format = new SimpleDateFormat("'P_'yyyyMMdd'_'HHmm");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		format.setLenient(false);
		long last = 0;
		PreparedStatement ps = con.prepareStatement(SELECT_PARTITIONS);
		try
		{
			ps.setString(1, tableName);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				String name = rs.getString(1);
				try
				{
					last = Math.max(last, format.parse(name).getTime());
				}
				catch (ParseException e)
				{
					// not a slice partition
				}
			}
		}
		finally
		{
			ps.close();
		}

		Statement st = con.createStatement();
		try
		{
			// partitions are added above the last one only
			long first = (last == 0) ? StsSummaryController.getPartitionEndTime(now) : last + PARTITION_MILLIS;
			for (long end = first; end <= now + reach; end += PARTITION_MILLIS)
			{
				Timestamp limit = new Timestamp(end);
				st.execute("ALTER TABLE " + tableName + " ADD PARTITION " + OracleDateUtil.getStsPartitionNameByTimestamp(limit)
					+ " VALUES LESS THAN(" + OracleDateUtil.getOracleToDate(limit) + ") PCTFREE 0");
			}
		}
		finally
		{
			st.close();
		}
	}
}
