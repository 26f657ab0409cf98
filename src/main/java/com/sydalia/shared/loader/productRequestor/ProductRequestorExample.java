/*
 * Sample requestor that runs a ProductLoaderExample load process in place of a remote request. Any
 * failure is wrapped in PssInternalException, so the base runTask records the job as failed. A
 * static factory with the same arguments as the base constructor creates instances.
 */
package com.sydalia.shared.loader.productRequestor;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.loader.productDirectLoad.ProductLoaderExample;

import java.sql.SQLException;

public class ProductRequestorExample  extends ProductRequestor
{
	public ProductRequestorExample(int instanceId,String installCode, String productCode, String technology, String server, String instanceName , int alarmId, String threadGroup,JobGroup jg, int timeout)
	{
		super(instanceId, installCode, productCode, technology, server,instanceName, alarmId, threadGroup, jg, timeout);
	}

	public void productRequestor() throws ConnectionPoolException,SQLException,PssInternalException,LoaderException
	{
		try
		{
			// Built with false, the task's job group and null, and run at once on the calling
			// thread.
			ProductLoaderExample loader = new ProductLoaderExample(false,m_jobGroup,null);
			loader.RunLoadProcess();
		}
		catch(Exception e)
		{
			throw new PssInternalException(e);
		}
	}

	/**
	 * Returns a new ProductRequestorExample; all arguments pass unchanged to the constructor.
	 */
	public static ProductRequestor productRequestorFactory(int instanceId,String installCode, String productCode, String technology, String server,String instanceName , int alarmId, String threadGroup,JobGroup jg, int timeout)
	{
		return new ProductRequestorExample(instanceId,installCode, productCode, technology, server,instanceName,alarmId, threadGroup,jg, timeout);
	}

}
