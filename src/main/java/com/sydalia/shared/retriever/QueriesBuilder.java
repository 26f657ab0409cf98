package com.sydalia.shared.retriever;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalNameException;

/**
 * The QueriesBuilder class is used to construct and run queries from the
 * external clients.
 */
public class QueriesBuilder
{

    // message code for retriever inside PW
    public static final String RETRIEVER_MESSAGE_CODE = "pw-data-retrieve";

    public static final String STREAM_OUTPUT = "stream-output";

    public static final String TYPES = "types";

    private Element root = null;
    protected Document doc = null;
    /**
     * Applies only to sendRequest and the instance sendRequestToPW methods. The other send methods
     * either always parse or always return a stream.
     */
    private boolean useStream = false;
    private String m_queriesNames = "";
    private Connection m_con = null;
    /**
     * The result set, statement and connection are held between executeQueryInFocalNoParse and
     * freeQueryResultSet.
     */
    private ResultSet m_rs = null;
    private Statement m_stmt = null;
    private String m_poolName = null;

    protected static final Logger log = LogService.loadLogger(
            "com.sydalia.shared.retriever", null, "IN", "INBA", null, null,
            false, null, null);

    protected static final Logger loggerPerformance = LogService.loadLogger(
            "com.sydalia.shared.retriever.performance", null, "IN", "INBA",
            null, null, false, null, null);

    /**
     * Creates a QueriesBuilder instance.
     *
     * @param poolName
     *        the focal connection pool name.
     * @param singleConnection
     *        the single connection status. If true then a single connection
     *        is held for all queries requests, otherwise a single connection for each query.
     */
    public QueriesBuilder(final String poolName, final boolean singleConnection)
    {
        // Kept apart from root because the performance log lines start with the pool name.
        this.m_poolName = poolName;
        initRoot(poolName, singleConnection, false, false);
    }

    /**
     * Creates a QueriesBuilder instance with output stream.
     *
     * @param poolName
     *        the focal connection pool name.
     * @param singleConnection
     *        the single connection status. If true then a single connection
     *        is held for all queries requests, otherwise a single connection for each query.
     * @param outputStream
     *         a boolean representing if the output is a stream.
     * @param types
     *         a boolean representing if the output is with types.
     */
    public QueriesBuilder(final String poolName, final boolean singleConnection, final boolean outputStream, final boolean types)
    {
        this.m_poolName = poolName;
        initRoot(poolName, singleConnection, outputStream, types);
    }

    /**
     * Adds a pre defined request to the queries request.
     * 
     * @param id
     * @param queryName
     * @param fileName
     * @param metaData
     * @param parameters
     * @param variables
     */
    public void addPreDefinedRequest(String id, String queryName, String fileName, MetaDataBuilder metaData, Hashtable parameters, List<BindVariable> variables) {
        addPreDefinedRequest(id, queryName, null, null, fileName, metaData, parameters, variables);
    }   

    /**
     * Adds a pre defined request to the queries request.
     * 
     * @param id
     * @param queryName
     * @param sectionName
     * @param versionName
     * @param fileName
     * @param metaData
     * @param parameters
     * @param variables
     */
    public void addPreDefinedRequest(String id, String queryName, String sectionName, String versionName, String fileName, MetaDataBuilder metaData, Hashtable parameters, List<BindVariable> variables) {
        // The tab-separated query names are collected only for the performance log lines. For
        // example, "q.xml" then "getUsers" appends "\tq.xml\tgetUsers".
        this.m_queriesNames += "\t" + fileName + "\t" + queryName;
        Element preDefined = new Element("predefined-request").setAttribute("id", id);
        preDefined.setAttribute("name",queryName);
        preDefined.setAttribute("file-name",fileName);
        if (sectionName!=null) {
            preDefined.setAttribute("section", sectionName); 
            // The version is recorded only together with a section. A version without a section is
            // dropped.
            if (versionName!=null)
                preDefined.setAttribute ("version", versionName);
        }
        addMetaData(preDefined,metaData);
        addPredefinedParameters(preDefined, parameters);
        // Child order in the request is meta data, then parameters, then bind variables.
        addBindVariables(preDefined, variables);
        root.addContent(preDefined);
    }

