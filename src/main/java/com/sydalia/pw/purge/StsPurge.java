package com.sydalia.pw.purge;

import com.sydalia.pw.summary.StsSummaryController;
import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.Table;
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
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The purge of the STS tables. On Oracle with partitions an STS table is range partitioned by 15 minutes of its
 * _TIMESTAMP (ddml StsTable: partition P_yyyyMMdd_HHmm ends at that time, GMT): the purge adds the partitions that
 * the coming loads need and drops those past keeping. On the other DBMSs the STS tables are not partitioned by
 * slice: there is nothing to do.
 */
public class StsPurge
{
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
	private static final long PARTITION_MILLIS = 15 * 60 * 1000L;
	private static final String SELECT_PARTITIONS = "SELECT PARTITION_NAME FROM USER_TAB_PARTITIONS WHERE TABLE_NAME = ?";

	/**
	 * @param product the product whose STS tables (DDML of pool pw) are purged when tableName is null
	 * @param tableName the STS table to purge, or null for all those of the product
	 * @param days the partitions reach days days ahead of now; with purge, those that ended more than days days ago are dropped
	 * @param purge whether to drop the old partitions too
	 */
	public static void stsPurge(String product, String tableName, int days, boolean purge) throws PssInternalException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		if (!"oracle".equals(cm.getPoolType("pw")))
		{
			return;
		}
		DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw", true);
		Vector<Table> tables = new Vector<Table>();
		if (tableName != null)
		{
			tables.add(dfr.getTable(tableName));
		}
		else
		{
			tables = dfr.getStsTablesOfProduct(product);
		}
		Connection con = cm.getConnection("pw");
		try
		{
			if (!cm.isUsingPartitions("pw", con))
			{
				return;
			}
			long now = I3Time.getTime();
			for (Table table : tables)
			{
				purgeTable(con, table.getName(), now, days * DAY_MILLIS, purge);
			}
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

	private static void purgeTable(Connection con, String tableName, long now, long reach, boolean purge) throws SQLException
	{
		// the table's slice partitions by their end
		Hashtable<String, Long> ends = new Hashtable<String, Long>();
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
					long end = format.parse(name).getTime();
					ends.put(name, Long.valueOf(end));
					last = Math.max(last, end);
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
			if (purge)
			{
				for (String name : ends.keySet())
				{
					if (ends.get(name).longValue() < now - reach)
					{
						st.execute("ALTER TABLE " + tableName + " DROP PARTITION " + name);
					}
				}
			}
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
