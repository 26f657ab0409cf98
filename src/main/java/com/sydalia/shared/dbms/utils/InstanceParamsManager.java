package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class InstanceParamsManager
{
	/**
	 * Sends a request to FOCAL and retrieves all process parameters for a given 
	 * process type, with no specified instance_id.
	 * @param pwse_id int
	 * @return Document
	 * @throws CommunicationException
	 * @throws RetrieverException
	 */
	public static Document getProcessParameters(int pwse_id) throws CommunicationException, RetrieverException
	{
		// -1 means no instance condition is added to the query.
		return getProcessParameters(pwse_id, -1, false);
	}
	
	public static Document getProcessParameters(int pwse_id, boolean runInFocal) throws CommunicationException, RetrieverException
	{
		return getProcessParameters(pwse_id, -1, runInFocal);
	}
	
	/**
	 * Sends a request to FOCAL and retrieves all process parameters for a given 
	 * process type and instance id.
	 * @param pwse_id int
	 * @param instance int
	 * @return Document
	 * @throws CommunicationException
	 * @throws RetrieverException
	 */
	public static Document getProcessParameters(int pwse_id, int instance) throws CommunicationException, RetrieverException
	{
		return getProcessParameters(pwse_id, instance, false);
	}
	
	/**
	 * Sends a request to FOCAL and retrieves all process parameters for a given 
	 * process type and instance id.
	 * @param pwse_id int
	 * @param instance int
	 * @return Document
	 * @throws CommunicationException
	 * @throws RetrieverException
	 */
	public static Document getProcessParameters(int pwse_id, int instance, boolean runInFocal) throws CommunicationException, RetrieverException
	{
		// Instance 0 or any listed process type uses the query without instance data. Note that -1
		// is not 0, so it still counts as instance based.
		boolean instanceBased = true;
				
		// These process types have no instance specific parameters.
		if(instance == 0 || pwse_id == 7 || pwse_id == 14 || 
			pwse_id == 28 || pwse_id == 38 
			|| pwse_id == 71)
		{
			instanceBased = false;
		}
		
		return getProcessParameters(pwse_id, instance, instanceBased, runInFocal);
	}
		
	/**
	 * Sends a request to FOCAL and retrieves all process parameters for a given 
	 * pwse id and instance id.
	 * @param pwse_id int
	 * @param instance int
	 * @param instanceBased If set to true, looks for instance specific values. Otherwise, retrieves all default settings.
	 * @return Document
	 * @throws CommunicationException
	 * @throws RetrieverException
	 */
	private static Document getProcessParameters(int pwse_id, int instance, boolean instanceBased, boolean runInFocal) throws CommunicationException, RetrieverException
	{

		Hashtable<String, String> parameters = new Hashtable<String, String>();
		ArrayList<BindVariable> bindVars = new ArrayList<BindVariable>();
		String replaceStr = new String();		
		
		// Set replace parameters of predifined request according to the case.
		if (instance != -1)
		{
			// Any instance other than -1, 0 included, is appended as a text condition. Because it
			// is an int, only digits reach the query.
			replaceStr = " AND PWII_ID = " + instance;
		}	
		
		// Add "replace" conditions to the predifined request.
		parameters.put("~conditions~", replaceStr);
		
		String predefinedName = null;
		
		if(instanceBased)
		{
			if(pwse_id == 2)
			{
				predefinedName = "select_process_parameters_by_cluster";
			}
			else
			{
				predefinedName = "select_process_parameters";
			}
		}
		else
		{
			predefinedName = "select_process_parameters_no_instance";
		}
		
		//Add parameters to the Bind Variables List.
		bindVars.add(new BindVariable(1, String.valueOf(pwse_id), "integer"));
		
		QueriesBuilder qb = new QueriesBuilder("pw", true);
		qb.addPreDefinedRequest("1000", predefinedName, null, null, "ps_pw_predefined_queries.xml", null, parameters, bindVars);
		
		Document doc;
		 
		if (runInFocal)
		 {
		 	 doc = qb.runRequestInFocal();
		 }
		 else
		 {
		 	doc = qb.sendRequestToFocal();
		 }
		
		// Check the answer for errors.
		try
		{
			// Errors at any level of the answer are rethrown as RetrieverException, keeping the
			// cause.
			XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
		}
		catch(PssInternalException e)
		{
			throw new RetrieverException("Error getting process parameters.", e);
		}
 
		return modifyResponse(doc, "INSTANCE_ID");
	}

	/**
	 * Sends a request to FOCAL and retrieves all process parameters for a given 
	 * pwse id.  The result will be devided to instance_id
	 * @param pwse_id int
	 * @return Document
	 * @throws CommunicationException
	 * @throws RetrieverException
	 */
	public static Document getProcessParametersByInstance(int pwse_id) throws CommunicationException, RetrieverException
	{
		// Only process type 2 uses the per-instance query. All others return the full parameter
		// set with no instance condition.
		if (pwse_id != 2)
		{
			return getProcessParameters(pwse_id);
		}
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		ArrayList<BindVariable> bindVars = new ArrayList<BindVariable>();
		String predefinedName = null;
		
		predefinedName = "select_process_parameters_by_instance";
		
		//Add parameters to the Bind Variables List.
		bindVars.add(new BindVariable(1, String.valueOf(pwse_id), "integer"));
		
		QueriesBuilder qb = new QueriesBuilder("pw", true);
		qb.addPreDefinedRequest("1000", predefinedName, null, null, "ps_pw_predefined_queries.xml", null, parameters, bindVars);
		
		Document doc = qb.sendRequestToFocal();
		
		// Check the answer for errors.
		try
		{
			XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
		}
		catch(PssInternalException e)
		{
			throw new RetrieverException("Error getting process parameters.", e);
		}
 
		return modifyResponse(doc, "INSTANCE_ID");
	}

	
	/**
	 * This method will group all rows referring to the same axis value. <BR>
	 * Every column will be returned as a xml tag with the parameter name <BR>
	 * as the tag's name and the parameter's value as the tag's value. 
	 * @param doc The answer document to modify.
	 * @param axisColumn The column by which rows are grouped.
	 * @return The modified document.
	 */
	public static Document modifyResponse(Document doc, String axisColumn)
	{
		

		// Each row must have the axis column, USE_DEFAULTS, PARAM_NAME and PARAM_VALUE children,
		// or getText is called on null. Children not named "row" are skipped and stay in place.
		Element rowset = doc.getRootElement().getChild("rowset");
		List rows = XMLUtility.getChildren(rowset);

		HashMap map = new HashMap();//Holds all instances
		Element row = null;
		int i=0;
		
		for (ListIterator iter = rows.listIterator(); iter.hasNext();)
		{
			Element currRow = (Element) iter.next();

			if (!currRow.getName().equals("row"))
			{
				continue;
			}

			String currAxis = currRow.getChild(axisColumn).getText();
			String useDefaults = currRow.getChild("USE_DEFAULTS").getText();

			String colName = currRow.getChild("PARAM_NAME").getText();
			String colValue = currRow.getChild("PARAM_VALUE").getText();

			// The first row seen for an axis value becomes the grouped row, numbered 1, 2, ... in
			// first-seen order. Its name and value children are removed because they come back as
			// named tags.
			if ((row = (Element) map.get(currAxis)) == null)
			{
				row = currRow;
				i++;
				row.setAttribute("rownum", String.valueOf(i));
				
				row.removeChild("PARAM_NAME");
				row.removeChild("PARAM_VALUE");
			}
			else
			{
				row = (Element) map.get(currAxis);
				// Later rows for the same axis are removed from the rowset through the iterator.
				iter.remove();
			}

			// Once any row of a group has "F", the group keeps "F". No other value overwrites it.
			if (useDefaults.equals("F"))//This Instance sets down the host's values.
			{
				row.getChild("USE_DEFAULTS").setText(useDefaults);
			}

			// PARAM_NAME becomes an element name, so it must be a legal XML name or JDOM throws.
			// Rows (1,A,x), (1,B,y), (2,A,z) give two rows: A=x, B=y and A=z.
			row.addContent(new Element(colName).setText(colValue));

			map.put(currAxis, row);
		}

		// The grouped rows are detached and added back from a HashMap, so their order need not
		// follow rownum.
		rowset.getChildren("row").clear();
		rowset.addContent(map.values());

		return doc;
	}
	
	/**
	 * This method will add a new row to the PW_PWIP_INSTANCE_PARAM.
	 * @param pwse_id Process-type of the configured process.
	 * @param paramName New parameter name.
	 * @param paramValue New parameter default value.
	 * @throws SQLException Thrown in case of failure.
	 */
	public static void addNewParam(int pwse_id, String paramName, String paramValue, Connection con) throws SQLException
	{
		// Instance 0 holds the default value for the process type.
		addNewParam(pwse_id,0,paramName,paramValue,con);
	}
	
	/**
	 * This method will add a new row to the PW_PWIP_INSTANCE_PARAM.
	 * @param pwse_id Process-type of the configured process.
	 * @param instance Instance-id of the process with the new parameter.
	 * @param paramName New parameter name.
	 * @param paramValue New parameter default value.
	 * @throws SQLException Thrown in case of failure.
	 */
	public static void addNewParam(int pwse_id, int instance, String paramName, String paramValue, Connection con) throws SQLException
	{
		String sqlStr = "INSERT INTO PW_PWIP_INSTANCE_PARAM" +
						"(PWIP_PWSE_ID, PWIP_PARAM_NAME, PWIP_INCE_ID, PWIP_PARAM_VALUE) " +
						"VALUES (?,?,?,?)";
						
		PreparedStatement stat = null;
		
		try
		{
			stat = con.prepareStatement(sqlStr);
			stat.setInt(1, pwse_id);
			stat.setString(2,paramName);
			stat.setInt(3,instance);
			stat.setString(4,paramValue);
			stat.executeUpdate();
			
	        // Commits everything pending on the caller's connection, not only this insert. The
	        // connection is left open for the caller.
	        con.commit();	    	
			
			stat.close();
		}
		catch(SQLException ex)
		{
			if(stat != null)
			{
				stat.close();
			}
			throw ex;
		}
	}
	
	/**
	 * This method updates a default parameter value.
	 * @param pwse_id Process-type of the configured process.
	 * @param paramName Param name of parameter to be updated.
	 * @param newValue New parameter default value.
	 * @throws SQLException Thrown in case of failure.
	 */
	public static void updateParam(int pwse_id, String paramName, String newValue, Connection con) throws SQLException
	{
		// Instance 0 updates the default row.
		updateParam(pwse_id,0,paramName,newValue,con);
	}
	
	/**
	 * This method updates a parameter value.
	 * @param pwse_id Process-type of the configured process.
	 * @param instance Instance-id of the process.
	 * @param paramName Param name of parameter to be updated.
	 * @param newValue New parameter default value.
	 * @throws SQLException Thrown in case of failure.
	 */
	public static void updateParam(int pwse_id, int instance, String paramName, String newValue, Connection con) throws SQLException
	{
		String sqlStr = "UPDATE PW_PWIP_INSTANCE_PARAM " +
						"SET PWIP_PARAM_VALUE = ? WHERE PWIP_PWSE_ID = ? " +
						" AND PWIP_PARAM_NAME = ? AND PWIP_INCE_ID = ?";
						
		PreparedStatement stat = null;
		
		try
		{
			stat = con.prepareStatement(sqlStr);
			stat.setString(1,newValue);
			stat.setInt(2, pwse_id);
			stat.setString(3,paramName);
			stat.setInt(4,instance);
			stat.executeUpdate();
			
	        // Commits all pending work on the given connection. The connection stays open for the
	        // caller.
	        con.commit();	    	
			
			stat.close();
		}
		catch(SQLException ex)
		{
			if(stat != null)
			{
				stat.close();
			}
			throw ex;
		}
	}
	/**
	 * Prints the grouped parameters of one instance to standard output.
	 */
	public static void main(String[] args)
	{
		
		try
		{	
				Document doc = getProcessParameters(2, 1101);
				
				new  XMLOutputter().output(doc, System.out);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}

}
