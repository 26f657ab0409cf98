/*
 * Serves run-event requests from the PW client. serverClassFunction walks each request element of
 * the incoming XML and acts only on those whose predefined-request is named run_event. For each of
 * these it reads the alarm id from the first bind variable, checks that the login user may
 * administrate-execute the request's process technology, and hands the alarm to the subclass's
 * handleRequest. Reply elements are collected in one list and written back as the reply document.
 * m_technology is set per request just before the permission check, which reads it through
 * getTechCode. Subclasses decide how the alarm runs, and runProcFromScheduler and buildReponse
 * give them a local scheduler run and the standard success or 8301 error reply.
 */
package com.sydalia.shared.loader.gui;

import com.sydalia.pw.gui.GuiRequestParameters;
import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.pw.scheduler.SchedulerException;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The class receives request for a process to run from the pw client
 */
public abstract class GuiRunEvent implements ServerClassInterface {

    /**
     * Names of elements and attributes read from the incoming request XML; USER is the child of
     * the root element that carries the login user id.
     */
    private final String REQUEST = "request";

    private final String DESC = "desc";

    private final String ID = "id";

    private final String USER = "login-user-id";

    private final String RUN_EVENT = "run_event";

    private List<GuiRequestParameters> m_requestsList = new ArrayList<GuiRequestParameters>();

    /**
     * Technology code of the request being handled; it is overwritten for each run_event request
     * and read by getTechCode, so the permission check uses the current request's value.
     */
    private String m_technology = "";

    /**
     * Shared by all subclasses; it is also passed to ExceptionHandler when a permission error is
     * turned into XML.
     */
    protected static final Logger m_logger =
        LogService.loadLogger("com.sydalia.pw.gui", null, "PW", "FP", null, null, false, null);

    public void serverClassFunction(ServerClassDataInterface myData) throws Exception {

        Element rootElement = myData.getXml().getRootElement();
        List<Element> requests = XMLUtility.getChildren(rootElement, REQUEST);
        Element request = null;
        List<Element> responses = new ArrayList<Element>();

        String userId = null;
        // Read once from the root, so every request in the message is checked against the same
        // user.
        userId = rootElement.getChildText(USER);

        for (int counter = 0; counter < requests.size(); counter++) {
            request = requests.get(counter);
            m_requestsList.add(new GuiRequestParameters(request.getAttributeValue(ID), request.getAttributeValue(DESC)));
            Element query = request.getChild("predefined-request");

            // Requests with any other predefined-request name are recorded in m_requestsList but
            // add nothing to the reply.
            if (query.getAttributeValue("name").equals(RUN_EVENT)) {
                int alarmID = getBindVariable(XMLUtility.getChildren(query, "bind-variable"));
                m_technology = request.getChildText("process-tech-code");

                //Verify User's process execution permission for requested process technology
                try {
                    // Only ADMINISTRATE_EXECUTE is demanded; a missing or empty process-tech-code,
                    // or TC, is checked as IN through getTechCode.
                    hasPermissionByTechnology(userId, getTechCode(), UserPermissionsManager.ADMINISTRATE_EXECUTE);
                } catch (PssInternalException e) {
                    // A refused permission ends the whole call: the reply is written at once and
                    // any later requests in the message are not handled.
                    responses.add(buildWrongPermissionReponse(e));
                    Document guiResponse = new Document(responses);
                    myData.putXml(guiResponse);
                    return;
                }

                handleRequest(myData, responses, alarmID);
            }

        }

        Document guiResponse = new Document(responses);
        myData.putXml(guiResponse);

    }

    protected String getTechCode() {
        // Example: a request with process-tech-code TC, or with none at all, is checked as IN,
        // while OR is returned unchanged as OR.
        if (m_technology == null || m_technology.length() == 0 || m_technology.equals("TC")) {
            return "IN";
        }
        return m_technology;
    }

