/*
 * Scheduler task that loads data for one alarm's technology from each of its instances. runTask
 * reads the alarm's technology and product, looks up whether the technology is SDK, skips the run
 * while the same alarm is still loading, and calls schedulerFunction. schedulerFunction builds one
 * ProductRequestor per eligible instance row in a SchedulerTaskGroup, waits for the group and
 * records the job history ids. Rows are filtered by the instance interval and, for agent-based
 * collectors, by the controller. preProcessRun sets the target focal point product code that this
 * filtering reads, and it refuses to run when the controller reports that focal point unavailable.
 */
package com.sydalia.shared.loader.loaderImplementation;

import com.sydalia.pw.loader.RowSetsHandler;
import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.pw.scheduler.SchedulerInstancesManager;
import com.sydalia.pw.scheduler.SchedulerTask;
import com.sydalia.pw.scheduler.SchedulerTaskGroup;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.productRequestor.PWProductRequestor;
import com.sydalia.shared.loader.productRequestor.ProductRequestor;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.agents.AgentKeyCreator;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.db.Installation;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

public class SchedulerImplementation extends ReusableTask {

	public static final String LOADER_PARAMS_URL = "registry/products/pw/loader/parameters";
    public static final String LOADER_MESSAGE_CODE = "-data-load";
    public static final String LOADER_POST_CODE = "-post-load";
	public static final String FILES_LOADED_CODE	=	"-files-loaded";
	public static final String SIMPLE	=	"SIMPLE";
	public static final String FULL	=	"FULL";
    /**
     * Names of child elements read from each instance row returned by SchedulerInstancesManager.
     */
    private static final String INSTANCE_NAME = "INSTANCE_NAME";
    private static final String INSTANCE_ID = "INSTANCE_ID";
    private static final String INSTALL_ID = "INSTALLATION_ID";
	private static final String PRODUCT_CODE = "PRODUCT_CODE";	
    private static final String SERVER_NAME = "SERVER_NAME";
    private static final String INSTALLATION_CODE = "INSTALLATION_CODE";
    private static final String TECHNOLOGY = "TECHNOLOGY";
    private static final String COLLECTOR_INSTALLATION_ID = "COLLECTOR_INSTALLATION_ID";
    // Alarm ids of the loads that are currently running
    private static Vector<Integer> runningTasks = new Vector<Integer>();
	private Logger logger = LogService.loadLogger("com.sydalia.pw.loader", null, "PW", "FP", null, null, false, null,
			InstanceServersController.getInstance());
	/**
	 * Job history ids of the last task that ended fine and the last one that did not; 0 means
	 * none, and both are reset at the start of each run.
	 */
	private long okJobHistoryId = 0;
	private long badJobHistoryId = 0;
	private JobHistory defaultJh = null;
	/**
	 * Created by instanceRequestor and drained by getTasksJobHistories.
	 */
	private SchedulerTaskGroup tasksGroup = null;
	/**
	 * Set in preProcessRun; instanceRequestor compares it with OR, SQ, SY and UD to decide whether
	 * the agent check applies.
	 */
	private String m_targetFpProductCode = null;
	/**
	 * getIsSdk treats an INTE_TYPE of SD as an SDK technology; deleted technologies are excluded
	 * by the query.
	 */
	protected static final String SELECT_IS_SDK  =  
		"select INTE_TYPE from PS_INTE_TECHNOLOGY where INTE_DELETED='F' and INTE_CODE = ?";

	/**
	 * Built with File.separator; when its value is false, rows for the alarm ids listed in
	 * instanceRequestor are routed to the infra focal point.
	 */
	private final String KEEP_LOAD_TO_PW_VIA_PRODUCTS_FP_REG_PATH = 
        File.separator + "registry" + File.separator + "products" + File.separator + "pw" + File.separator + 
        "NearRealTimeDB" + File.separator + "parameters" + File.separator + "nrt-summary" + 
        File.separator + "keepLoadToPwViaProductsFp";

	public SchedulerImplementation(int weekday, int hour, int mintues, int seconds, String timeUnits, int numUnits
			, int alarmId, String threadGroup, int timeout) {
		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
	}
	
