/*
 * Refreshes the hour group mapping only when neither the I3 focal point flag nor the PW focal
 * point flag is set, then reports completion on the request's output stream.
 */
package com.sydalia.shared.loader.gui;

import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.pw.PwFocalPointNotifier;

import java.io.PrintStream;

/** 
 * Refreshes the hour groups, unless running inside the I3 or PW focal point, and reports progress.
 */
public class GuiUpdHourMap implements ServerClassInterface {
    public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
        PrintStream ps = new PrintStream(myData.getOutputStream());
        if (!CommunicationForI3FP.inI3FP && !PwFocalPointNotifier.inPwFP) {
            HourGroupsManager.refreshHourGroupManager();
        }
        // The progress lines are written whether or not the refresh ran.
        ps.println("+PROGRESS");
        ps.println("+100 100");
    }
}
