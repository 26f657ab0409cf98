package com.sydalia.shared.sync;

import com.sydalia.shared.sync.DataProvider.DstRequestNotifyOnly;

/**
 * The handlers of the requests delivered to the focal point's synchronized objects.
 */
public class SyncComm
{
	/**
	 * A handler of notify-only requests.
	 */
	public abstract static class DstMsgHandlerNotifyOnly
	{
		public abstract void handleEvent(DstRequestNotifyOnly data);
	}
}
