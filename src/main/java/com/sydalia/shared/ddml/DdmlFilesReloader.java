package com.sydalia.shared.ddml;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.partition.SinglePartitionList;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.PrintStream;

/**
 * Server request that reloads the DDMLs of pool "pw" when their control file names changed, then
 * refreshes the partition list.
 */
public class DdmlFilesReloader implements ServerClassInterface {

	private static Object m_lock = new Object();

	public void serverClassFunction(ServerClassDataInterface myData) throws Exception {

		// the request content is consumed but not used
		EnhancedInputStream ineis = new EnhancedInputStream(myData.getInputStream());
		ineis.loadToString();

		PrintStream ps = new PrintStream(myData.getOutputStream());

		// Ensures a cached reader exists. The second call inside the lock performs the refresh
		// while the static flag is set; other threads calling getInstance during that window also
		// see it.
		DdmlFilesReader ddmls = DdmlFilesReader.getInstance("pw", true);

		//it is necessary to lock whenever reloading the files so that no conflicts occur
		//with other in-process reloads or reads
		synchronized (m_lock) {
			ddmls.setNeedRefresh(true);
			ddmls = DdmlFilesReader.getInstance("pw", true);
			ddmls.setNeedRefresh(false);
		}

		//this is also needed to refresh on-the-fly the new DDMLs
		SinglePartitionList.refresh();

        // Progress lines report completion to the caller.
        ps.println("+PROGRESS");
        ps.println("+100 100");
	}
}
