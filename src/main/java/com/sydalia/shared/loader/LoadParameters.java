package com.sydalia.shared.loader;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;

/**
 * The loader's parameters, read once from the registry, registry/products/pw/loader/parameters:
 * commit-interval, the rows loaded between two commits, and batch-size, the rows sent to the database
 * in one batch; 1000 and 100 for a value that the registry does not hold.
 */
public class LoadParameters
{
	private static final String PARAMETERS = "registry/products/pw/loader/parameters";

	private static LoadParameters s_instance = null;

	private int m_interval = 1000;
	private int m_batchSize = 100;

	private LoadParameters()
	{
		try
		{
			String interval = QuickRegistry.getValue(PARAMETERS + "/commit-interval");
			String batchSize = QuickRegistry.getValue(PARAMETERS + "/batch-size");
			if (interval != null)
			{
				m_interval = Integer.parseInt(interval);
			}
			if (batchSize != null)
			{
				m_batchSize = Integer.parseInt(batchSize);
			}
		}
		catch (PssInternalException e)
		{
			Logger logger = LogService.loadLogger("com.sydalia.shared.loader", null, "IN", "INBA", null, null, false, null);
			logger.log(Level.WARNING, "Cannot read " + PARAMETERS + ", the loader commits every " + m_interval
				+ " rows in batches of " + m_batchSize, e);
		}
	}

	public static synchronized LoadParameters getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new LoadParameters();
		}
		return s_instance;
	}

	public int getInterval()
	{
		return m_interval;
	}

	public int getBatchSize()
	{
		return m_batchSize;
	}
}
