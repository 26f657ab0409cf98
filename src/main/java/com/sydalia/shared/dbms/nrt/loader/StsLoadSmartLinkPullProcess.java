/*
 * Scheduled task that pulls correlation data from the server hosting the focal Insight
 * installation. That server is looked up once and cached in static fields. Each run resolves the
 * server, registers the job group under the task's alarm id, then runs the pull.
 */
package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.infra.sts.core.i3fp.CorrelationServerPullTask;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Pulls correlation data using the Insight server, if one is installed.
 * Runs as a PW process, which is handled by ReusableTask
 *
 */

public class StsLoadSmartLinkPullProcess extends ReusableTask {
    
    private final Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.nrt.loader", null, "PW",
            "PWFP", null, null, false, null, null);

    /**
     * StsLoaderPW.getAlarmId returns this id for correlation tables.
     */
    public static final int ALARM_ID = 74;

    private volatile static String m_insightServer = null;
    /**
     * Set after m_insightServer, so a thread that reads it as true also sees the server name,
     * through volatile ordering.
     */
    private volatile static boolean m_loaded = false;

    public StsLoadSmartLinkPullProcess(final int weekday, final int hour, final int mintues, final int seconds,
            final String timeUnits, final int numUnits, final int alarmId, final String threadGroup, int timeout) {
        super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
    }

    @Override
    public void runTask() {
        try {
            load();
            InMemoryJobGroup imjg = (InMemoryJobGroup) m_jobGroup;
            CurrentInMemoryJobGroupsHolder.setCurrentJobGroup(m_alarmId, imjg);
            CorrelationServerPullTask spt = new CorrelationServerPullTask(m_insightServer);
            spt.run();
            CurrentInMemoryJobGroupsHolder.resetCurrentJobGroup(m_alarmId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "2000331", null, null, e);
        }
    }

    private static void load() throws PssInternalException {
        // Fast path that takes no lock once loading is done. Two threads can both pass this check
        // before the flag is set, so the lookup may run more than once.
        if (!m_loaded) {
            loadSynchronized();
        } 
    }
    
    private static synchronized void loadSynchronized() throws PssInternalException {
        // If this lookup throws, m_loaded stays false and the next run repeats it.
        if (RegisteredProductInsight.TYPE_FOCAL.isInstalledAnywhereInDb()) {
            m_insightServer = RegisteredProductInsight.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getName();
        } else {
            // A null server name is then passed to CorrelationServerPullTask.
            m_insightServer = null;    // No Insight
        }
        m_loaded = true;
    }
}
