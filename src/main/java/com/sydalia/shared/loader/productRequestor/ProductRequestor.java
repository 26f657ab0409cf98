/*
 * Base task that wraps a product request in a job history record. runTask opens a "PRODUCT
 * REQUEST"/"LOAD" job and marks the run as ok. It then calls the subclass's productRequestor and
 * finishes the job. Any exception marks the job failed, clears the ok flag and is logged, not
 * rethrown. Callers read isAllEndedOk and getJobHistoryID once the task has run.
 */
package com.sydalia.shared.loader.productRequestor;

import com.sydalia.pw.scheduler.DisposableTask;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.sql.SQLException;

public abstract class ProductRequestor extends DisposableTask
{
	protected Logger logger = LogService.loadLogger("com.sydalia.pw.loader",null,"PW","FP",null,null,false,null);
	protected int m_instanceId = 0;
	protected String m_installCode = null;
	protected String m_productCode = null;
	protected String m_technology = null;
	protected String m_server = null;
	protected String m_instanceName = null;
	/**
	 * Package-private, so the subclass can store a different job history id here during the run.
	 */
	long jhId = 0;
	private JobHistory jh = null;
	boolean isAllEndedOk = false;
	/**
	 * -1 means no timeout is applied to the outgoing request.
	 */
	protected int m_timeout = -1;
	protected boolean m_directLoad = false;
	
	public ProductRequestor(int instanceId,String installCode, String productCode, String technology, String server,String instanceName , int alarmId, String threadGroup, JobGroup jg, int timeout)
	{
		super(alarmId, threadGroup,jg);
		m_instanceId = instanceId;
		m_installCode = installCode;
		m_productCode = productCode;
		m_technology = technology;
		m_server = server;
		m_instanceName = instanceName;
		m_timeout = timeout;
	}

	public abstract void productRequestor() throws ConnectionPoolException,SQLException,PssInternalException,LoaderException;

	public void runTask()
	{
		try
		{
			jh = m_jobGroup.getNewJobHistory(m_instanceId,"PRODUCT REQUEST","LOAD");
			jhId = jh.getJobId();
			// Set before the subclass runs so the subclass can lower it to false.
			isAllEndedOk = true;
			productRequestor();
			jh.finishJob();
		}
		catch(Exception e)
		{
			try
			{
				if (jh != null)
				{
					jh.updateJobFailed(e.getMessage());
					// Resets jhId to this job's id, replacing any id the subclass stored before
					// failing.
					jhId = jh.getJobId();
				}
				isAllEndedOk = false;
				logger.log(Level.SEVERE,"2000015",null,null,e);
			}
			catch (SQLException sqlE)
			{
				logger.log(Level.SEVERE,"2000016",null,null,sqlE);
			}
		}
	}

	public boolean isAllEndedOk()
	{
		return isAllEndedOk;
	}

	public long getJobHistoryID()
	{
		return jhId;
	}
}
