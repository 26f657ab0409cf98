/*
 * Translates between pw instance ids and their instance and server names, using two static tables
 * filled from the getAllInstances query. A lookup that misses reloads the tables once and retries,
 * so new instances are picked up on demand. If the reload fails, the lookup returns null or 0.
 * getInstance hands out one shared controller, and the tables are static either way.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.logger.InstanceNameTranslator;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class InstanceServersController implements InstanceNameTranslator {

	private static InstanceServersController singelton = null;

	/**
	 * Keyed by id. Index 0 of the value is the instance name and index 1 is the server name.
	 */
	private static Hashtable<Integer, String[]> ht = new Hashtable<Integer, String[]>();
	/**
	 * Keyed by the instance name followed directly by the server name. refreash adds and
	 * overwrites entries here but never clears the table.
	 */
	private static Hashtable<String, Integer> htByNames = new Hashtable<String, Integer>();

	
	public String getInstanceNameByID(int instanceID) {
		String[] tmp = null;
		String instanceName = null;

		// Ids 0 and -1 return null without reading the table or reloading it.
		if (instanceID != 0 && instanceID != -1) {

			tmp = ht.get(new Integer(instanceID));
			if (tmp == null) {
				refreash();
				tmp = ht.get(new Integer(instanceID));
				if (tmp != null) {
					instanceName = tmp[0];
				}
			} else {
				instanceName = tmp[0];
			}
		}
		return instanceName;
	}

	
	public String getServerNameByInstanceID(int instanceID) {
		String[] tmp = null;
		String server = null;

		if (instanceID != 0 && instanceID != -1) {

			tmp = ht.get(new Integer(instanceID));
			if (tmp == null) {
				refreash();
				tmp = ht.get(new Integer(instanceID));
				if (tmp != null) {
					server = tmp[1];
				}
			} else {
				server = tmp[1];
			}
		}

		return server;

	}

	
	public int getInstanceIdByNames(String instanceName, String serverName) {
		int instance = 0;
		// Null names return 0, and so does a pair that is still missing after the reload.
		if (instanceName != null && serverName != null) {
			Integer inst = htByNames.get(instanceName + serverName);
			if (inst == null) {
				refreash();
				inst = htByNames.get(instanceName + serverName);
				if (inst != null) {
					instance = inst.intValue();
				}
			} else {
				instance = inst.intValue();
			}

		}
		return instance;
	}

	private void refreash() {

		try {
			// ht is replaced with an empty table before the query runs, so until rows are added,
			// concurrent lookups find no ids. Any exception, including a non-numeric INSTANCE_ID,
			// stops the filling partway and is swallowed.
			ht = new Hashtable<Integer, String[]>();
			Document doc;
			QueriesBuilder qb = new QueriesBuilder("pw", true);
			qb.addPreDefinedRequest("getAllInstances", "getAllInstances", "ps_pw_predefined_queries.xml", null, null, null);

			doc = qb.sendRequestToPW().getReturnedXml();
			Element rowset = doc.getRootElement().getChild("rowset");
			List<Element> rows = XMLUtility.getChildren(rowset, "row");
			Iterator<Element> i = rows.iterator();

			Element item = null;
			Integer instanceId;
			String instanceName;
			String serverName;

			String[] tmp;
			while (i.hasNext()) {
				item = i.next();
				instanceId = new Integer(item.getChild("INSTANCE_ID").getText());

				instanceName = item.getChild("INSTANCE_NAME").getText();
				serverName = item.getChild("SERVER_NAME").getText();

				tmp = new String[] { instanceName, serverName };
				ht.put(instanceId, tmp);
				htByNames.put(instanceName + serverName, instanceId);

			}
		} catch (Exception ex) {
			// lookups fall back to null / 0 when the instance list cannot be loaded
		}
	}

	public static InstanceServersController getInstance() {
		synchronized (InstanceServersController.class) {
			if (singelton == null) {
				singelton = new InstanceServersController();
			}
			return singelton;
		}
	}

	public static void main(String[] args) {
	}

}
