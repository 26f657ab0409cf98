package com.sydalia.shared.loader.productDirectLoad;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.jobHistory.PersistentJobGroup;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The base of the loaders with which a product loads its data files straight into the warehouse (pool pw),
 * under a job group of PW. RunLoadProcess lists the files (getFiles) and loads each (loadFile): each table of
 * the file that is to be loaded gets a job history of the group and a TableLoader (m_loader) that rowLoading
 * fills with the file's rows of the table; then the file is handed to postFileLoading, or, when a table failed,
 * to postFileLoadingWithError. When the load answers a PW request (pwResponse), its answer is "1": the product
 * loaded the data itself.
 */
public abstract class ProductLoader
{
	private static Logger s_logger = LogService.loadLogger("com.sydalia.shared.loader.productDirectLoad", null, "IN", "INBA", null, null, false, null);

	/** the PW request that the load answers */
	protected ServerClassDataInterface m_responseData;
	/** the file being loaded */
	protected File m_curFile = null;
	/** the row loader of the table being loaded */
	protected TableLoader m_loader = null;
	protected JobGroup m_jobGroup;
	private boolean m_pwResponse;

	/**
	 * A load under the job group of PW that exists (PW_PWJG_JOB_GROUP).
	 */
	public ProductLoader(boolean pwResponse, int procId, int jobGroupId, Timestamp jobGroupStart, ServerClassDataInterface data)
	{
		this(pwResponse, new PersistentJobGroup(procId, jobGroupId, jobGroupStart), data);
	}

	public ProductLoader(boolean pwResponse, JobGroup jobGroup, ServerClassDataInterface data)
	{
		m_pwResponse = pwResponse;
		m_jobGroup = jobGroup;
		m_responseData = data;
	}

	/**
	 * Loads the files and, when it answers a PW request, answers "1".
	 */
	public void RunLoadProcess() throws IOException
	{
		preLoadProcess();
		Set<File> files = getFiles();
		if (files != null)
		{
			Iterator<File> filesIter = files.iterator();
			while (filesIter.hasNext())
			{
				loadFile(filesIter.next());
			}
		}
		if (m_pwResponse)
		{
			m_responseData.getOutputStream().write('1');
		}
	}

	/**
	 * Loads the tables of the file that are to be loaded, each under a job history of its own.
	 */
	protected void loadFile(File file)
	{
		m_curFile = file;
		boolean loaded = true;
		Iterator<String> tables = getTables().iterator();
		while (tables.hasNext())
		{
			String table = tables.next();
			if (isLoadDataToTable(table))
			{
				loaded &= loadTable(table);
			}
		}
		if (loaded)
		{
			postFileLoading();
		}
		else
		{
			postFileLoadingWithError();
		}
	}

	/**
	 * @return false when the table failed (its job history says why)
	 */
	private boolean loadTable(String table)
	{
		JobHistory jh = null;
		try
		{
			jh = m_jobGroup.getNewJobHistory(getInstanceID(table), table);
			jh.setFileName(m_curFile.getName());
			jh.setDataStartTime(getTimestamp(table));
			m_loader = new TableLoader(table, getTableColumns(table), getTableStatments(table));
			setTableOptions();
			rowLoading();
			jh.setRowsProcessed(m_loader.end());
			jh.finishJob();
			return true;
		}
		catch (Exception e)
		{
			s_logger.severe("Loading " + m_curFile.getName() + " into " + table + " failed", e);
			try
			{
				if (jh != null)
				{
					jh.updateJobFailed(e.getMessage());
				}
			}
			catch (SQLException se)
			{
				s_logger.severe("Cannot record the failure of " + table + " in its job history", se);
			}
			return false;
		}
		finally
		{
			if (m_loader != null)
			{
				m_loader.close();
				m_loader = null;
			}
		}
	}

	/**
	 * @return the files to load by loadFile, null or empty for none
	 */
	protected abstract Set<File> getFiles();

	/**
	 * @return the tables of the current file
	 */
	protected abstract Set<String> getTables();

	/**
	 * @return the names of the columns of the table's rows in the current file, in their order
	 */
	protected abstract List<Object> getTableColumns(String tableName);

	/**
	 * Adds the current file's rows of the current table to m_loader.
	 */
	protected abstract void rowLoading() throws PwLoadException;

	/**
	 * @return the values of one row of the loader's files
	 */
	protected abstract List<String> buildRowValues(String row);

	/**
	 * Runs before the files are listed.
	 */
	protected void preLoadProcess()
	{
	}

	/**
	 * Sets the options of m_loader for the current table.
	 */
	protected void setTableOptions()
	{
	}

	/**
	 * @return the instance of the table's rows, for its job history
	 */
	protected int getInstanceID(String tableName)
	{
		return JobHistory.NO_INSTANCE;
	}

	/**
	 * @return the time of the table's data, for its job history; null when not known
	 */
	protected Timestamp getTimestamp(String tableName)
	{
		return null;
	}

	/**
	 * @return the SQL to run before the table's rows, null for none
	 */
	protected Set<String> getTableStatments(String tableName)
	{
		return null;
	}

	protected boolean isLoadDataToTable(String tableName)
	{
		return true;
	}

	/**
	 * Runs after the current file loaded.
	 */
	protected void postFileLoading()
	{
	}

	/**
	 * Runs after a table of the current file failed.
	 */
	protected void postFileLoadingWithError()
	{
	}
}