    /**
     *  Adds an pre-defined request element to the queries request.
     *
     * @param request
     *            - the request element to add.
     */
    public void addPreDefinedRequest(final Element request)
    {
        root.addContent(request);
    }

    /**
     * Removes a request from the queries request.
     * 
     * @param requestId
     *            - the id of the request to remove.
     */
    public void removeRequest(final String requestId)
    {
        if (root != null)
        {
            Iterator<Element> i = root.getContent().iterator();
            while (i.hasNext())
            {
                Element currRequest = i.next();
                String currId = currRequest.getAttributeValue("id");
                if (currId != null && currId.equals(requestId))
                {
                    // found the request - remove it
                    root.removeContent(currRequest);
                    break;
                }
            }
        }
    }

    /**
     * Adds a pre-defined request attributes (bind variables) by adding the map
     * attributes to the pre-defined request element which is added to this
     * queries request.
     * 
     * @param request
     *            - the pre-defined request element.
     * @param parameters
     *            - the pre-defined request attributes.
     */
    protected void addPredefinedParameters(Element request, Hashtable<String, String> parameters)
    {
        // A null or empty map adds no parameter elements.
        if (parameters == null)
            return;

        if (!parameters.isEmpty())
        {
            // Keys and values are paired by position. This relies on both enumerations walking the
            // same table in the same order, which holds while the table is not changed during the
            // loop.
            Enumeration<String> keys = parameters.keys();
            Enumeration<String> values = parameters.elements();
            String key = null;
            String value = null;
            Element param = null;
            while (keys.hasMoreElements())
            {
                key = keys.nextElement();
                value = values.nextElement();
                param = new Element("parameter");
                try{
                    param.setAttribute("name", key);
                } catch (IllegalNameException e) {
                    e.printStackTrace();
                    param.setAttribute("name", key);
                }
                
                param.setAttribute("value", value);
                request.addContent(param);
            }
        }
    }

    /**
     * Add a list of bind variables to a pre defined query request.
     * 
     * @param request
     *            - the request to add variables.
     * @param variables
     *            - the BindVariables definitions (id, value and type of each variable).
     */
    public void addBindVariables(Element request, List<BindVariable> variables)
    {
        // A null or empty list adds no bind-variable elements.
        if ( null == variables) return;
        if (!variables.isEmpty())
        {
            Element variable = null;
            BindVariable bindVar = null;
            for (int counter = 0; counter < variables.size(); counter++)
            {
                bindVar = variables.get(counter);
                variable = new Element("bind-variable");
                // The id is written as a decimal string, for example 3 becomes "3".
                variable.setAttribute("id", Integer.toString(bindVar.getVarID()));
                variable.setAttribute("value", bindVar.getVarValue());
                variable.setAttribute("type", bindVar.getVarType());
                request.addContent(variable);
            }
        }
    }

    /**
     * Adds a sql to xml query element to the queries request.
     * 
     * @param sqlToXmlQuery
     *            - the query element to add.
     * @throws RetrieverException
     *             - if the element is not a "sql-query" element.
     */
    public void addSQLToXMLElement(Element sqlToXmlQuery) throws RetrieverException
    {
        // A wrong element is rejected before anything is added, so root is left unchanged.
        if (!sqlToXmlQuery.getName().equals("sql-query"))
            throw new RetrieverException (RetrieverXMLException.toMessage(log.getMSGTranslation(
                    "2050117", null, null), sqlToXmlQuery));
        // The element is added as is. JDOM does not accept an element that already has a parent.
        root.addContent(sqlToXmlQuery);
    }
    
    /**
     * Adds a free query request to the queries request.
     * 
     * @param id
     *            - the request id, that identify this request inside this
     *            queries (must be unique for this queries).
     * @param value
     *            - the sql query to run.
     * @param metaData
     *            - the meta data to be added to this query result set.
     */
    public void addFreeQuery(final String id, final String value, final MetaDataBuilder metaData)
    {
        addFreeQuery(id, value, metaData, null);
    }

