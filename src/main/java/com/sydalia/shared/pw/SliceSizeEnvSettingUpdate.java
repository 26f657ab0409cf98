/*
 * Server class that rewrites environment ids in the load information table using the attach
 * translation table. It then collects every positive environment id left there and sends them to
 * focal points as one comma-separated list in an asynchronous informer request. The outcome is
 * reported to the caller as progress lines on the output stream. m_envSet is an instance field
 * filled by doWork and read by informFocalPoints, so ids accumulate if the same instance runs more
 * than once.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;

/**
 * Handles a slice size setting update: translates re-attached environment ids
 * in the load information table and informs the focal points about the environments.
 */
public class SliceSizeEnvSettingUpdate implements ServerClassInterface
{
	protected static final String ROOT = "root"; 
	protected static final String NAME = "name"; 
	protected static final String GUI = "gui"; 
	protected GuiRequestParameters m_request = null;

	protected Set<String> m_envSet = new HashSet<String>();

	protected static final String PROXY_ID_SQL_TEXT = "SELECT INPX_ID FROM PS_INPX_PROXY";
	
	protected static final Logger m_logger = LogService.loadLogger("com.sydalia.shared.pw", null, "PW", "FP", null, null, false, null);

	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		try 
		{      
			myData.getXml().getRootElement();
			doWork();
			// On success the caller receives "+PROGRESS" then "+100 100".
			PrintStream ps = new PrintStream(myData.getOutputStream());
			ps.println("+PROGRESS");
			ps.println("+100 100");
		}            
		catch (Exception e) 
		{
			// Any exception, including the runtime ones from doWork, is reported as
			// "+FAIL-RESOURCE" and "+555 <message>" instead of being thrown.
			PrintStream ps = new PrintStream(myData.getOutputStream());
			ps.println("+FAIL-RESOURCE");
			ps.println("+555 " + e.getMessage());
		}    
	}    

	protected void doWork() throws Exception
	{
		 
		ConnectionManager cm = null;
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    Statement stmt = null;
	    ResultSet rs = null;
	    
	    try 
	    {
	    	// replace old env id to new after re-attach
	    	cm = ConnectionManager.getInstance();
			conn = cm.getConnection("pw"); 
			
			// Each positive env id is replaced by INAT_NEW_ID from an INEN translation row with a
			// matching old id; coalesce keeps the id when no translation exists. For example, env
			// 7 with translation 7→12 becomes 12, and env 9 with none stays 9. The default row at
			// id 0 is never touched.
			pstmt = conn.prepareStatement("update PS_PWLI_STS_LOAD_INFORMATION"
					+ " set PWLI_ENV_ID = coalesce ((select INAT_NEW_ID from PS_INAT_ATTACH_TRANSLATION where INAT_NAME='INEN' and INAT_OLD_ID=PWLI_ENV_ID),PWLI_ENV_ID) where PWLI_ENV_ID > 0");    
			pstmt.executeUpdate();
			pstmt.close();
			 
		
			// inform ALL focals about the updated env
			stmt = conn.createStatement();
			// Reads the ids after the update, so the focal points get the translated ids.
			rs = stmt.executeQuery("select PWLI_ENV_ID from PS_PWLI_STS_LOAD_INFORMATION where PWLI_ENV_ID > 0");
			while (rs.next())
			{
				int envId = rs.getInt(1);
				m_envSet.add(String.valueOf(envId));
			}
	    	
			// With no ids there is nothing to send, and substring(1) on an empty buffer would
			// throw.
			if (!m_envSet.isEmpty())
				informFocalPoints();
		}
	    catch ( Exception e )
	    {
	    	// serverClassFunction turns this into the failure lines for the caller.
	    	throw new PssInternalRuntimeException("Failed to update PS_PWLI_STS_LOAD_INFORMATION table dut to: " + e.getMessage(), e);
	    }
	    finally 
	    {
	    	 if (pstmt != null)
	    		 pstmt.close();
	    	 
	    	 if (rs != null)
	    		 rs.close();
	    	 
	    	 if (stmt != null)
	    		 stmt.close();
	    	 
	    	 if (cm != null)
	    		 cm.freeConnection(conn);
	    	 
	    }
	    
	}


	private void informFocalPoints()
	{
		QueriesBuilder qbInformer = new QueriesBuilder("hsql", true);
		// Free query that reads proxy ids from PS_INPX_PROXY through the hsql pool.
		qbInformer.addFreeQuery("22", PROXY_ID_SQL_TEXT, null);
		Element response = null;
		try
		{
			 response = qbInformer.sendRequestToFocal().getRootElement();	
		}
		catch(RetrieverException re)
		{
			m_logger.config("6600100", "Fail to find out proxy id. sql=" + PROXY_ID_SQL_TEXT + ". pool= hsql", null, re);
			throw new PssInternalRuntimeException("Fail to find out proxy id. sql=" + PROXY_ID_SQL_TEXT + ". pool= hsql", re);
		}
		
		// Only the INPX_ID of the first row is used; a missing rowset, row or value ends in an
		// exception.
		Element rowset = response.getChild("rowset");
		String proxyIdStr = null;
		if (rowset != null)
		{
			Element row = rowset.getChild("row");
			if (row != null)
				proxyIdStr = row.getChildText("INPX_ID");
		}
		if (proxyIdStr == null)
			throw new PssInternalRuntimeException("Fail to find out proxy id. sql=" + PROXY_ID_SQL_TEXT + ". pool= hsql", (Throwable) null);
		
    	// new Integer throws NumberFormatException if the proxy id text is not numeric.
    	InformerParameters informerParameters = new InformerParameters("PW", "FP", "", new Integer(proxyIdStr), "SLICE_SIZE_SETTINGS");
    	
    	// Each id is written with a leading comma and the first comma is dropped: {"3","12"} gives
    	// ",3,12" and then "3,12", in HashSet iteration order.
    	StringBuffer sb = new StringBuffer();
    	for (String envId : m_envSet)
    	{
    		sb.append("," + envId);
    	} 
    	String envList = sb.substring(1);
    	
		informerParameters.addFreeParameter("updated-env-list", envList);	

		// The request is sent asynchronously with errors suppressed. A send failure is only
		// logged, so doWork still completes and the caller is told it succeeded.
		informerParameters.setSynchronized(false);
		informerParameters.setSuppressError(true);
		InformerRequestor requestor = new InformerRequestor();
		try
		{
			requestor.addRequest(informerParameters);
			requestor.send();
		}
		catch(PssInternalException e)
		{
			m_logger.config("6600104", "Fail to send collector slice size update to focal-points", null, e);
		}
		
	}

}