	/**
	 * Creates a product request for each instance of the technology and collects their results.
	 */	
	public void schedulerFunction(String technology, String productCode, boolean isSdk) throws Throwable {

		try 	{
			okJobHistoryId = 0;
			badJobHistoryId = 0;
			instanceRequestor(technology, productCode, isSdk);
		
			// Blocks until every task in the group has finished, then records their job history
			// ids.
			getTasksJobHistories();
		} 
		catch (Throwable t) {
		    // collect the results of the tasks that were started
		    getTasksJobHistories();
		    // The error is rethrown only after the tasks already started have finished, so runTask
		    // still sees the original failure.
		    throw t;
		}
	}
	
	private void instanceRequestor(String technology, String productCode, boolean isSdk) throws SQLException, PssInternalException, PssInternalException {

		// Returns the instance rows for this technology, product and alarm; the same document is
		// reused below to look up each instance's interval.
		Document doc = SchedulerInstancesManager.getInstances(technology, productCode, m_alarmId, isSdk);
		RowSetsHandler answer = new RowSetsHandler(doc);

		// holds PM instances elements
		List<Element> rowSets = answer.getRowSets();
		tasksGroup = new SchedulerTaskGroup();

		// Defaults to true; when the registry entry cannot be read, true is also written back so
		// later runs find it.
		boolean keepLoadToPwViaProductsFp = true;
		try {
		    keepLoadToPwViaProductsFp = QuickRegistry.getValueBoolean(KEEP_LOAD_TO_PW_VIA_PRODUCTS_FP_REG_PATH);
		} catch (PssInternalException e) {
		    // Could not find registry path, set it to true.
		    try {
		        logger.log(Level.FINE, "Failed to get registry value: " 
		                + KEEP_LOAD_TO_PW_VIA_PRODUCTS_FP_REG_PATH );
		        QuickRegistry.setValue(KEEP_LOAD_TO_PW_VIA_PRODUCTS_FP_REG_PATH, "true");
		    } catch (PssInternalException e1) {
		        logger.log(Level.FINE, "Failed to create registry path: " 
		                + KEEP_LOAD_TO_PW_VIA_PRODUCTS_FP_REG_PATH + " with 'true' value.");
		    }
		}
		for (int i = 0; i < rowSets.size(); i++) {
			List<Element> rows = answer.getRows(i);
			if(rows != null)
			{
				for (int j = 0; j < rows.size(); j++) {
					Element elem = (rows.get(j));
					String instanceName = elem.getChildText(INSTANCE_NAME);
					String instanceId = elem.getChildText(INSTANCE_ID);
					String fpInstallationId = elem.getChildText(INSTALL_ID);
					String product = (elem.getChildText(PRODUCT_CODE));				
					String serverName = (elem.getChildText(SERVER_NAME));	
				    String tech = elem.getChildText(TECHNOLOGY);
		            String collectorInstallationId = elem.getChildText(COLLECTOR_INSTALLATION_ID);
		            
				    // The installation code is read only for technologies other than WW, so WW
				    // rows keep their product code.
				    if(!technology.equalsIgnoreCase("WW"))  
				    {
					String installationCode = elem.getChildText(INSTALLATION_CODE);
					//ORSYM and SQSYM installations are loaded as the ST product.
					if ((installationCode.equalsIgnoreCase("ORSYM"))||(installationCode.equalsIgnoreCase("SQSYM")))
						product ="ST"; //the product code of the Old product storage
				    }

				    boolean sendRequest2InfraFp = false;
				    //if the registry says not to keep loading via the products focal points and the alarm
				    //is one of these loads, send the request to the infra focal point instead of the product FP
                    if ( ! keepLoadToPwViaProductsFp
                        && (m_alarmId == 3||
                        		m_alarmId == 41 ||
                              m_alarmId == 35)) {
                        // Rows routed to the infra focal point skip both the interval check and
                        // the agent check below.
                        sendRequest2InfraFp = true;
                    }
                    else{
                        //The primary option to skip -
                        //the instnce interval is set and not running today according processTime count
                        int instanceInterval = SchedulerInstancesManager.getInstanceInterval(doc, Integer.valueOf(instanceId).intValue());
                        // Example: interval 3 runs when m_runsTime is 2, 5 or 8, because 3, 6 and
                        // 9 divide by 3, and skips at 3, since 4 % 3 is 1; an interval of -1
                        // always skips.
                        if (instanceInterval == -1 || (m_runsTime + 1) % instanceInterval != 0) {
                        	logger.log(Level.FINE, "-1", "Not sending load request to: "+instanceId + "-" + product + "-" + fpInstallationId
                        			+ " because the instance is not scheduled to run.\nInstance interval: " + instanceInterval 
                        			+ " Process execution times: " + m_runsTime, null,null, null, null, null, Integer.parseInt(instanceId), null, false);
                            //instance interval check, in case the execution times will not be divided to instance 
                            //interval (remainder devide isn't 0 ) then this instance will not run this time.
                            continue;
                        }
                        //the second way to skip the instance: for the OR, SQ, SY and UD focal points,
                        //check whether the agent of the instance is allowed to run the load now.
                        if ((m_targetFpProductCode.equalsIgnoreCase("OR") ||
                                m_targetFpProductCode.equalsIgnoreCase("SQ") ||
                                m_targetFpProductCode.equalsIgnoreCase("SY") || 
                                m_targetFpProductCode.equalsIgnoreCase("UD")) &&
                                collectorInstallationId!=null){
                            String agentKey;

                            // The agent key names one agent per instance when the installation is
                            // per-instance, and one agent for the whole collector installation
                            // otherwise.
                            Installation installation = new Installation(Integer.parseInt(collectorInstallationId));
                            if (installation.isPerInstance()) {
                                agentKey =
                                    AgentKeyCreator.getKeyCreator(collectorInstallationId,
                                        instanceId).getAgentKey();
                            } else {
                                agentKey =
                                    AgentKeyCreator.getKeyCreator(collectorInstallationId, null).getAgentKey();
                            }
                            // If the installation type of the agent on this instance is Agent
                            // and it is blocked because of a scheduled job.
                            if (installation.isAgent()) {
                                TaskParameters taskParameters = new TaskParameters();
                                taskParameters.addServer(serverName);
                                taskParameters.addAgentId(agentKey);
                                // An agent-installed collector whose server and agent the
                                // controller refuses for LoadSpecificInstanceData gets no request
                                // this run.
                                if (!Controller.getInstance().canRun("LoadSpecificInstanceData",
                                    taskParameters)) {
                                    continue;
                                }
                            }
                        }	
                    }
                    logger.log(Level.FINER, "-1", "new product request is created for: install - "+fpInstallationId+" product - "+product + " server - " + serverName, null,null, null, null, null, Integer.parseInt(instanceId), null, false);
				    ProductRequestor productReq = getProductRequestor(instanceId, fpInstallationId, product, tech, serverName, instanceName, sendRequest2InfraFp);
					// Example: instance 7, installation 20, technology OR, product OR and row 0
					// give key 7-20-OR-OR-0; the row index keeps otherwise equal rows of one
					// rowset apart.
					String taskKey = instanceId+"-"+fpInstallationId+"-"+technology+"-"+product+"-"+j;
					tasksGroup.addTask(taskKey, productReq);
				}
			}
		}
	}