    /**
     * Adds a free query request to the queries request.
     * 
     * @param id
     *            - the request id, that identify this request inside this
     *            queries (must be unique for this queries).
     * @param value
     *            - the sql query to run.
     * @param metaData
     *            - the meta data to be added to this query result set.
     * @param variables
     *            - the bind variables (id, value and type of each variable).
     */
    public void addFreeQuery(final String id, final String value, final MetaDataBuilder metaData, List<BindVariable> variables)
    {
        this.m_queriesNames += "\tfree-query\t" + value;
        Element freeQuery = new Element("free-query").setAttribute("id", id);
        addMetaData(freeQuery, metaData);
        // Child order in the request is meta data, then query text, then bind variables.
        freeQuery.addContent(new Element("query-text").setAttribute("value", value));
        addBindVariables(freeQuery, variables);
        root.addContent(freeQuery);
    }

    /**
     * Returns the queries request in jdom document form.
     * 
     * @return the jdom document.
     */
    public Document toDocument()
    {
        if (root == null)
            return null;

        if (doc == null)
        {
            // JDOM lets an element have only one parent, so the document wrapping root is built
            // once and cached. A second new Document(root) would be rejected. Requests added after
            // this call still show up, because the cached document holds the same root.
            doc = new Document(root);
        }

        return doc;
    }

    /**
     * Init the queries document root element with the provided properties.
     * 
     * @param poolName
     *            - the focal connection pool name.
     * @param singleConnection
     *            - the single connection status. If true then a single
     *            connection is held for all queries requests, otherwise a
     *            single connection for each query.
     * @param outputStream
     *            - whether the result is returned as a stream.
     * @param types
     *            - whether the result is returned with types.
     */
    private void initRoot(final String poolName, final boolean singleConnection, final boolean outputStream, final boolean types)
    {
        // The root is built only once, so the stream-output flag is also set only on that first
        // call.
        if (root == null)
        {
            // The pool name is sent as an attribute of the request. It is also kept in m_poolName
            // for the performance log.
            root = new Element("queries").setAttribute("connection-pool", poolName);
            if (singleConnection)
            {
                root.setAttribute("single-connection", "true");
            }
            else
            {
                root.setAttribute("single-connection", "false");
            }
            if (types)
            {
                root.setAttribute("types", "true");
            }
            else
            {
                root.setAttribute("types", "false");
            }
            this.useStream = outputStream;
        }
    }

    /**
     * Adds the meta data element, if any, to the given element.
     * 
     * @param addTo
     *            - the element to add the meta data to.
     * @param metaData
     *            - the meta data.
     */
    protected void addMetaData(Element addTo, MetaDataBuilder metaData)
    {
        if (metaData != null)
        {
            // A builder that yields no element adds nothing.
            Element data = metaData.toElement();
            if (null!=data)
                addTo.addContent(metaData.toElement());
        }
    }

