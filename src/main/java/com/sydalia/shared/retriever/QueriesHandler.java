/*
 * Reads an XML request whose root element holds query elements, obtains database connections, runs
 * each query and streams the output, wrapped in a rowsets element and closed by an error element,
 * to an output stream. The entry points are serverClassFunction, the File, String and Document
 * constructors, runQueriesHandler, handleQueryResultSet and run, and they lead into handleQueries
 * or runSingleQuery. setConnection must run before any query, since it sets the pool name, the
 * manager and the single-connection and driver-connection flags that later steps read. In pool
 * mode without single-connection, each query runs on its own thread with its own pooled
 * connection, tracked in two parallel lists that waitForThreads drains. Failures become an error
 * element through returnGeneralError, which also writes the closing rowsets tag.
 */
package com.sydalia.shared.retriever;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class QueriesHandler implements ServerClassInterface, Runnable
{
	/**
	 * Attribute names read from the conn-info element by getConnectionFromDriver; CONN_INFO is
	 * that element's name, which the query loop skips.
	 */
	private static final String PASSWORD = "password";

	private static final String USER = "user";

	private static final String DBNAME = "dbname";

	private static final String SERVICE_NAME = "service-name";

	private static final String HOST = "host";

	private static final String PORT = "port";

	private static final String DBMS_TYPE = "dbms-type";

	private static final String CONN_INFO = "conn-info";

	/**
	 * One error element per instance: returnGeneralError and handleQueries both append children to
	 * it and write it, so content added by one call stays for the next.
	 */
	private Element error = new Element("error");

	/**
	 * Threads started for queries in multi-connection mode; entry i matches entry i of
	 * connectionList, the pooled connection that thread's query uses, and waitForThreads frees
	 * both in that order.
	 */
	private Vector<Thread> threadsList = new Vector<Thread>(5, 3);

	private Vector<Connection> connectionList = new Vector<Connection>(1);

	/**
	 * Set by setConnection from the connection-pool attribute, or to the host by
	 * getConnectionFromDriver; used for pool calls, thread names, query construction and
	 * error-code lookup.
	 */
	private String m_connectionPoolName = null;

	/**
	 * Pool type of the last pooled connection taken; passed to ErrorCodesHolder so SQL error codes
	 * can be mapped per pool type.
	 */
	private String m_connectionPoolType = "";
	
	/**
	 * Assigned by setConnection only in pool mode; a conn-info request leaves it null.
	 */
	private ConnectionManager cm = null;

	/**
	 * Cleared by serverClassFunction; when false, runSingleQuery renames the current thread while
	 * a query runs.
	 */
	private boolean isLocal = true;
	
	/**
	 * Used only by run(), and set only by the two-argument stream and request constructor.
	 */
	private OutputStream m_os = null;
	
	private Document m_request = null;
	
	/**
	 * True when every query shares one connection, from a single-connection pool request or a
	 * direct driver connection; queries then run in turn on the caller's thread.
	 */
	private boolean m_isSingleConnection = false;
	
	/**
	 * True when the connection came from DriverManager instead of the pool; such a connection is
	 * closed instead of returned to the pool.
	 */
	private boolean m_isNotFromPoolConnection = false;

	protected Logger log = LogService.loadLogger("com.sydalia.shared.retriever", null, "IN", "INBA", null, null, false, null, null);

	public QueriesHandler()
	{
		super();
	}
	
	/**
	 * Only stores the stream and request; nothing runs until run() is called.
	 */
	public QueriesHandler(OutputStream os, Document request)
	{
		super();
		m_os=os;
		m_request=request;
	}
	
	/**
	 * Runs a request received through the communication layer and writes the response to the
	 * data's output stream. Retriever and pool errors from handleQueries become an error element;
	 * any other throwable, including one raised while writing that element, is reported with the
	 * request XML as a message argument. A null stream raises a RetrieverException that the outer
	 * catch handles, and it writes nothing because os is null.
	 */
	public void serverClassFunction(ServerClassDataInterface myData) throws CommunicationException, RetrieverException
	{
		isLocal = false;
		OutputStream os = null;
		Element queriesElement = null;
		queriesElement = myData.getXml().getRootElement();
		os = myData.getOutputStream();
		try
		{
		    if (os == null)
			{
		    	throw new RetrieverException(log.getMSGTranslation("2050122", null, null));
			}
		    try
		    {
		        handleQueries(queriesElement, os);
		    }
		    catch (RetrieverException re)
			{ 
		    	returnGeneralError(re.getMessage(), os, re);
			}
		    catch (ConnectionPoolException cpE)
			{ 
		    	returnGeneralError(cpE.getMessage(), os, cpE);
			}
		}
		catch (Throwable th)
		{
			XMLOutputter xmlOutputter = new XMLOutputter();
			if (os != null)
			{
				returnGeneralError(log.getMSGTranslation("2050100", null, new Object[] { xmlOutputter.outputString(myData.getXml()) }), os, new PssInternalException(th.getMessage(), th));
			}
		}
	}
	
	/**
	 * Appends a code, an optional description and, when an exception is given, a message parameter
	 * to the error element, then writes it with the closing rowsets tag. It never writes the
	 * opening tag, so the caller must have written it already. The code defaults to the retriever
	 * code; a ConnectionPoolException switches to the pool module, and an SQLException cause lets
	 * ErrorCodesHolder map the vendor code within that module.
	 */
	private synchronized void returnGeneralError(String message, OutputStream os, PssInternalException exception) throws RetrieverException
	{
		ErrorCodesHolder ech = null;
		
		log.log(Level.WARNING, "2050097", null, null, exception);
		
		// If the holder cannot be obtained, ech stays null and SQL errors keep the module's
		// default code.
		try
		{
			ech = ErrorCodesHolder.getInstance();
		}
		catch (Exception e)
		{
			log.log(Level.SEVERE, "2050069", null, null, e);
		}
		
		int code = ErrorCodesHolder.RETRIEVER_ERROR_CODE;
		int module = ErrorCodesHolder.RETRIEVER;
		String desc = null, externalDesc = null; 
		int externalCode = -1;
		Throwable cause = null;
		// Without an exception the message is the whole description; with one, the message
		// argument is not used and the description is the exception's printed message stack trace.
		if (null == exception)
		{
			desc = message;
		}
		else
		{
			cause = exception.getCause();
			StringWriter sw = new StringWriter();
			PrintWriter print = new PrintWriter(sw);
			exception.printMessageStackTrace(print);
			desc = sw.toString();
			
			if (exception instanceof ConnectionPoolException)
			{
				code = ErrorCodesHolder.CONNECTION_POOL_ERROR_CODE;
				module = ErrorCodesHolder.CONNECTION_POOL;
			}
			
			// Example: an SQLException cause with error code 942 adds external-code 942, a
			// parameter value of "942 : " plus its message, and the code returned by
			// returnCodeForSqlError for that module and pool.
			if (cause instanceof SQLException)
			{
				desc = desc + "\nCaused by:\n ERROR at statement " + ((SQLException) cause).getSQLState();
				
				externalDesc = ((SQLException) cause).getMessage();
				
				externalCode = ((SQLException) cause).getErrorCode();
				
				if (ech != null)
				{
					code = ech.returnCodeForSqlError(module, m_connectionPoolName, m_connectionPoolType, externalCode);
				}
			}
		}
			
		String strReturnCode = Integer.toString(code);

		Element codeElem = new Element("code").setText(strReturnCode);

		error.addContent(codeElem);

		if (null != desc)
		{
			Element errorElement = new Element("description").setText(desc);

			error.addContent(errorElement);
		}
		
		// Both branches add a message parameter; only an SQLException cause adds external-code and
		// external-description elements and uses them in the parameter value.
		if (exception != null && cause != null)
		{
			Element params = new Element("parameters");
			Element param = new Element("parameter");
			param.setAttribute("name", "message");
			
			if (cause instanceof SQLException)
			{
				error.addContent(new Element("external-code").setText(Integer.toString(externalCode)));
				error.addContent(new Element("external-description").setText(externalDesc));
			
				param.setAttribute("value", externalCode + " : " + externalDesc);
			}
			else
			{
				param.setAttribute("value", exception.getMessage());
			}
			
			params.addContent(param);
			
			error.addContent(params);
		}
		else if (exception != null)
		{
			Element params = new Element("parameters");
			Element param = new Element("parameter");
			param.setAttribute("name", "message");
			
			param.setAttribute("value", exception.getMessage());

			params.addContent(param);
			
			error.addContent(params);
		}

		// Uses the package's OutputStreamWriter, the same writer handleQueries uses for its own
		// output.
		OutputStreamWriter osWriter = new OutputStreamWriter(os);

		osWriter.writeOutputElement(error);

		osWriter.writeOutput("</rowsets>");
	}

	/**
	 * Parses the file and runs its queries at once, so the constructor does all the work. Parse
	 * failures write an opening rowsets tag and then an error element that names the file, because
	 * handleQueries, which normally writes that tag, never ran. A failed write of that tag is
	 * thrown as RetrieverException; query failures are written as an error element when os is not
	 * null and are otherwise dropped.
	 */
	public QueriesHandler(File xmlFile, OutputStream os) throws RetrieverException
	{
		Element queriesElement = null;
		try
		{
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(xmlFile);
			queriesElement = doc.getRootElement();
		}
		catch (JDOMException e)
		{
			if (os != null)
			{
				try
				{
					os.write(new String("<rowsets>").getBytes("UTF-8"));
				}
				catch (IOException io)
				{
					throw new RetrieverException(log.getMSGTranslation("2050080", null, null), io);
				}
				returnGeneralError(log.getMSGTranslation("2050113", null, new Object[] { xmlFile }), os, null);
			}
			return;
		}
		catch (IOException e)
		{
			if (os != null)
			{
				try
				{
					os.write(new String("<rowsets>").getBytes("UTF-8"));
				}
				catch (IOException io)
				{
					throw new RetrieverException(log.getMSGTranslation("2050080", null, null), io);
				}
				returnGeneralError(log.getMSGTranslation("2050113", null, new Object[] { xmlFile }), os, null);
			}
			return;
		}
		// Both exception types that handleQueries declares are caught here as
		// PssInternalException.
		try {handleQueries(queriesElement, os);} 
		catch (PssInternalException pe)
		{
			if (os != null)
			{
				returnGeneralError(pe.getMessage(), os, pe);
			}
		}	
	}

	/**
	 * Follows the File constructor's flow, but parses the XML text given in xmlStr and puts that
	 * text into the parse error message.
	 */
	public QueriesHandler(String xmlStr, OutputStream os) throws RetrieverException
	{
		Element queriesElement = null;
		try
		{
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new StringReader(xmlStr));
			queriesElement = doc.getRootElement();
		}
		catch (JDOMException e)
		{
			if (os != null)
			{
				try
				{
					os.write(new String("<rowsets>").getBytes("UTF-8"));
				}
				catch (IOException io)
				{
					throw new RetrieverException(log.getMSGTranslation("2050080", null, null), io);
				}
				returnGeneralError(log.getMSGTranslation("2050123", null, new Object[] { xmlStr }), os, null);
			}
			return;
		}
		catch (IOException e)
		{
			if (os != null)
			{
				try
				{
					os.write(new String("<rowsets>").getBytes("UTF-8"));
				}
				catch (IOException io)
				{
					throw new RetrieverException(log.getMSGTranslation("2050080", null, null), io);
				}
				returnGeneralError(log.getMSGTranslation("2050123", null, new Object[] { xmlStr }), os, null);
			}
			return;
		}
		try {
			handleQueries(queriesElement, os);
		} catch (PssInternalException pe)
		{
			if (os != null)
			{
				returnGeneralError(pe.getMessage(), os, pe);
			}
		}		
	}

	/**
	 * Starts from an already parsed document; a missing root element is reported the way a parse
	 * error is, and retriever and pool failures become an error element when a stream is given.
	 */
	public QueriesHandler(Document xmlDocument, OutputStream os) throws RetrieverException
	{
		Element queriesElement = null;
		queriesElement = xmlDocument.getRootElement();
		
		if (queriesElement == null)
		{
			if (os != null)
			{
				try
				{
					os.write(new String("<rowsets>").getBytes("UTF-8"));
				}
				catch (IOException io)
				{
					throw new RetrieverException(log.getMSGTranslation("2050080", null, null), io);
				}
				returnGeneralError(log.getMSGTranslation("2050124", null, null), os, null);
			}
			
			return;
		}
		
		try
		{
			handleQueries(queriesElement, os);
		}
		catch (RetrieverException re)
		{
			if (os != null)
			{
				returnGeneralError(re.getMessage(), os, re);
			}
		}
		catch (ConnectionPoolException cpE)
		{
			if (os != null)
			{
				returnGeneralError(cpE.getMessage(), os, cpE);
			}
		}
	}

	/**
	 * Runs the document's queries and returns the stream holding the output; when no stream is
	 * given, the output goes to a DynamicBufferOutputStream that the caller reads through the
	 * returned value. A missing root element is thrown inside the try, so the same catch clauses
	 * that handle query failures handle it too.
	 */
	public OutputStream runQueriesHandler(Document xmlDocument, OutputStream os) throws RetrieverException
	{
		OutputStream o = os;
		try
		{
			Element queriesElement = null;
			queriesElement = xmlDocument.getRootElement();
			
			if (queriesElement == null)
			{
				throw new RetrieverException(log.getMSGTranslation("2050124", null, null));
			}
		
			// The buffer is created only after the root check passes.
			if (o == null )
			{
				o=new DynamicBufferOutputStream();
			}
			handleQueries(queriesElement, o);
			o.close();
			
		} catch (PssInternalException pe)
		{
			returnGeneralError(pe.getMessage(), o, pe);
			try{o.close();} catch (Exception e){}
		}	catch (IOException e)
		{
			returnGeneralError(e.getMessage(), o, new PssInternalException(e.getMessage(), e));
		}	catch (Throwable t)
		{
			returnGeneralError(t.getMessage(), o, new PssInternalException(t.getMessage(), t));
		}		
		return o;
	}

	/**
	 * Writes the opening rowsets tag, sets up connections and runs every child query except
	 * conn-info, then writes the error element with code 0 and the closing tag. In
	 * single-connection mode the queries run in turn on one connection, which is committed once at
	 * the end and then freed or closed. Otherwise each query gets its own pooled connection and
	 * thread, and all threads finish before the trailer is written. Any failure releases the
	 * connection still held, waits for started threads and is rethrown as RetrieverException,
	 * leaving the trailer to the caller.
	 */
	private synchronized void handleQueries(Element queriesElement, OutputStream os) throws RetrieverException, ConnectionPoolException
	{
	    Connection conn = null;
	    try
	    {
		    OutputStreamWriter osWriter = null;
		    osWriter = new OutputStreamWriter(os);
		    osWriter.writeOutput("<rowsets>");

		    // Must come before the child list is read: it sets the mode flags, pool name and
		    // manager, and removes a conn-info child. conn is null unless single-connection mode
		    // applies.
		    conn = setConnection(queriesElement);
		    
		    // Defaults to the string "false" and is passed unchanged to every query.
		    String types = queriesElement.getAttributeValue("types");

		    if (types == null)
		    {
		        types = "false";
		    }

		    List<Element> queriesList = XMLUtility.getChildren(queriesElement);

		    Element e = null;

		    for (int counter = 0; counter < queriesList.size(); counter++)
		    {
		        e = queriesList.get(counter);
		        String name = e.getName();

		        if (!name.equals(CONN_INFO)) //we check for conn-info in order to skip it at the query step.
		        {
		            if (!m_isSingleConnection)
		            {
		                try
		                {
		                    // Each query takes its own connection and records the pool type for
		                    // error-code lookup; once its thread starts, connectionList owns the
		                    // connection and conn is cleared so the outer catch won't release it
		                    // again.
		                    conn = cm.getConnection(m_connectionPoolName);
		                    m_connectionPoolType = cm.getPoolType(m_connectionPoolName);
		                    BaseSqlQuery query = null;
		                    query = QueryFactory(name, e, conn, m_connectionPoolName, types, os);
		                    if (query != null)
		                    {
		                        Thread t = new Thread(query);
		                        t.start();
		                        threadsList.add(t);
		                        connectionList.add(conn);
		                        conn = null;
		                    }
		                }
		                catch (Throwable th)
		                {
		                    // Threads already started are awaited and their connections freed; a
		                    // connection taken for a thread that never started is still in conn,
		                    // and the outer catch releases it.
		                    waitForThreads();
		                    throw new RetrieverException("Failure in opening query thread", th);
		                }
		            }
		            else
		            {
		                // The returned query object is discarded here.
		                runSingleQuery(os, conn, types, e, false);
		            }
		        }
		    }
	
		    // Commits only after every query succeeded, so when a query fails the shared
		    // connection is released without a commit.
		    if (m_isSingleConnection && conn != null)
		    {
		        try
		        {
		            conn.commit();
		            if (!m_isNotFromPoolConnection)
		            {
		                cm.freeConnection(m_connectionPoolName, conn);
		                conn = null;
		            }
		            else
		            {
		            	try
		            	{
		            		conn.close();
		            		conn = null;
		            	}
		            	catch (SQLException sExp)
		            	{}
		            }
		        }
		        catch (SQLException sqle)
		        {
		            // Even when the commit fails, the connection goes back to the pool or is
		            // closed before the error is raised.
		            if (conn != null)
		            {
		                if (!m_isNotFromPoolConnection)
		                {
		                    cm.freeConnection(m_connectionPoolName, conn);
		                    conn = null;
		                }
		                else
		                {
		                 	try
			            	{
			            		conn.close();
			            		conn = null;
			            	}
			            	catch (SQLException sExp)
			            	{}
		                }
		            }
		            throw new RetrieverException(log.getMSGTranslation("2050127", null, null), sqle);
		        }
		    }
		
		    if (!m_isSingleConnection)
		    {
		        waitForThreads();
		    }
		
		    // Code 0 marks success; the error element is always written, even when nothing failed.
		    error.addContent(new Element("code").setText("0"));
		    osWriter.writeOutputElement(error);
		    osWriter.writeOutput("</rowsets>");
	    }
	    catch (Throwable exp)
	    {
	    	log.severe("2050097", "Error while trying to retrieve data.", null, exp);
	    	 // Releases whatever conn still holds: the shared connection in single-connection
	    	 // mode, or one taken for a query whose thread never started.
	    	 if (conn != null)
	         {
                 if (!m_isNotFromPoolConnection)
                 {
                     cm.freeConnection(m_connectionPoolName, conn);
                 }
                 else
                 {
                  	try
	            	{
	            		conn.close();
	            		conn = null;
	            	}
	            	catch (SQLException sExp)
	            	{}
                 }
	         }
	         if (!m_isSingleConnection)
	         {
	             waitForThreads();
	         }
	         throw new RetrieverException("Failure in handle query.", exp);
	    
	    }
	}

	/**
	 * Builds the query for element e and executes it on the current thread, passing
	 * returnResultSet on to executeBuildAndAddQuery, and returns the query object. For remote
	 * calls the thread is renamed while the query runs: pool sales and id q1 give
	 * "Retriever-sales-q1". The old name is restored afterwards, and also when a
	 * RetrieverException escapes.
	 */
	private BaseSqlQuery runSingleQuery(OutputStream os, Connection conn, String types, Element e, boolean returnResultSet)
		throws RetrieverException
	{
		BaseSqlQuery query = null;
		String threadName = null;
		try
		{
			query = QueryFactory(e.getName(), e, conn, m_connectionPoolName, types, os);
			threadName = Thread.currentThread().getName();
			if (query != null)
			{
				if (!isLocal)
				{
					Thread.currentThread().setName("Retriever-" + m_connectionPoolName + "-" + e.getAttributeValue("id"));
				}
				query.executeBuildAndAddQuery(true, returnResultSet);
				Thread.currentThread().setName(threadName);
			}
		}
		catch (RetrieverException re)
		{
			if (threadName != null)
			{
				Thread.currentThread().setName(threadName);
			}
			throw re;
		}
		return query;
	}

	/**
	 * Chooses the connection mode. A conn-info child gives a direct driver connection in
	 * single-connection mode and is removed so that the query loop won't see it. Otherwise the
	 * connection-pool attribute is required; single-connection="true" with at least one child
	 * takes one pooled connection, tags it with the first query's id and, unless the pool type is
	 * hsql, turns off auto-commit so that handleQueries can commit once. In every other case it
	 * returns null and each query takes its own connection later.
	 */
	private Connection setConnection(Element queriesElement) throws RetrieverXMLException, ConnectionPoolException, RetrieverException
	{
		Connection conn = null;
		
		Element connInfo = queriesElement.getChild(CONN_INFO);
		
		if (connInfo != null)
		{
		    m_isNotFromPoolConnection = true;
			m_isSingleConnection = true;
			conn = getConnectionFromDriver(connInfo);
			queriesElement.removeContent(connInfo);
			return conn;
		}
		
		// The assignment inside the test stores the pool name on the instance as well as checking
		// it.
		if ((m_connectionPoolName = queriesElement.getAttributeValue("connection-pool")) == null)
        {
            throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050125", null, null), queriesElement));
        }

        log.finer("connection pool requested: " + m_connectionPoolName);

        cm = ConnectionManager.getInstance();

        String value;

        // Any value other than "true", or a request with no children, keeps one connection per
        // query.
        if ((value = queriesElement.getAttributeValue("single-connection")) != null)
        {
            List<Element> queriesList = XMLUtility.getChildren(queriesElement);

            if (value.equals("true") && queriesList.size() >= 1)
            {
                m_isSingleConnection = true;
                log.finer("Single connection is true");

                try
                {
                    conn = cm.getConnection(m_connectionPoolName);
                }
                catch (Exception sexp)
                {
                    throw new RetrieverException(sexp.getMessage(), sexp);
                }

                Element e = queriesList.get(0);
                ((ConnectionTimestamp) conn).setUsingConnection("Retriever-" + m_connectionPoolName + "-" + e.getAttributeValue("id"));
                m_connectionPoolType = cm.getPoolType(m_connectionPoolName);
                if (!m_connectionPoolType.equals("hsql"))
                {
                    try
                    {
                        conn.setAutoCommit(false);
                    }
                    catch (SQLException sqle)
                    {
                        // If auto-commit cannot be turned off, the connection goes back to the
                        // pool before the error is raised.
                        cm.freeConnection(m_connectionPoolName, conn);
                        throw new RetrieverException(log.getMSGTranslation("2050126", null, null), sqle);
                    }
                }
            }
        }
        return conn;
	}

	/**
	 * Checks the conn-info attributes and opens a JDBC connection with auto-commit off. dbms-type,
	 * host, user and password are required for every type; port and dbname may be left out only
	 * for mssql, in which case the URL builder gets port -1 and a null dbname. The host then
	 * serves as the pool name for query construction, thread names and error lookup.
	 */
	private Connection getConnectionFromDriver(Element connInfoElement) throws RetrieverXMLException, RetrieverException
	{
		Connection conn = null;

		String dbmsType = connInfoElement.getAttributeValue(DBMS_TYPE);
		
		if(dbmsType == null)
		{
		    throw new RetrieverXMLException(log.getMSGTranslation("2050153", null, new Object[]{DBMS_TYPE}));
		}		
		
		String host = connInfoElement.getAttributeValue(HOST);
		
		if(host == null)
		{
		    throw new RetrieverXMLException(log.getMSGTranslation("2050153", null, new Object[]{HOST}));
		}
		
		String srvName = connInfoElement.getAttributeValue(SERVICE_NAME);

		// The host itself will be used as connection-pool name.
		m_connectionPoolName = host;

		String port = connInfoElement.getAttributeValue(PORT);
		
		if(port == null && !dbmsType.equals("mssql"))
		{
		    throw new RetrieverXMLException(log.getMSGTranslation("2050153", null, new Object[]{PORT}));
		}
		
		int portInt = -1;
		
		if (port != null)
		{
			try
			{
			    // A non-numeric port such as "15x" fails here as RetrieverXMLException.
			    portInt = Integer.parseInt(port);
			}
			catch (Exception exp)
			{
			    throw new RetrieverXMLException("port is not configured as integer in the connection information.", exp);
			}
		}
		
		String dbName = connInfoElement.getAttributeValue(DBNAME);
		
		if(dbName == null && !dbmsType.equals("mssql"))
		{
			throw new RetrieverXMLException(log.getMSGTranslation("2050153", null, new Object[]{DBNAME}));
		}
		
		String user = connInfoElement.getAttributeValue(USER);
		
		if(user == null)
		{
	        throw new RetrieverXMLException(log.getMSGTranslation("2050153", null, new Object[]{USER}));
		}
		
		String pass = connInfoElement.getAttributeValue(PASSWORD);
		
		if(pass == null)
		{
	        throw new RetrieverXMLException(log.getMSGTranslation("2050153", null, new Object[]{PASSWORD}));
		}
		
		

		try
		{
			// The credentials go into the URL builder and are passed again to
			// DriverManager.getConnection.
			String url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType), host, portInt, dbName, null, null, null, user, pass, srvName, "false");
			
		    // Loads and registers the driver for this DBMS type before connecting; a failure in
		    // any of these steps becomes a single RetrieverException.
		    Driver driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
		    DriverManager.registerDriver(driver);
		    
			conn = DriverManager.getConnection(url, user, pass);
			conn.setAutoCommit(false);
			return conn;
			
		}
		catch (Exception exp)
		{
		    throw new RetrieverException("Cannot create connection to the database.", exp);
		}
	}
	
	/**
	 * Runs exactly one query with its result set kept and returns the query object; no rowsets
	 * wrapper is written, because the stream passed on is null. More than one child is an error
	 * and zero children return null. The child count is taken before setConnection removes
	 * conn-info, so that element counts toward the limit. On success the connection stays with the
	 * returned query and is not released here; on failure it is released and the error is
	 * rethrown.
	 */
	public BaseSqlQuery handleQueryResultSet(Element queriesElement) throws RetrieverException
	{
	    Connection conn = null;
		try
		{
		    List<Element> queriesList = XMLUtility.getChildren(queriesElement);

		    if (queriesList.size() > 1)
		    {
		        throw new RetrieverException("Internal error: Only one query can be executed when running in this mode.");
		    }
		    
		    if(queriesList.size() != 1)
		    {
		        return null;
		    }
		    
		    try
		    {
		        conn = setConnection(queriesElement);
		    }
		    catch (ConnectionPoolException e1)
		    {
		        throw new RetrieverException("Error setting connection",e1);
		    }

		    Element e = queriesList.get(0);
		    BaseSqlQuery query = runSingleQuery(null, conn, "false", e, true);
	
			if (query == null)
			{
				return null;
			}
			return query;
		}
	    catch (Throwable rExp)
	    {
	    	log.severe("2050097", "Error while trying to retrieve data.", null, rExp);
	    	 if (conn != null)
	         {
                 if (!m_isNotFromPoolConnection)
                 {
                     cm.freeConnection(m_connectionPoolName, conn);
                 }
                 else
                 {
                  	try
	            	{
	            		conn.close();
	            		conn = null;
	            	}
	            	catch (SQLException sExp)
	            	{}
                 }
	         }
	         throw new RetrieverException(rExp.getMessage(), rExp);
	    }
	}
	
	/**
	 * Polls every 100 ms until no listed thread is alive, then joins each thread in start order
	 * and returns the matching connection to the pool, emptying both lists. An interrupt during a
	 * join retries the same entry.
	 */
	private void waitForThreads()
	{
		if (threadsList.size() > 0)
		{
			boolean isOneAlive = true;

			while (isOneAlive)
			{
				isOneAlive = false;
				for (int counter = 0; counter < threadsList.size() && !isOneAlive; counter++)
				{
					if (threadsList.get(counter).isAlive())
					{
						isOneAlive = true;
					}
				}
	
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ie)
				{}
			}

			while (threadsList.size() > 0)
			{
				try
				{
					threadsList.get(0).join();
					threadsList.remove(0);
					cm.freeConnection(m_connectionPoolName, connectionList.get(0));
					connectionList.remove(0);
				}
				catch (InterruptedException ie)
				{}
			}
		}
	}

	/**
	 * Maps the element name to a query class: sql-query, free-query or predefined-request, and any
	 * other name raises a RetrieverException. Pool type and version come from the connection
	 * itself when it is a ConnectionTimestamp, otherwise from the manager, and stay null for a
	 * direct driver connection. On a pooled connection a free query is allowed only when the
	 * original pool is pw and authenticates, or when it is hsql, hsql-upgraded or main; on a
	 * direct connection it is always built.
	 */
	private BaseSqlQuery QueryFactory(String queryType, Element queryElement, Connection conn, String connectionPoolName, String types, OutputStream os)
		throws RetrieverException
	{
		BaseSqlQuery bse = null;
		String poolType = null;
		String poolVersion = null;

		if (conn instanceof ConnectionTimestamp && m_isNotFromPoolConnection == false)
		{
			poolType = ((ConnectionTimestamp) conn).getPoolType();
			poolVersion = ((ConnectionTimestamp) conn).getPoolVersion();
		}
		else if (m_isNotFromPoolConnection == false) 
		{
			poolType = cm.getPoolType(connectionPoolName);
			poolVersion = cm.getPoolVersion(connectionPoolName);
		}
		
		if (queryType.equals("sql-query"))
		{
			bse = new SQLToXMLQuery(queryElement, conn, connectionPoolName, os, types, poolType, poolVersion);
		}
		else if (queryType.equals("free-query") && m_isNotFromPoolConnection == false)
		{
			String originalPoolName = cm.getOriginalPoolName(connectionPoolName);
			if (originalPoolName.equals("pw"))
			{
				try
				{
					if (!cm.authenticatePool(connectionPoolName))
					{
						throw new RetrieverException(log.getMSGTranslation("2050128", null, new Object[] { connectionPoolName, cm.getOriginalPoolName(connectionPoolName) }));
					}
					bse = new FreeQuery(queryElement, conn, connectionPoolName, os, types, poolType, poolVersion);
				}
				catch (ConnectionPoolException e)
				{
					throw new RetrieverException(log.getMSGTranslation("2050128", null, new Object[] { connectionPoolName, cm.getOriginalPoolName(connectionPoolName)}), e);
				}
			}
			else
			{
				if (!originalPoolName.equals("hsql") && !originalPoolName.equals("hsql-upgraded")&&!originalPoolName.equals("main"))
				{
					throw new RetrieverException(log.getMSGTranslation("2050129",null, new Object[] { connectionPoolName}));
				}
				bse = new FreeQuery(queryElement, conn, connectionPoolName, os, types, poolType, poolVersion);
			}
		}
		else if (queryType.equals("free-query") && m_isNotFromPoolConnection == true)
		{
			bse = new FreeQuery(queryElement, conn, connectionPoolName, os, types, poolType, poolVersion);
		}
		else if (queryType.equals("predefined-request"))
		{
			bse = new PredefinedQuery(queryElement, conn, connectionPoolName, os, types, poolType, poolVersion);
		}
		else
		{
			throw new RetrieverException(log.getMSGTranslation("2050130",null, new Object[] { queryType }));
		}
		return bse;
	}

	/**
	 * Command-line entry: args[0] is the request file and args[1] the output file, and the
	 * constructor runs everything.
	 */
	public static void main(String[] args)
	{
		try
		{
			FileOutputStream fo = new FileOutputStream(args[1]);
			new QueriesHandler(new File(args[0]), fo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the stored request on a new QueriesHandler, so this instance's connection state is left
	 * untouched; a RetrieverException from runQueriesHandler is dropped.
	 */
	public void run()
	{
		QueriesHandler qh= new QueriesHandler();
		try
		{
			qh.runQueriesHandler(m_request,m_os);
		}
		catch (RetrieverException e)
		{			
		}
	}
}
