package com.sydalia.shared.loader;

import com.sydalia.shared.dbms.jobHistory.JobHistory;

/**
 * The result of loading one rowset: its table, whether it ended OK, the rows read, the error and the
 * rowset's job history.
 */
public class LoaderError
{
	private String m_tableName;
	private boolean m_endedOK;
	private Throwable m_exception;
	private JobHistory m_jobHistory;
	private int m_rowsNum = 0;

	public LoaderError(String tableName, boolean endedOK, Throwable exception, JobHistory jobHistory)
	{
		m_tableName = tableName;
		m_endedOK = endedOK;
		m_exception = exception;
		m_jobHistory = jobHistory;
	}

	public void setEndedOK(boolean endedOK)
	{
		m_endedOK = endedOK;
	}

	public boolean isEndedOK()
	{
		return m_endedOK;
	}

	public void setRowsNum(int rowsNum)
	{
		m_rowsNum = rowsNum;
	}

	public void setTableName(String tableName)
	{
		m_tableName = tableName;
	}

	public void setException(Throwable exception)
	{
		m_exception = exception;
	}

	/**
	 * @return the id of the rowset's job history, 0 when it has none
	 */
	public long getJobHistoryId()
	{
		return m_jobHistory == null ? 0 : m_jobHistory.getJobId();
	}

	public String toString()
	{
		return m_tableName + ": " + (m_endedOK ? "loaded " + m_rowsNum + " rows" : "failed: " + m_exception);
	}
}
