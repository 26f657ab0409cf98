/*
 * Loads, once per JVM, the product codes returned by the get_installation_processes query and
 * keeps them as a list of STRING bind variables numbered from 1. getInstance builds the single
 * instance under a class lock the first time. The constructor runs the query, so a failing query
 * throws from getInstance and leaves the flag unset for a later retry.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * In order to create the SQL, it goes to the DB and build arraylist of all the installations
 *
 */
public class HsqlQueries {
	private static final String PRODUCT_COL = "INLL_INPR_CODE";
	private static HsqlQueries instance = null;
	private static boolean isSet = false;
	private ArrayList<BindVariable> inst = null;

	
	private HsqlQueries() throws RetrieverException {
		inst = new ArrayList<BindVariable>();
		getProcessesInstallations();
	}

	
	public static HsqlQueries getInstance() throws RetrieverException {
		
		if (!isSet) {
			synchronized (HsqlQueries.class) {
				if (!isSet) {
					instance = new HsqlQueries();
					if (null != instance)
						isSet = true;
				}
			}
		}
		return instance;

	}

	
	public List<BindVariable> getInstallations() {
		// Returns the held list itself, so any change a caller makes is seen by every later
		// caller.
		return inst;
	}

	
	private void getProcessesInstallations() throws RetrieverException {

		QueriesBuilder qb1 = new QueriesBuilder("hsql", true);
		qb1.addPreDefinedRequest("11", "get_installation_processes", "ps_pw_predefined_queries.xml", null, null, null);
		Document doc = qb1.sendRequestToFocal();

		Element rowset = doc.getRootElement().getChild("rowset");
		int i = 0;
		List<Element> rows;
		// Without a rowset element the list stays empty.
		if (rowset != null) {
			rows = XMLUtility.getChildren(rowset, "row");
			for (i = 0; i < rows.size(); i++) {
				inst.add(new BindVariable(i + 1, rows.get(i).getChildText(PRODUCT_COL), "STRING"));
			}
		}
	}

}
