package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.stubs.sts.StsServerStandIn;

import java.io.File;

/**
 * Stand-in for the infra focal point's STS core (another product), its pull of the Insight correlation server:
 * the server (StsServerStandIn, the folder products/i3fp/sts/correlation/&lt;server name&gt; of the working
 * directory) is asked for its entries, which are loaded as ServersPullTask loads those of the STS servers.
 */
public class CorrelationServerPullTask
{
	static final String CORRELATION_FOLDER = "products/i3fp/sts/correlation";

	private String m_server;

	/**
	 * @param server the name of the server of the Insight focal point, null when Insight is not installed
	 */
	public CorrelationServerPullTask(String server)
	{
		m_server = server;
	}

	public void run()
	{
		if (m_server != null)
		{
			ServersPullTask.load(new StsServerStandIn(new File(CORRELATION_FOLDER, m_server)));
		}
	}
}
