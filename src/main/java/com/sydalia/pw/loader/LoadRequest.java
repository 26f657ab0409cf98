package com.sydalia.pw.loader;

import com.sydalia.pw.common.TableFilterTable;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.loader.LoaderException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

/**
 * The load request that PW sends to a product's focal point (request code "<product>-data-load"): which tables
 * of an instance to send, and from when.
 * <pre>
 * queries load-type= instance-id= instance-name= server= technology= product= job-group-id= (and an attribute per
 *         process parameter of the alarm)
 *   query table= [from="yyyy-mm-dd hh:mm:ss.f"]
 *     filter column= handle-column= operator= value=     (PS_PWTF_TABLES_FILTER)
 * </pre>
 * Load type SIMPLE asks for the rows later than from, the end of the instance's range already loaded in the
 * table (PS_PWTR_TABLE_RANGE; no from when nothing is loaded); FULL asks for all rows (no from). The product
 * answers with rowsets (shared.loader.RowsetsHandler) or, when it loaded the rows itself, "1".
 */
public class LoadRequest
{
	private static final String SIMPLE = "SIMPLE";
	private static final String FULL = "FULL";

	private static final String SELECT_LOADED_END = "SELECT PWTR_END_TIMESTAMP FROM PS_PWTR_TABLE_RANGE "
		+ "WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ?";

	private Element m_queries = new Element("queries");
	/** the end of the range loaded, by table */
	private Hashtable<String, Timestamp> m_loadedEnds = new Hashtable<String, Timestamp>();

	private LoadRequest(String loadType, int instanceId, String technology, String server, String instanceName)
	{
		m_queries.setAttribute("load-type", loadType);
		m_queries.setAttribute("instance-id", String.valueOf(instanceId));
		setAttribute("instance-name", instanceName);
		setAttribute("server", server);
		setAttribute("technology", technology);
	}

	/**
	 * Sets the attribute of the queries, unless the value is null.
	 */
	private void setAttribute(String name, String value)
	{
		if (value != null)
		{
			m_queries.setAttribute(name, value);
		}
	}

	/**
	 * @return a request of the load type for the instance, with the ends of the ranges loaded of the tables
	 *         read on the connection
	 * @throws LoaderException when the load type is neither SIMPLE nor FULL
	 */
	public static LoadRequest loadRequestFactory(String loadType, Connection conn, int instanceId, String technology,
		String server, String instanceName, Vector<Table> tables) throws LoaderException, SQLException
	{
		if (!SIMPLE.equals(loadType) && !FULL.equals(loadType))
		{
			throw new LoaderException("Unknown load type " + loadType);
		}
		LoadRequest request = new LoadRequest(loadType, instanceId, technology, server, instanceName);
		PreparedStatement pstmt = conn.prepareStatement(SELECT_LOADED_END);
		try
		{
			for (int i = 0; i < tables.size(); i++)
			{
				pstmt.setInt(1, instanceId);
				pstmt.setString(2, tables.get(i).getName());
				ResultSet rs = pstmt.executeQuery();
				if (rs.next() && rs.getTimestamp(1) != null)
				{
					request.m_loadedEnds.put(tables.get(i).getName(), rs.getTimestamp(1));
				}
				rs.close();
			}
		}
		finally
		{
			pstmt.close();
		}
		return request;
	}

	/**
	 * Adds the query of a table.
	 * 
	 * @param filter the table's filters, null for none
	 */
	public void addCurrRequest(TableFilterTable filter, Table table, String loadType, String productCode, JobGroup jobGroup)
	{
		setAttribute("product", productCode);
		m_queries.setAttribute("job-group-id", String.valueOf(jobGroup.getId()));
		Element query = new Element("query").setAttribute("table", table.getName());
		Timestamp loadedEnd = m_loadedEnds.get(table.getName());
		if (SIMPLE.equals(loadType) && loadedEnd != null)
		{
			query.setAttribute("from", loadedEnd.toString());
		}
		if (filter != null)
		{
			query.addContent(filter.getFilters());
		}
		m_queries.addContent(query);
	}

	public Element getQueries()
	{
		return m_queries;
	}

	/**
	 * Adds each child of the process parameters' row as an attribute of the queries.
	 * 
	 * @param paramsRow null when the process has no parameters
	 */
	public static void addParameteresAttributes(Element paramsRow, Element queries)
	{
		if (paramsRow == null)
		{
			return;
		}
		Iterator<?> parameters = paramsRow.getChildren().iterator();
		while (parameters.hasNext())
		{
			Element parameter = (Element) parameters.next();
			queries.setAttribute(parameter.getName(), parameter.getTextTrim());
		}
	}
}