	/**
	 * Creates the product requestor for one instance.
	 * 
	 * @return new productRequestor
	 */
    protected ProductRequestor getProductRequestor(String instanceId, String fpInstallationId, String product,
    		String tech, String serverName, String instanceName, boolean sendRequest2InfraFp) {
        // Protected so a subclass can supply another requestor; the alarm id, thread group, job
        // group and timeout of this task are passed to every requestor.
        return PWProductRequestor.productRequestorFactory(Integer.parseInt(instanceId),
                fpInstallationId, product, tech, serverName, instanceName, m_alarmId, m_threadGroup, m_jobGroup, m_timeout, sendRequest2InfraFp);
    }
	
	private void getTasksJobHistories() {
		int loadNum = 0;
		//after wait the results are fetched
		tasksGroup.waitForTasks();
		Enumeration<SchedulerTask> tasksEnum = tasksGroup.getTaskEnumeration();


		while (tasksEnum.hasMoreElements()) {
			ProductRequestor productReq =
				(ProductRequestor) tasksEnum.nextElement();
			// Each finished task overwrites one of the two ids, so after the loop they hold the
			// last ok and last failed id in enumeration order, or stay 0.
			if (productReq.isAllEndedOk()) {
				okJobHistoryId = productReq.getJobHistoryID();
			}
			else {
				badJobHistoryId = productReq.getJobHistoryID();
			}
			loadNum++;
		}
		tasksEnum = null;

		logger.finer("results of products are: number of loads="+loadNum+" okJobHistoryId="+okJobHistoryId+",badJobHistoryId="+badJobHistoryId);
	}

