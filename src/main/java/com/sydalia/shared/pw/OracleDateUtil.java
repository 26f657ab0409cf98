package com.sydalia.shared.pw;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Oracle date texts for SQL built as strings: partition bounds and STS partition names.
 */
public class OracleDateUtil
{
	private OracleDateUtil()
	{
	}

	/**
	 * @return the Oracle expression of the timestamp to the second, as the timestamp shows it (java.sql.Timestamp
	 *         fields), e.g. to_date('2024-01-03:00:00:00','yyyy-mm-dd:hh24:mi:ss') (the form the install scripts
	 *         carry, see ManualSchemaCustomizer)
	 */
	public static String getOracleToDate(Timestamp timestamp)
	{
		return "to_date('" + new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss").format(timestamp) + "','yyyy-mm-dd:hh24:mi:ss')";
	}

	/**
	 * @param partitionLimit the end (exclusive bound) of an STS partition
	 * @return "P_yyyyMMdd_HHmm" of the bound in GMT: "P" and the suffix the STS loader gives the partition that ends
	 *         there (StsLoaderPW.getPartitionName), e.g. P_20240103_0115
	 */
	public static String getStsPartitionNameByTimestamp(Timestamp partitionLimit)
	{
		SimpleDateFormat format = new SimpleDateFormat("'P_'yyyyMMdd'_'HHmm");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(partitionLimit);
	}
}
