package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.PersistentJobGroup;

import java.io.File;
import java.io.OutputStream;
import java.sql.Timestamp;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This abstract class is the base class of the data load handlers.
 * It implements recieve function by creating job group object and
 * loading the PW files data according to the job group.
 *
 */
public abstract class AbstractDataLoadHandler implements Configurable 
{
	/**
	 * Element names read from the request XML when building the job group; the path is sql-query /
	 * meta-data / job-group.
	 */
	public static final String SQL_QUERY_XML_ELEMENT = "sql-query";
	public static final String META_DATA_XML_ELEMENT = "meta-data";
	public static final String JOB_GROUP_XML_ELEMENT = "job-group";
	public static final String JOB_GROUP_ID_XML_ELEMENT = "job-group-id";
	public static final String PROCESS_ID_XML_ELEMENT = "process-id";
	public static final String JOB_GROUP_START_XML_ELEMENT = "job-group-start";
	public static final String PRODUCT_CODE_XML_ELEMENT = "product-code";	
	public static final String INSTANCE_ID_XML_ELEMENT = "instance-id";
	
	/**
	 * Order of the request fields that build the data file name prefix. 
	 */
	protected String[] prefixFieldOrder = null;
	protected String fieldSeparator; 
	protected long retryAmount;
	protected boolean continueOnError;
	protected boolean alwaysRetry;
	protected boolean useStreamWrappers;

	/**
	 * This method reads the data load settings from the configuration.
	 */
	public void init(Conf pwDataLoadConf) throws PWDataLoadException
	{
		// Defaults when a key is absent: no stream wrappers, prefix field "name", separator "_",
		// no retries, continue on error, no forced retry.
		useStreamWrappers = pwDataLoadConf.getBoolean("using-stream-wrapper", false);
		Conf dataLoadConf = pwDataLoadConf.getConf("data-load-files");
		prefixFieldOrder = dataLoadConf.getStringArray("prefix-fields", "name");
		fieldSeparator = dataLoadConf.getString("file-name-separator", "_");
		retryAmount = dataLoadConf.getLong("retry-amount",0);
		continueOnError = dataLoadConf.getBoolean("continue-on-error", true);
		alwaysRetry = dataLoadConf.getBoolean("always-retry",false);
		
		String logContexPrefix = pwDataLoadConf.getString("product-log-prefix",Thread.currentThread().getThreadGroup().getName());
		logContexPrefix += ".pwdataload";
	}
	
	/**
	 * Handle the initial transaction before exporting file .
	 * @param outputStream
	 * @throws PWDataLoadException
	 */
	protected abstract void initExport(final OutputStream outputStream) throws PWDataLoadException;
	
	/**
	 * Export all file data from PW files 
	 * @param dataFileToLoad
	 * @throws PWDataLoadException
	 */
	protected abstract void export(File dataFileToLoad) throws PWDataLoadException;

	/**
	 * Create job group object and load the PW file data according to the job group.
	 */
	protected void recieve(ServerClassDataInterface serverClassData) throws Exception 
	{
		// If createJobGroupObj throws, jg stays null here, and the finally block's own failure is
		// swallowed along with any other.
		JobGroup jg = null;
		final Document sqlXml = serverClassData.getXml();
				
		try {
			jg = createJobGroupObj(sqlXml.getRootElement());
			CommonDataLoader commonDataLoader = DataLoaderFactory.produce(true,jg,serverClassData);
			// Runs the whole load in the calling thread; any exception goes back to the caller
			// unchanged.
			commonDataLoader.RunLoadProcess();
		} catch (Exception e) {
			throw e;
		} finally {
			// mark the job group as finished
			try {
				// Runs on success and on failure, so the job group is always marked finished;
				// errors here are ignored so they never replace the load's exception.
				jg.updateEndTime();
				jg.setFinished();
			} catch (final Exception e) {
			}
		}			
	}
	
	/**
	 * Expects sql-query/meta-data/job-group under the root; a missing one of these throws
	 * NullPointerException. A missing id or start element passes null on. A non-numeric id throws
	 * NumberFormatException. A start not in JDBC timestamp form, e.g. "2000-01-02 03:04:05",
	 * throws IllegalArgumentException.
	 */
	private JobGroup createJobGroupObj(Element sqlXml) {
		JobGroup jg = null;
		Integer processId = null;
		Integer jobGroupId = null;
		Timestamp jobGroupStart = null;

		Element sqlQueryNode = sqlXml.getChild(SQL_QUERY_XML_ELEMENT);
		Element jobGroupDataNode = sqlQueryNode.getChild(META_DATA_XML_ELEMENT).getChild(JOB_GROUP_XML_ELEMENT);

		String processIdStr = jobGroupDataNode.getChildText(PROCESS_ID_XML_ELEMENT);
		if(processIdStr != null){
			processId = Integer.valueOf(processIdStr);
		}
		String jobGroupIdStr = jobGroupDataNode.getChildText(JOB_GROUP_ID_XML_ELEMENT);
		if(jobGroupIdStr != null){
			jobGroupId = Integer.valueOf(jobGroupIdStr);
		}
		String jobGroupStartStr = jobGroupDataNode.getChildText(JOB_GROUP_START_XML_ELEMENT);
		if(jobGroupStartStr != null){
			jobGroupStart = Timestamp.valueOf(jobGroupStartStr);
		}		
		jg = new PersistentJobGroup(processId,jobGroupId,jobGroupStart);

		return jg;
	}
}
