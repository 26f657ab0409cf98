/*
 * Serves one server-class request against the pools of the singleton ConnectionManager. A request
 * whose root has a "parameter" child with the text USE_PARTITIONS gets an XML reply saying whether
 * the "pw" connection reports partitions. Any other request gets a plain-text report on its output
 * stream, listing each pool's free connections with minutes until release and its used connections
 * with thread and last-use time. main acts as a client for the XML case.
 */
package com.sydalia.shared.connectionpool.utils;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPool;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.util.PsDateFormat;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Class CheckConnections defines a ServerClassInterface for scanning
 * the current state of active connection pools.
 * The pool information is written as text to the output stream, pool by pool.
 */
public class CheckConnections implements ServerClassInterface
{
	/**
	 * Answers a "USE_PARTITIONS" request with the partition status of PW; otherwise scans the pool connections
	 * held by the <b>ConnectionManager</b> and prints their state.
	 */
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		// A document without a root element, or without the matching parameter, falls through to
		// the text report.
		Element root = myData.getXml().getRootElement();
		if ( root != null )
		{
		  String id = root.getAttributeValue("id");
	      String childTest = root.getChildText("parameter");
		  // Only the exact text USE_PARTITIONS selects the XML reply; a missing parameter child
		  // gives null, which fails this test.
		  if ( "USE_PARTITIONS".equals(childTest) )
		  {
		  	isConnectionUsingPartitions( myData, id );
		  	// Returning here keeps the text report out of a request already answered with XML.
		  	return;
		  }
		}
		ConnectionManager	cm 		= ConnectionManager.getInstance();
		// The stream is flushed at the end but not closed, so the caller keeps ownership of the
		// underlying output stream.
		PrintStream			out 	= new PrintStream(myData.getOutputStream());    
	    out.print("scanning connection pools ...\n"); 
	    out.print("there are " + cm.getPools().size() + " live pools \n"); 
    
	    ConnectionPool							pool 				= null;
        Enumeration<String> 					poolNames 			= cm.getPools().keys();
		Vector<ConnectionTimestamp>				usedConnections		= null;
		Vector<Connection>						freeConnections		= null;
		String									poolName			= null;
		ConnectionTimestamp conT							= null;
	    	    
		while ( poolNames.hasMoreElements() ) 
		{
			poolName = poolNames.nextElement();
			// Each pool is fetched again by name from getPools(), separately from the enumeration
			// of its keys.
			pool = cm.getPools().get(poolName);
			out.println("Checking pool \"" + poolName + "\" :");
		                
			freeConnections = pool.getFreeConnections();
			out.println("\t free connections: " + freeConnections.size());
		    	    
			for (int counter = 0; counter < freeConnections.size(); counter++)
			{
				out.println(	"\t\t Free connection " + counter + " will be closed in " 
				                     + ((ConnectionTimestamp)freeConnections.get(counter)).getTimeToReleaseFreeConnection() + " min.");
			}
		
			usedConnections = pool.getUsedConnections();
			out.println("\t used connections: " + usedConnections.size());
			for (int counter = 0; counter < usedConnections.size(); counter++)
			{
				conT = usedConnections.get(counter);
				out.println(	"\t\t Thread " + conT.getUsingConnection() + " recently used the connection at " 
						+ PsDateFormat.format(conT.getLastUsed()));
			}
		}
        
		 
		// Flushing passes the report on through any buffering in the request's output stream
		// before returning.
		out.flush() ;
	}
	
	/**
	 * Returns a new list holding the pool's used-connection entries in their order, or an empty
	 * list when the name resolved by getOriginalPoolName matches no pool; the entries are the
	 * pool's own objects, not copies.
	 */
	public static List<ConnectionTimestamp> getPoolConnections( String poolName) throws Exception
	{
		ArrayList<ConnectionTimestamp>			connections 		= new ArrayList<ConnectionTimestamp>();		
		ConnectionManager	 					cm 					= ConnectionManager.getInstance(); 	
	    ConnectionPool							pool 				= cm.getPools().get(poolName);
		Vector<ConnectionTimestamp>				usedConnections		= null;
		pool = cm.getPools().get(cm.getOriginalPoolName(poolName));
			if (pool == null)
				return connections; 			
		usedConnections = pool.getUsedConnections();
		for (int counter = 0; counter < usedConnections.size(); counter++)
			connections.add(usedConnections.get(counter));        
		return connections ;
	}
	
	/**
	 * Replies with a response element carrying the request id and a USE_PARTITIONS child whose
	 * text is true or false, stored through putXml.
	 */
	private void isConnectionUsingPartitions( ServerClassDataInterface myData, String id)
			throws Exception
	{			
		Element response = new Element("response").setAttribute("id", id);		
		ConnectionManager cm = null ;
		Connection conn = null;
		try
		{
			cm = ConnectionManager.getInstance();
			// The borrowed "pw" connection is handed back in the finally block even when the
			// partition check throws; the exception still reaches the caller.
			conn = cm.getConnection("pw");
			boolean isPartition = cm.isPWUsePartitions(conn);
			String isPart = null;
			if (isPartition) {
				isPart = "true";
			}
			else {
				isPart = "false";
			}
			response.addContent(new Element("USE_PARTITIONS").setText(isPart));
			Document serverResponse = new Document(response);
			myData.putXml(serverResponse); 
		}
		finally
		{
			if (cm != null)
				cm.freeConnection(conn);
		}
	}
	
	/**
	 * Sends a request with id 1 and the USE_PARTITIONS parameter through ClientRequestor and
	 * prints the returned XML, or the stack trace on any exception.
	 */
	public static void main(String[] args)
	{
		try {
			Document requestsDoc = new Document();
 			Element requestElement = new Element("request");
 			requestElement.setAttribute("id","1");
 			requestElement.addContent(new Element("parameter").setText("USE_PARTITIONS"));
    		requestsDoc.addContent(requestElement);
    		
			ClientRequestor clientRequestor = new ClientRequestor("pw-dbms-connections","/product_n_code/PW/FP");
			ClientData clientData = new ClientData(requestsDoc);    
			clientData = clientRequestor.sendAndReceive(clientData);
			Document response = clientData.getReturnedXml();
			System.out.println(new XMLOutputter().outputString(response));
		}
		catch (Exception exp ) {
			exp.printStackTrace();
		}

	}

} /* class CheckConnections */