    // Verify technology permissions for the user
    private void hasPermissionByTechnology(String userId, String techCode, Permission permission)
        throws PssInternalException {
        // verifyPermission signals refusal by throwing PssInternalException, which
        // serverClassFunction turns into an error reply.
        UserPermissionsManager userPermsnMgr = new UserPermissionsManager(userId);
        userPermsnMgr.verifyPermission(
            UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY,
            techCode,
            new Permission[] { permission });
    }

    /**
     * Runs the alarm and appends its reply element to responses; it is called once for each
     * run_event request that passes the permission check.
     */
    protected abstract void handleRequest(ServerClassDataInterface myData, List<Element> responses, int alarmID)
        throws Exception, CommunicationException, SchedulerException;

    protected void runProcFromScheduler(List<Element> responses, int alarmID, String focal) throws SchedulerException {
        // Obtained outside the try, so a failure to get the scheduler propagates as an exception
        // and does not become an error reply.
        Scheduler sc = Scheduler.getInstance(focal);
        try {
            sc.runAlarmNow(alarmID);
            // The three-second pause delays the success reply after runAlarmNow; an interrupt
            // during the pause is ignored.
            try {
                // give the process time to start
                Thread.sleep(3000);
            } catch (Exception e) {
            }
            responses.add(buildReponse(null));
        } catch (Exception e) {
            // Any failure from runAlarmNow is reported to the client as code 8301 with the
            // exception message.
            responses.add(buildReponse(e));
        }
    }

    private int getBindVariable(List<Element> bindElements) {
        // Uses only the first bind-variable; an empty list throws IndexOutOfBoundsException and a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(bindElements.get(0).getAttributeValue("value"));
    }

    private Element buildWrongPermissionReponse(PssInternalException e) {

        Element root = new Element("rowsets");
        Element error = new Element("error");

        if (e != null) {
            // The error element built by ExceptionHandler, which also logs at CONFIG level,
            // replaces the empty one created above.
            error = ExceptionHandler.logAndReturnXmlError(e, m_logger, Level.CONFIG);
        } 
        else {
            Element code = new Element("code").setText("0");
            error.addContent(code);        
        }

        root.addContent(error);

        return root;
    }

    /**
     * Success gives rowsets/error/code 0; failure adds a parameters element with one description
     * parameter holding the message, or a fixed text when the message is null, plus code 8301.
     */
    protected Element buildReponse(Exception e) {

        Element root = new Element("rowsets");
        Element error = new Element("error");
        if (e != null) {
            Element parameters = new Element("parameters");
            Element parameter = new Element("parameter");
            parameter.setAttribute(new Attribute("name", "description"));
            if (e.getMessage() != null) {
                parameter.setAttribute(new Attribute("value", e.getMessage()));
            } else {
                parameter.setAttribute(new Attribute("value", "Run Event inner error."));
            }

            parameters.addContent(parameter);

            Element code = new Element("code").setText("8301");
            error.addContent(parameters);
            error.addContent(code);
        } else {
            Element code = new Element("code").setText("0");
            error.addContent(code);
        }

        root.addContent(error);

        return root;
    }

    /**
     * Sample of how to send a resuest to the PW-GUI-RUN-EVENT process.
     */
    public static void main(String[] args) throws Exception {
        try {

            SAXBuilder builder = new SAXBuilder();
            // The sample request has no process-tech-code, so the permission check falls back to
            // IN.
            Document doc =
                builder.build(
                    new StringReader(
                        "<root name=\"GUI\"><user id=\"15\"/><request id=\"100\" desc=\"event\"><predefined-request name=\"run_event\"><bind-variable id=\"1\" value=\"2\" type=\"integer\"/></predefined-request></request></root>"));
            ClientData data = new ClientData(doc);
            ClientRequestor requestor = new ClientRequestor("pw-gui-run-event", "/product_n_code/PW/FP");

            ClientData resp = requestor.sendAndReceive(data);

            new XMLOutputter().output(resp.getReturnedXml(), System.out);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
