package com.sydalia.shared.sync;

/**
 * The requests that are delivered to the synchronized handlers (SyncComm).
 */
public class DataProvider
{
	/**
	 * A request that only notifies: it carries no data, its arrival is the message.
	 */
	public static class DstRequestNotifyOnly
	{
	}
}
