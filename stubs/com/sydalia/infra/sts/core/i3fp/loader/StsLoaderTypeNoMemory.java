package com.sydalia.infra.sts.core.i3fp.loader;

/**
 * Stand-in for the infra focal point's STS core (another product), its kind of the entries loaded into a database
 * rather than kept in memory: which of them are correlation entries, those of the Insight correlation server.
 */
public class StsLoaderTypeNoMemory
{
	/** the technology of the correlation entries: that of the STS correlation alarm 74 in PS_PWSE_SCHEDULED_EVENTS */
	private static final String CORRELATION_TECHNOLOGY = "TC";

	/**
	 * @param tableName a table PW_&lt;technology&gt;..._S
	 * @return whether the table's entries come from the correlation server
	 */
	public static boolean isCorrelation(String tableName)
	{
		return tableName.substring(3, 5).equals(CORRELATION_TECHNOLOGY);
	}
}