    /**
     * Runs the queries request in Focal, blocking design once run completed the
     * results is returned.
     * 
     * @return The data retrieved from Focal in jdom document form.
     * @throws RetrieverException
     *             - any retriever internal exception.
     */
    public Document sendRequestToFocal() throws RetrieverException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            ClientData data = new ClientData(toDocument());
            ClientRequestor requestor = new ClientRequestor(RETRIEVER_MESSAGE_CODE);
            data = requestor.sendAndReceive(data);
            InputStream is = data.getReturnedInputStream();
            XmlBuilder builder = new XmlBuilder(is);
            long endTime = System.currentTimeMillis();
            // Performance line format: pool, query names, start, end, elapsed in ms. For example,
            // start 1000 and end 1250 give 250. The end time is taken before getDocument is
            // called.
            loggerPerformance.finer(m_poolName + "\t" + m_queriesNames + "\t" + startTime + "\t" + endTime + "\t" + ( endTime - startTime ) );
            return builder.getDocument();
        }
        catch (Exception e)
        {
            // Every failure in building, sending or reading, checked or runtime, is reported under
            // message 2050119.
            throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
        }
    }

    /**
     * Runs the queries request using the given requestor, blocking design once
     * run completed the results is returned. In stream mode the received data is
     * returned as is, otherwise it is parsed into a document.
     *
     * @param requestor
     *            - the client requester information (how to send the request to
     *            Focal).
     * @return The data retrieved from Focal.
     * @throws RetrieverException
     *             - any retriever internal exception.
     */
    public ClientData sendRequest(final ClientRequestor requestor) throws RetrieverException
    {
        try
        {
            ClientData data = new ClientData(toDocument());
            data = requestor.sendAndReceive(data);
            if (useStream)
                return data;
            else{
                InputStream is = data.getReturnedInputStream();
                XmlBuilder builder = new XmlBuilder(is);
                return new ClientData(builder.getDocument());
            }
        }
        catch (Exception e)
        {
            throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
        }
    }

    /**
     * Runs the queries request in PW, blocking design once run completed the
     * results is returned.
     * 
     * @return The data retrieved from PW.
     * @throws RetrieverException
     *             - any retriever internal exception.
     */
    public ClientData sendRequestToPW() throws RetrieverException
    {
        return sendRequestToPW(-1);
    }

    /**
     * Runs the queries request in PW, blocking design once run completed the
     * results is returned.
     * 
     * @param timeout
     *            the timeout to use (in ms), -1 for system defined.
     * @return The data retrieved from PW.
     * @throws RetrieverException
     *             - any internal retriever exception.
     */
    public ClientData sendRequestToPW(final int timeout) throws RetrieverException
    {
        try
        {
            ClientData data = new ClientData(toDocument());
            ClientRequestor requestor = new ClientRequestor(RETRIEVER_MESSAGE_CODE, "/product_n_code/PW/FP");
            // Only a positive timeout is applied. Zero or -1 keeps the requestor's own default.
            if (timeout > 0)
            {
                requestor.setTimeout(timeout);
            }
            data = requestor.sendAndReceive(data);
            // With stream output the reply is returned unparsed. Otherwise it is parsed and
            // rewrapped as a document-backed ClientData.
            if (useStream)
                return data;
            else{
                InputStream is = data.getReturnedInputStream();
                XmlBuilder builder = new XmlBuilder(is);
                return new ClientData(builder.getDocument());
            }
        }
        catch (Exception e)
        {
            throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
        }
    }

    /**
     * Runs the queries request in Focal, blocking design once run completed the
     * results is returned. use this method from inside Focal.
     * 
     * @return The data retrieved from Focal in jdom document form.
     * @throws RetrieverException
     *             - any retriever internal exception.
     */
    public Document runRequestInFocal() throws RetrieverException
    {
        long startTime = System.currentTimeMillis();
        QueriesHandler qh = new QueriesHandler();
        try
        {
            // With no output stream given, the handler's result is expected to be a
            // DynamicBufferOutputStream whose buffer is read back below.
            DynamicBufferOutputStream dos = (DynamicBufferOutputStream) qh.runQueriesHandler(toDocument(),null);
            InputStream is = dos.getResultInputStream();
            XmlBuilder builder = new XmlBuilder(is);
            Document result = builder.getDocument();
            long endTime = System.currentTimeMillis();
            loggerPerformance.finer(m_poolName + "\t" + m_queriesNames + "\t" + startTime + "\t" + endTime + "\t" + ( endTime - startTime ) );
            return result;
        }
        catch (PssInternalException jdom)
        {
            throw new RetrieverException(log.getMSGTranslation("2050120",null,null), jdom);
        }
    }

    /**
     * Runs the queries request in Focal. The data result set is not parsed but
     * returned as is to the method caller. use this method from inside Focal.
     * <p>
     * The result set, its statement and the connection stay held until
     * freeQueryResultSet() is called. <b>Once the result set data resources freed
     * it cannot be used</b>.
     * 
     * @return The data retrieved from Focal in ResultSet format.
     * @throws RetrieverException
     *             - any retriever internal exception.
     */
    public ResultSet executeQueryInFocalNoParse() throws RetrieverException
    {
        long startTime = System.currentTimeMillis();
        QueriesHandler qh = new QueriesHandler();
        BaseSqlQuery query = qh.handleQueryResultSet(toDocument().getRootElement());
        // The connection, result set and statement stay open after this returns, and only these
        // fields keep hold of them. Call freeQueryResultSet before running another query on this
        // instance, because a second run overwrites the fields.
        m_con = query.getQueryConnection();
        m_rs = query.getQueryResultSet();
        m_stmt = query.getStatement();
        long endTime = System.currentTimeMillis();
        loggerPerformance.finer(m_poolName + "\t" + m_queriesNames + "\t" + startTime + "\t" + endTime + "\t" + ( endTime - startTime ) );
        return m_rs;
    }

    /**
     * Release all result set resources and the connection held by the
     * executeQueryInFocalNoParse() method. In single connection mode the
     * connection is committed before it is freed.
     */
    public void freeQueryResultSet() throws RetrieverException
    {
        try{
            if (m_rs != null)
            {
               m_rs.close();
            }
            if (m_stmt != null)
            {
               m_stmt.close();
            }
        }catch (Exception e) {
        }finally{
            m_rs = null;
        }

        if(m_con != null)
        {
            try
            {
                String value;
                // The commit is decided by the single-connection attribute on root, as set by the
                // constructor. In per-query connection mode nothing is committed here.
                if ((value = this.toDocument().getRootElement().getAttributeValue("single-connection"))!= null  && value.equals("true"))
                {
                    m_con.commit(); 
                }
            }
            catch (SQLException sqle) 
            {
                // A failed commit is still reported, but the finally below returns the connection
                // to the pool and clears m_con first.
                throw new RetrieverException(log.getMSGTranslation("2050127",null,null), sqle);
            }
            finally
            {
                try
                {
                    // Failures while freeing are ignored, and m_con is cleared regardless. A
                    // second call to this method then does nothing with the connection.
                    ConnectionManager.getInstance().freeConnection(m_con);
                } catch (Exception e)
                {
                }finally{
                    m_con = null;
                }
            }
        }
    }

    /**
     * Runs the queries request in Focal, in an event driven design. The results
     * returned to the output stream.
     * 
     * @param os
     *            the output stream.
     */
    public void runRequestInFocalAndReturnStream(final OutputStream os)
    {
        QueriesHandler qh = new QueriesHandler(os,toDocument());
        // Returns at once while the handler writes into os on its own thread. Errors raised on
        // that thread are not reported to this caller.
        new Thread(qh).start();
    }

    /**
     * Runs the queries request in Focal, in an event driven design. The results
     * returned to the invoker.
     * 
     * @param rowsetsHandler
     *            the user's rowsets stream handler.
     * @throws RetrieverException 
     */
    public void runRequestInFocalAndReturnStream(RetrieverRowsetsStreamHandler rowsetsHandler) throws RetrieverException
    {
        try {
            // The worker thread writes into the handler's own output stream while startParse below
            // reads from it on the calling thread, so the two must run at the same time.
            QueriesHandler qh = new QueriesHandler(rowsetsHandler.getOutputStream(), toDocument());
            new Thread(qh).start();
            try {
                rowsetsHandler.startParse();
            } catch (Exception e){
                // Prefer the error the handler recorded itself, since the parse failure seen here
                // may only be a symptom of it. Either exception is then wrapped again by the outer
                // catch with message 2050120, so the handler error ends up as the cause of the
                // cause.
                Throwable handlerError = rowsetsHandler.getHandlerException();
                if (handlerError != null)
                {
                    throw new RetrieverException("error in rowset handler", handlerError);
                }
                else throw e;
            }
        } catch (Exception e) {
            throw new RetrieverException(log.getMSGTranslation("2050120",null,null), e);
        }
    }

    /**
     * Runs the queries request in PW, blocking design once run completed the
     * results is returned.
     * 
     * @param xml
     *            the xml qb string.
     * @param timeout
     *            the timeout to use (in ms).
     * @return The data retrieved from PW.
     * @throws RetrieverException
     */
    public static ClientData sendRequestToPW(final String xml, final int timeout) throws RetrieverException
    {
        Document newDoc = null;
        
        // create a new input stream with the xml request string
        try 
        {
            // The request string is always encoded as UTF-8. The UnsupportedEncodingException that
            // getBytes declares is an IOException, so the catch below covers it.
            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            // create a document from the request input stream
            XmlBuilder builder = new XmlBuilder(is);
            newDoc = builder.getDocument();
        } catch (PssInternalException jdomE1) {
            // Parse failures of the given string use message 2050121, so they can be told apart
            // from send/receive failures under 2050119 below.
            throw new RetrieverException (log.getMSGTranslation("2050121",null,null), jdomE1);
        } catch (IOException e) {
            throw new RetrieverException (log.getMSGTranslation("2050121",null,null), e);
        }
    
        ClientData data = new ClientData(newDoc);
        try
        {
            ClientRequestor requestor = new ClientRequestor(RETRIEVER_MESSAGE_CODE, "/product_n_code/PW/FP");
            // The timeout is applied as given, with no check for -1 or zero, unlike the instance
            // method.
            requestor.setTimeout(timeout);
            data = requestor.sendAndReceive(data);
            
            // This static form has no stream-output setting, so the reply is always parsed.
            InputStream is = data.getReturnedInputStream();
            XmlBuilder builder = new XmlBuilder(is);
            return new ClientData(builder.getDocument());
        }
        catch (Exception e)
        {
            throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
        }
    }

    /**
     * Runs the qb request in Focal, blocking design once run completed the
     * results is returned as inputstream.
     *
     * @return input stream to the qb result.
     * @throws RetrieverException
     *             - any retriever internal exception.
     */
    public InputStream sendRequestToFocalStream() throws RetrieverException {
        try {
            ClientData data = new ClientData(toDocument());
            ClientRequestor requestor = new ClientRequestor(RETRIEVER_MESSAGE_CODE);
            data = requestor.sendAndReceive(data);

            // The caller owns the returned stream and is responsible for reading and closing it.
            return data.getReturnedInputStream();

        } catch (Exception e) {
            throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
        }
    }
    
    /**
     * Runs the qb request in Focal, blocking design once run completed the
     * results is returned as inputstream.
     *
     * @param requestor
     *            - the client requester information (how to send the request to
     *            Focal).
     * @return input stream to the qb result.
     * @throws RetrieverException
     *             - any retriever internal exception.
     */
    public InputStream sendRequestToFocalStream(final ClientRequestor requestor) throws RetrieverException {
        try {
            ClientData data = new ClientData(toDocument());
            data = requestor.sendAndReceive(data);

            return data.getReturnedInputStream();

        } catch (Exception e) {
            throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
        }
    }
    
    /**
     * Runs the qb request in Focal, blocking design once run completed the
     * results is parsed and rowsets are returned using the streamInterface.
     * 
     * @param streamInterface
     *            a list of methods that implement the input stream parsing and display.
     * @throws com.sydalia.shared.retriever.RetrieverException
     *             - any retriever internal exception.
     */
    public void sendRequestToFocalStream(final RetrieverRowsetsStreamInterface streamInterface) throws RetrieverException {
        try {
            // Failures of this call already arrive wrapped with message 2050119 and are wrapped
            // once more by the catch below.
            InputStream result = sendRequestToFocalStream();
            new RetrieverRowsetsStreamHandler(streamInterface, result).startParse();
        } catch (Exception e) {
            throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
        }
    }
    
    /**
     * Runs the qb request in Focal, blocking design once run completed the
     * results is parsed and rowsets are returned using the streamInterface.
     * 
     * @param streamInterface
     *            a list of methods that implement the input stream parsing and display.
     * @param requestor
     *            - the client requester information (how to send the request to
     *            Focal).
     * @throws com.sydalia.shared.retriever.RetrieverException
     *             - any retriever internal exception.
     */
    public void sendRequestToFocalStream(final RetrieverRowsetsStreamInterface streamInterface, final ClientRequestor requestor) throws RetrieverException {
        try {
            InputStream result = sendRequestToFocalStream(requestor);
            new RetrieverRowsetsStreamHandler(streamInterface, result).startParse();
        } catch (Exception e) {
            throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
        }
    }

    /**
     *  Runs the queries request on the given server, blocking design once run
     *  completed the results is returned. the client get the result
     *  as Document (non streaming).
     * 
     * @param serverAddress - the server address: 'ip' or 'domain'
     * @param serverPort - the server port
     * @return The data retrieved in jdom document form.
     * @throws RetrieverException - any retriever internal exception.
     */
    public Document sendRequestToServer (final String serverAddress, final int serverPort) throws RetrieverException {
    	try {
    		ClientData data = new ClientData(toDocument());
    		ClientRequestor requestor = new ClientRequestor(RETRIEVER_MESSAGE_CODE, serverAddress, serverPort);
    		data = requestor.sendAndReceive(data);
    		
    		InputStream is = data.getReturnedInputStream();
    		XmlBuilder builder = new XmlBuilder(is);
    		// Always parsed into a document, whatever the stream-output setting.
    		return builder.getDocument();
    	} catch (Exception e) {
    		throw new RetrieverException(log.getMSGTranslation("2050119",null,null), e);
    	}
    }
}