	@Override
	protected void preProcessRun() throws PssInternalException {
		try {
			// A failure here is only logged; the code stays null and the controller check below
			// runs for null/FP.
			m_targetFpProductCode = Scheduler.getAlarmTargetFpProductCode(m_alarmId);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "2000017", null, null, e);
		}
		
		TaskParameters taskParameters = new TaskParameters();
		taskParameters.addProduct(m_targetFpProductCode + "/FP");
		// Throwing stops the run before super.preProcessRun, so the load does not start while the
		// focal point or PMDB is reported down.
		if (!Controller.getInstance().canRun("LoadProcessIntegrity",
				taskParameters)) {
			logger.info("2000089", "Focal Point (procudt code: " + m_targetFpProductCode + ") is down, the PW scheduler skip this task alarm id(" + m_alarmId + ")" ,
					new Object[] {m_targetFpProductCode, m_alarmId});
			throw new PssInternalException(null, m_targetFpProductCode + " Focal Point is down or PMDB is down");
		}
		super.preProcessRun();
	}
	
	/**
	 * runTask runs the load for the technology of the alarm, unless that load is still running
	 */
	public void runTask()
	{
		String technology = null;
		String productCode = null;
		boolean isSdk = false;
		okJobHistoryId = 0;
		badJobHistoryId = 0;
		
		try
		{
			// The first alarm parameter is the technology code.
			List<String> params = Scheduler.getAlarmParameters(m_alarmId);
			productCode = Scheduler.getAlarmProductCode(m_alarmId);
			technology = params.get(0);
			isSdk = getIsSdk(technology);
			
			//if the same on-demand is alredy running, don't run it again
			if (runningTasks.contains(new Integer(m_alarmId)))
			{
				// The running copy keeps its entry in runningTasks; this call returns without
				// removing it or writing a job history.
				logger.fine("Load for " + technology + " is still running...");
				return;
			}
			runningTasks.add(new Integer(m_alarmId));
			
			schedulerFunction(technology, productCode, isSdk);
			// Boxing to Integer makes Vector.remove(Object) remove the id by value; remove(int)
			// would treat the id as an index.
			runningTasks.remove(new Integer(m_alarmId));
		}
		catch (Throwable e)
		{
			logger.log(Level.SEVERE, "2000017", null, null, e);
			try {
				// A failed run is recorded as a new MANAGER LOAD job history marked failed with
				// the error message; errors while recording it are ignored.
				defaultJh = m_jobGroup.getNewJobHistory(-1, "MANAGER", "LOAD");
				defaultJh.updateJobFailed(e.getMessage());
			}
			catch (Throwable t){}
			runningTasks.remove(new Integer(m_alarmId));
		}
	}

	/**
	 * check if the technology is SDK
	 * 
	 * @param technology
	 * @return  true for SDK technology
	 * @throws SQLException
	 * @throws ConnectionPoolException
	 */
	private boolean getIsSdk(String technology) throws SQLException, ConnectionPoolException  {
		
		PreparedStatement pstmt = null;
		String technologyType = null;
		ConnectionManager connectionManager = null;
		Connection con = null;
		
		try {
			connectionManager = ConnectionManager.getInstance();
			con = connectionManager.getConnection("pw");
			pstmt = con.prepareStatement(SELECT_IS_SDK);
			pstmt.setString(1, technology);
			ResultSet rset = pstmt.executeQuery();
			// No row, a deleted technology, or any type other than SD gives false.
			if ( rset.next() )
			{
				technologyType=rset.getString(1);
			}
			// On success the statement is closed and the connection freed and released before the
			// result is returned; the catch below repeats this cleanup for SQL errors before
			// rethrowing.
			pstmt.close();
			connectionManager.freeConnection("pw", con);
			connectionManager.release();
			return technologyType!=null && technologyType.equals("SD");
			
		}		
		catch (SQLException sqle){
			if (pstmt!=null) pstmt.close();
			if (con!=null && connectionManager!=null)
			{
				connectionManager.freeConnection("pw", con);
				connectionManager.release();
			}
			throw sqle;
		}
	}
}
