/*
 * Scheduled task that runs one server-data pull per invocation. The task's in-memory job group is
 * registered under its alarm id while the pull runs, so loaders started for non-correlation tables
 * can find it by that id.
 */
package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.infra.sts.core.i3fp.ServersPullTask;
import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class StsLoadServersPullPwProcess extends ReusableTask {

    private final Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.nrt.loader", null, "PW",
            "PWFP", null, null, false, null, null);
    

    /**
     * StsLoaderPW.getAlarmId returns this id for any table that is not a correlation table.
     */
    public static final int ALARM_ID = 73;

    public StsLoadServersPullPwProcess(final int weekday, final int hour, final int mintues, final int seconds,
            final String timeUnits, final int numUnits, final int alarmId, final String threadGroup, int timeout) {
        super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
    }

    @Override
    public void runTask() {
        try {
            CurrentInMemoryJobGroupsHolder.setCurrentJobGroup(m_alarmId, (InMemoryJobGroup) m_jobGroup);
            ServersPullTask spt = new ServersPullTask();
            spt.run();
            CurrentInMemoryJobGroupsHolder.resetCurrentJobGroup(m_alarmId);
        } catch (Exception e) {
            // Any failure, including a failed cast of m_jobGroup, is logged at SEVERE and not
            // rethrown to the caller.
            logger.log(Level.SEVERE, "2000331", null, null, e);
        }
    }

}
