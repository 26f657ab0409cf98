/*
 * Streams an XML document of rowsets into database tables as a SAX handler, keeping one pooled
 * connection, the current loader handler and a skip flag as state shared by the callbacks. A
 * rowsets start tag opens the connection with autocommit off and loads table metadata for that
 * pool. Each rowset start reads its attributes, records job history and loaded-file entries, may
 * clean the table or only update a time range, then builds a loader chosen by table type and pool
 * type. Column tags feed names and load types, each row's text is decoded into values, and the
 * rowset end flushes and commits. Every failure passes through handleException, which rolls back,
 * records the error and then either skips to the next rowset or closes everything and rethrows.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RowsetsHandler extends DefaultHandler
{
  protected Logger log = LogService.loadLogger("com.sydalia.shared.loader",null,"IN","INBA",null,null,false,null,InstanceServersController.getInstance());
  protected String m_tableName = null;
  private String m_elementName = "";
  protected String m_poolName = null;
  protected Connection m_conn = null;
  protected ConnectionManager m_cm = null;
  protected SAXLoadHandler m_handler = null;
  /**
   * Only a default: handleRowsetAttributes replaces it for each rowset with single-commit,
   * no-commit or the LoadParameters interval.
   */
  protected int m_commitLength = 1000;
  /**
   * Reset for each rowset from LoadParameters and passed only to the statistics batch loaders.
   */
  protected int m_batchSize = 100;
  protected DdmlFilesReader m_dfr = null;
  protected boolean m_continueOnError = false;
  /**
   * While true, characters() ignores text and endElement() ignores every tag except the closing
   * rowset, which clears it. It is set when a rowset is already loaded or only sets a timestamp,
   * or by handleException under continue-on-error.
   */
  private boolean m_skipToNextRowset = false;
  protected LoadParameters m_lp = LoadParameters.getInstance();
  /**
   * Holds a failure from opening the rowsets element (pool or connection) so callers can read it
   * after the parse aborts.
   */
  private Exception m_rowsetsException =     null;
  protected boolean m_ignoreDups = false;
  protected boolean m_ignoreForeign = false;
  protected JobHistory m_jobHistory = null;
  /**
   * Gets one entry per rowset that reaches job-history creation, plus any entry updateLoaderError
   * creates when an error comes before that.
   */
  protected List<LoaderError> m_loadResult =  new ArrayList<LoaderError>();
  protected LoaderError m_loadError = null;
  protected boolean m_singleInserts = false;
  protected LoadController m_lc = null;
  /**
   * Stays -1 unless the five-argument constructor is used; it is the fallback instance when a
   * handler reports 0 or -1.
   */
  private int m_instanceCode=-1;
  private String m_productCode=null;
  private String m_technology=null;
  private String m_serverName=null;
  /**
   * Non-null means the rowset is tracked in LoadedFiles; it is cleared after the file is marked
   * loaded, so a later failure no longer updates that entry.
   */
  private String m_rowsetName=null;
  
  // current location in document (for logging messages)
  protected int m_rowsetNum = 0;
  /**
   * Reset to 0 at each rowset start and incremented at each row start tag unless the rowset is
   * being skipped.
   */
  protected int m_rowNum = 0;
  private String m_errorCode = null;
  private String m_errMessage = null;
  
  protected JobGroup m_jobGroup=null;
  /**
   * Absolute deadline in milliseconds, e.g. retry-time="5" gives now + 5*60*1000 = now + 300000.
   */
  protected long m_retryTime = 0;
 
  /**
   * Character data gathered since the last start tag; row, column and statement handling read it
   * at their end tags.
   */
  private String m_elementText = new String();
  
  /**
   * Set by cleanTableBeforeLoad so the end of the rowset commits even when the loader's commit
   * mode would not.
   */
  protected boolean m_performCommit = false;
  
  /**
   * Bound to the table name; clears the stored time range of a statistics table before its rows
   * are removed.
   */
  public static final String UPDATE_PWTR_TABLE_RANGE = "UPDATE PS_PWTR_TABLE_RANGE SET PWTR_START_TIMESTAMP = NULL, PWTR_END_TIMESTAMP = NULL WHERE PWTR_TABLE_NAME = ?";
  public static final String TRUNCATE_TABLE = "TRUNCATE TABLE ";
  public static final String DELETE_TABLE = "DELETE FROM ";
   
    
  public RowsetsHandler() 
  {
  	m_lc = LoadController.getInstance();
  }
  
  /**
   * Supplies the product, instance and server values used for LoadedFiles and messages, and the
   * job group that every rowset needs for its job history.
   */
  public RowsetsHandler(int instanceCode, String productCode,String tech,String serverName,JobGroup jobGroup) 
  {
  	this();
  	m_instanceCode=instanceCode;
  	m_productCode=productCode;
  	m_jobGroup=jobGroup;  
  	m_serverName=serverName;
  	m_technology=tech;
  }
  
  public List<LoaderError> getLoadResult() 
  {
  	return m_loadResult;
  }
  
  public String getPoolName() 
  {
  	return m_poolName;
  }
  
  public Exception getRowsetsException() 
  {
  	return m_rowsetsException;  
  }	
  	
  public String getCurrentTableName() 
  {
    return m_tableName;
  }
  
  public String getCurrentElement() 
  {
    return m_elementName;
  }
  
  public int getCurrentRowsetNo() 
  {
    return m_rowsetNum;
  }
  
  public int getCurrentRowNo() 
  {
    return m_rowNum;
  }
  
  @Override
  public void startElement(String namespaceURI
                          ,String name
                          ,String qName
                          ,Attributes atts) throws SAXException 
  {
    // Interning lets every element test in this class compare with == against string literals.
    m_elementName = name.intern();
    if(m_elementName== "row" && !m_skipToNextRowset)
    {
      m_rowNum++;
    }
    else if (m_elementName== "rowset")
    {
      log.fine("Recived start element rowset");
      m_skipToNextRowset = false;
      try{
        // A false result means the rowset is already loaded or only sets a timestamp, so no loader
        // is built and the rest of the rowset is ignored.
        m_skipToNextRowset = !handleRowsetAttributes(atts);
        if(!m_skipToNextRowset)
        {
          createLoadHandler();
        }
      }
      catch(Throwable se){handleException(se);}
    }
    else if (m_elementName== "rowsets")
    {
      log.fine("Recived start element rowsets");
      try{
        // The pool must be known and connected first, because the DDML reader is looked up per
        // pool name.
        handleRowsetsAttributes(atts);
        m_dfr = DdmlFilesReader.getInstance(m_poolName, true);    
      }
      catch(PssInternalException pie)
      {
      	// Kept for getRowsetsException; then the parse is aborted with the same message.
      	m_rowsetsException = pie;
        throw new SAXException(pie.getMessage(),pie);
      }
    }
    else if (m_elementName == "column")
    {
      log.fine("Recived start element column");
      if(!m_skipToNextRowset)
      {
        // A column tag reached before any loader exists means the rowset header was missing or
        // unusable.
        if(null == m_handler)
        {
          handleException(new PssInternalException(
           log.getMSGTranslation("-1",
     		     "Data sent for load is in the wrong format", new Object[]{ m_tableName })));
        }
        else
        {
            // column load type, "1" when the attribute is missing
            int loadTypeIndex = -1;
            // The index is assigned inside the condition, so it stays -1 when attributes are null,
            // empty or lack loadType, and the next test adds the default; each column therefore
            // gets exactly one load type.
            if (atts != null && atts.getLength() > 0 && ( loadTypeIndex = atts.getIndex("loadType") ) != -1 )
            {
                m_handler.addLoadType( atts.getValue(loadTypeIndex) );
            }
            if (loadTypeIndex == -1)
            {
                m_handler.addLoadType( "1");
            }
        }  
      }  
    }
    // start collecting the text of the new element
    m_elementText = new String();

  }
  
  protected void createLoadHandler() throws PssInternalException, SAXException
  {
    m_handler = SAXLoaderFactory(m_conn);
    if(null == m_handler && !m_skipToNextRowset)
    {
      handleException(new PssInternalException(log.getMSGTranslation("2050146", null, 
                                          new Object[]{m_tableName})));  
    }
    m_lc.addEntry(Integer.toString(this.hashCode()), m_tableName);  	
  }

  @Override
  public void endElement(String uri
                        ,String name
                        ,String qName) throws SAXException {
    name = name.intern();
    // Only the closing rowset tag matters while skipping: the partial loader is closed with its
    // errors ignored, and the flag is cleared so the next rowset is read normally.
    if(m_skipToNextRowset)
    {
      if(name == "rowset")
      {
        log.fine("Recived end element rowset");
        if(m_handler != null){
        	try{
        		m_handler.closeHandler();
        	}
        	catch(PssInternalException pssE){}
        	catch(SQLException sqlE){}
        }  
        m_handler = null;
        m_skipToNextRowset = false;
      }    
      return;
    } 
    
    // Worked trace for text "15hello,12ab,": at 0 the indicator is 1, one length digit gives 5,
    // the value is chars 2 to 7 = "hello", and the next start is 0+1+5+1+1 = 8; there the
    // indicator is 1 and the length is 2, giving "ab" and a next start of 13, which ends the loop.
    if (name == "row")
    {
      log.fine("Recived end element row");
      String currValue = null;
      int currChar, charNum, mul, i , charLength;
      int columnIndex = 0;
      try{
	      // each value is encoded as: one digit giving the number of length digits,
	      // the length digits, the value itself, then one separator character
	      for(currChar = 0;currChar  < m_elementText.length();)
	      {
          charLength = Character.digit(m_elementText.charAt(currChar),10);
          charNum = 0; 
          mul = 1;   
          for(i = charLength; i > 0; i--){
            // Length digits are read right to left with a growing multiplier, so digits "12" give
            // 2*1 + 1*10 = 12.
            charNum = charNum + (Character.digit(m_elementText.charAt(currChar + i),10))*mul;
            mul *= 10;
          }
          currValue = m_elementText.substring(currChar + charLength + 1
                                             ,charNum + currChar + charLength + 1);
          // restore escaped CDATA end markers
          if(currValue!=null){
            currValue = StringUtil.findAndReplace(currValue,"]|>","]]>");    
          }
          m_handler.addValueToList(currValue);
          // Skips the indicator digit, the length digits, the value and the separator.
          currChar = currChar + charLength + charNum + 1 + 1;
          currValue = null;
          columnIndex++;
	      }   
	      // Called only after every value of the row has been added to the loader.
	      m_handler.handleEndOfRow(); 
      }
      catch(Throwable se){handleException(se);}
    }
    else if (m_elementName == "column")
    {
      log.fine("Recived end element column");
      try{
        m_handler.addColumnToList(m_elementText);  
      }
      catch(Throwable t) {handleException(t);}    
    }
    else if(name == "columns")
    {
      log.fine("Recived end element columns");
      try{
        // The temporary table is created before the end-of-columns step, once all column names and
        // load types are known.
        m_handler.createTemporaryTable();
        m_handler.handleEndOfColumns();
      }
      catch(Throwable se){handleException(se);}
    }
    else if(name == "rowset")
    {
      log.fine("Recived end element rowset");
      try{
      	// Sends the rows still batched; the commit here happens only after a truncate or delete,
      	// otherwise commits follow the loader's commit length.
      	m_handler.forceExecute(); 
      	if (m_performCommit)
      	{
    		m_conn.commit();
    	}
      	m_lc.removeEntry(Integer.toString(this.hashCode()));
      }
      catch(Throwable se){handleException(se);}
      // handleException may have set the skip flag above, and then the rowset must not be marked
      // as loaded OK.
      if(!m_skipToNextRowset)
      {
      	try{ 
	      	m_loadError.setEndedOK(true);
	      	m_loadError.setRowsNum(m_rowNum);
	      	if(m_rowsetName!=null)
	      	{
	      		LoadedFiles lf = new LoadedFiles(m_instanceCode,m_productCode,m_technology,m_serverName);
	      		lf.updateFileLoadedSuccessfuly(m_rowsetName);
  				m_rowsetName=null;
	      	}
		  	m_jobHistory.finishJob();
      	}
      	catch(Exception e){/*nothing to do*/}
      }
    }
    else if(name == "rowsets")
    {
      log.fine("Recived end element rowsets");
      // End of the document: the connection taken by initConnection goes back to the pool.
      if(null!=m_conn){
        m_cm.freeConnection(m_poolName,m_conn);
      }
      m_conn = null;
    } 
    else if(m_elementName == "statement")
    {
      log.fine("Recived end element statement");
      try{
        // restore escaped CDATA end markers
        if(m_elementText!=null)
        {
          m_elementText = StringUtil.findAndReplace(m_elementText,"]|>","]]>");    
        }
        handleStatementValue(m_elementText);
      }
      catch(Throwable t){handleException(t);}
      
    }
    else if (name == "error" && m_errorCode!= null
             && !m_errorCode.equals("0"))
    {
      m_continueOnError = true;
      // Uses the statistics handler's instance unless it reports 0 or -1, then falls back to the
      // configured instance code.
      int inst=(getLastInstanceId() == 0 || getLastInstanceId() == -1 )?m_instanceCode:getLastInstanceId();
      handleException(new PssInternalException(
        log.getMSGTranslation("2050071", null, 
                          new Object[]{EnhancedString.upper(m_productCode),
                                       new Integer(inst),
                                       m_errorCode,
                                       m_errMessage,
                                       (m_tableName != null) ? "\nfor table "
                                                   + m_tableName 
                                                             : ""}))); 
      // Cleared because characters() appends to these fields, and the next error element must
      // start empty.
      m_errorCode = null;
      m_errMessage = null;
    }
    // Clears the current element so text after this end tag is not added to code or description.
    m_elementName = "";
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  @Override
  public void characters(char[] ch, int start, int length)
    throws SAXException { 
    if(m_skipToNextRowset)
    {
      return;
    }
    // A SAX parser may deliver one text node in several chunks, so code and description are joined
    // rather than replaced.
    if(m_elementName == "code")
    {
      if(m_errorCode == null){
        m_errorCode = new String(ch,start,length);
      }
      else{
        m_errorCode = m_errorCode + new String(ch,start,length);
      }
    }
    else if (m_elementName == "description")
    {
      if(m_errMessage == null){
        m_errMessage = new String(ch,start,length);
      }
      else{
        m_errMessage = m_errMessage + new String(ch,start,length);
      }
    }
    // Text of code and description elements is also added to the general element text.
    m_elementText = m_elementText + new String(ch,start,length);
  }

  private void handleRowsetsAttributes(Attributes atts)
          throws PssInternalException
  {
    // The connection-pool attribute is required; without it the parse stops through startElement.
    int location = atts.getIndex("connection-pool");
  
    if( location < 0)
    {
      throw new PssInternalException(
        log.getMSGTranslation("2050072", null, null));
    }
    m_poolName = atts.getValue(location);
    initConnection();
    
    location = atts.getIndex("continue-on-error");
    if(location > -1)
    {
      String value = atts.getValue(location);
      // Only the exact value "true" enables it; any other value leaves the current setting.
      if(value.equals("true"))
      {
        m_continueOnError=true;
      } 
    }

    location = atts.getIndex("retry-time");
    if(location > -1)
    {
      String value = atts.getValue(location);
      m_retryTime = I3Time.getTime() + (Integer.parseInt(value) * 60 * 1000); 
    }  
  }
  
  protected void initConnection() throws PssInternalException
  {
    try{
      log.finer("connection to pool " + m_poolName);
      m_cm = ConnectionManager.getInstance();
      m_conn = m_cm.getConnection(m_poolName);
      if(null == m_conn)
      {
        throw new PssInternalException(log.getMSGTranslation("2050073", null,
                                   new Object[]{m_poolName}));
      }  
      // With autocommit off the loaders and this class choose the commit points; the commit ends
      // any transaction left open on the pooled connection.
      m_conn.setAutoCommit(false);
      m_conn.setReadOnly(false);
      m_conn.commit();
    }
    catch(SQLException sqlE) 
    {
    	m_rowsetsException = sqlE;
      throw new PssInternalException(
        log.getMSGTranslation("2050074", null, null), sqlE);
    }
    catch(ConnectionPoolException cpE)
    {
    	m_rowsetsException = cpE;
      throw new PssInternalException(
        log.getMSGTranslation("2050073", null, 
                          new Object[]{m_poolName}), cpE);
    }
  }
  
  /** 
   * Closes the current load handler, rolls back and returns the connection to the pool.
   */
  public void closeHandler()
  {
    try
    {
      if(null != m_handler)
      {
        m_handler.closeHandler();
        m_handler = null;
      }  
    }
    catch(SQLException e){}
    catch(PssInternalException e){}
    
    try
    {
    	if(null != m_conn)
    	{
          m_conn.rollback();    
    	  m_cm.freeConnection(m_poolName, m_conn);
          m_conn=null;
    	}
    }
    catch(Exception e)
    {
    	log.info("2050037",
      		"Fail to rollback transaction, thus try to free the connection.",
      		new Object[]{"Fail to rollback transaction, thus try to free the connection."},e);

      if(null != m_conn)
      {
	    m_cm.freeConnection(m_poolName, m_conn);
	    m_conn=null;
      }	  
    }
    
     
  }

  
  private boolean handleRowsetAttributes(Attributes atts)
          throws SQLException, PssInternalException
  {
    // Numbers the rowset and resets the row counter before any early return, so skipped rowsets
    // are counted too.
    m_rowsetNum++;
    m_rowNum = 0;
    m_performCommit = false;
    String singleCommit;
    String noCommit;
    String trunc;
    String delete;
    String ignoreDupsStr; 
    String ignoreForeignStr;
    String setTimestamp;
    String instanceIdStr;
    String singleInsertsStr;

    // A named rowset that LoadedFiles reports as loaded is skipped; otherwise an entry is added
    // before loading starts.
    m_rowsetName=atts.getValue("name");
    if(m_rowsetName!=null)
    {
    	LoadedFiles lf = new LoadedFiles(m_instanceCode,m_productCode,m_technology,m_serverName);
    	boolean loaded = lf.isFileLoaded(m_rowsetName);
    	if(loaded){
    		log.fine("not loading rowset: " + m_rowsetName + "" +
    				" for product " + m_productCode + "/" + m_instanceCode + 
    				" because it's already loaded.");
    		return false;
    	}
    	else
    	{
    		lf.addEntry(m_rowsetName,null);

    	}
    }
    
    // The job history and its LoaderError are created and listed before the table name is checked,
    // so a failing rowset still shows in the results.
    m_jobHistory = m_jobGroup.getNewJobHistory(-1,"N/A","LOAD");
    if(m_rowsetName!=null){
    	m_jobHistory.setFileName(m_rowsetName);
    }
    m_loadError = new LoaderError(null,false,null,m_jobHistory);
    m_loadResult.add(m_loadError);  
    
    log.finer("handling attributes of rowset");
    // The object attribute takes priority over id; the name is upper-cased before metadata lookups
    // and SQL.
    m_tableName = atts.getValue("object");
    if(m_tableName == null)
    {
      m_tableName = atts.getValue("id");
      if(m_tableName == null)
      {
      	m_jobHistory.updateJobFailed("Could not find tag object or id");
        throw new PssInternalException(
          log.getMSGTranslation("2050075", null, null));
      }
    }
    m_tableName = EnhancedString.upper(m_tableName);
    // update job history with table name
    m_jobHistory.setTableName(m_tableName);
    m_jobHistory.updateChanges();
    m_loadError.setTableName(m_tableName);
    log.finer("loading table: " + m_tableName);
    
    singleCommit = atts.getValue("single-commit");
    noCommit = atts.getValue("no-commit");
    trunc = atts.getValue("truncate");
    delete = atts.getValue("delete");
    ignoreDupsStr = atts.getValue("ignore-duplicates");
    ignoreForeignStr = atts.getValue("ignore-foreign");
    setTimestamp = atts.getValue("set-timestamp");
    instanceIdStr = atts.getValue("instance-id");
    singleInsertsStr = atts.getValue("single-inserts");
    // defaults
    m_batchSize = m_lp.getBatchSize();
    // no-commit is tested after single-commit, so it wins when both are "true".
    if(singleCommit != null && singleCommit.equals("true"))
    {
      m_commitLength = SAXLoadHandler.SINGLE_COMMIT;
    }
    else
    {
      m_commitLength = m_lp.getInterval();  
    }
    
    if(noCommit != null && noCommit.equals("true"))
    {
      m_commitLength = SAXLoadHandler.NO_COMMIT;
    }
    // Both flags can be set, in which case the table is truncated and then deleted from.
    if (trunc != null && trunc.equals("true") )
    {
      cleanTableBeforeLoad(true);
    }
    if (delete != null && delete.equals("true") )
    {
      cleanTableBeforeLoad(false);
    }
    m_ignoreDups = (ignoreDupsStr != null && ignoreDupsStr.equals("true"))?true:false;
    m_ignoreForeign =  (ignoreForeignStr != null && ignoreForeignStr.equals("true"))?true:false;
    // handle rowsets that have the single-inserts attribute set
    m_singleInserts = (singleInsertsStr != null && singleInsertsStr.equals("true"))?true:false;
    // a rowset that only sets the table timestamp is not loaded
    if(setTimestamp!=null && instanceIdStr!=null){
      Timestamp date = Timestamp.valueOf(setTimestamp);
      int instanceId = Integer.parseInt(instanceIdStr);
      updateTableTimestamp(date,instanceId,m_tableName );
      return false;
    }
    return true;
  }

  protected void updateTableTimestamp(Timestamp date, int instanceId, String tableName) throws SQLException, PssInternalException{
    Table table;
    // The table must be a StatisticsTable for the cast that reads its summary level.
    table = m_dfr.getTable(tableName);
    // updateTimeRange commits before the job is marked finished, so a later bookkeeping error only
    // gets logged.
    updateTimeRange(date,instanceId, ((StatisticsTable)table).getSummaryLevel(),tableName);
    try{
    	m_jobHistory.setInstanceId(instanceId);
    	m_jobHistory.setRowsProcessed(0);
        m_jobHistory.finishJob();
        if(m_loadError==null){
            m_loadError = new LoaderError(null,false,null,m_jobHistory);
        }
        m_loadError.setEndedOK(true);
        if(m_rowsetName!=null){
            new LoadedFiles(m_instanceCode,m_productCode,m_technology,m_serverName).updateFileLoadedSuccessfuly(m_rowsetName);
            m_rowsetName=null;
        }
    }
    catch(Exception e){
    	log.log(Level.SEVERE, "2050091",null,null,e);
    }
  }
  
  /*
   * Note: truncate does a commit, delete does not.
   */
  protected void cleanTableBeforeLoad(boolean trunc) throws PssInternalException, SQLException 
  {
  	// Set first so the end of the rowset commits the delete even if the rowset has no rows.
  	m_performCommit = true;
  	  
    Table table = m_dfr.getTable(m_tableName);
    
    if(null == table)
    {
      throw new PssInternalException(log.getMSGTranslation("2050090", null,
                             new Object[]{m_tableName}));
    }
    PreparedStatement pstmt = null;
    try{
      // For statistics tables the stored time range is cleared first, so it does not describe rows
      // about to be removed.
      if(table instanceof StatisticsTable)
      {
        pstmt = m_conn.prepareStatement(UPDATE_PWTR_TABLE_RANGE);
        pstmt.setString(1,m_tableName);
        pstmt.execute();
        pstmt.close();
        pstmt = null;
      }  
      if(trunc)
      {  
        // The table name is joined into the SQL text because a table name cannot be a bind
        // parameter.
        pstmt = m_conn.prepareStatement(TRUNCATE_TABLE + m_tableName);
      }
      else
      {
        pstmt = m_conn.prepareStatement(DELETE_TABLE + m_tableName);
      }
      pstmt.execute();
      pstmt.close();
      pstmt = null;
      // After a delete the rows stay uncommitted until the end of the rowset, where
      // m_performCommit causes the commit.
      if(trunc) m_conn.commit();
    }
    catch(SQLException sqlE)
    {
      if(pstmt != null) pstmt.close();
      throw sqlE;  
    }
  } 
  
  protected void handleStatementValue(String value) throws SQLException
  {
    // Empty text is ignored, "commit" in any case commits the connection, and any other text runs
    // as one SQL statement.
    if(value == null || value.equals("")) return;
    Statement stmt = null;
    try{
    	if(value.equalsIgnoreCase("commit"))
    		m_conn.commit();
    	else{
      stmt = m_conn.createStatement();
      stmt.execute(value);
      stmt.close();
    	}
    }
    catch(SQLException sqlE)
    {
      if(stmt != null) stmt.close();
      throw sqlE;  
    }    
  }
  
  protected void updateTimeRange(String timeStamp,int instanceId, int summaryLevel)
        throws SQLException, PssInternalException
  {
  	Timestamp date = Timestamp.valueOf(timeStamp);
  	// The null table name makes the four-argument form use the current rowset's table.
  	updateTimeRange(date, instanceId, summaryLevel, null);
  }
  
  protected void updateTimeRange(Timestamp date,int instanceId, int summaryLevel, String tableName)
        throws SQLException, PssInternalException
  {
    TimeRangeTableManager trtm = null;
    try{
      if(tableName != null){
        trtm = new TimeRangeTableManager(m_conn, instanceId, tableName,summaryLevel);
      }
      else{
        trtm = new TimeRangeTableManager(m_conn, instanceId, m_tableName,summaryLevel);
      }  
      // Extends an existing range to cover the date, e.g. range Jan 10 to Jan 20 with date Jan 5
      // only moves the start to Jan 5, and date Jan 25 only moves the end. With no stored start or
      // end, both are set to the date.
      if((trtm.getStartDate() != null && !trtm.getStartDate().after(date)) 
    	|| (trtm.getEndDate() != null && !trtm.getEndDate().before(date)))
      {
	  	if(trtm.getStartDate() == null || 
			trtm.getStartDate().after(date))
	  	{
	      trtm.updateStartTimeRange(date);
	  	}  
	  	if(trtm.getEndDate() == null || 
			trtm.getEndDate().before(date))
    	{
	      trtm.updateEndTimeRange(date);
    	}  
      }
	  else
	  {
      	trtm.updateTimeRange(date,date);
      }	
      // Commits everything pending on the shared connection, not only the range update.
      m_conn.commit(); 
      // The time range manager's statements are cleared on success and on both failure paths.
      trtm.clearStatement();
    }
    catch(SQLException sqle)
    {
      if(trtm != null)
      {
        trtm.clearStatement();
      }
      throw sqle;
    }
    catch(PssInternalException psi) 
    {
      if(trtm != null)
      {
        trtm.clearStatement();
      }    
      throw psi;
    }
  }
  
  protected SAXLoadHandler SAXLoaderFactory(Connection conn) throws PssInternalException 
  {
    String dbmsType = null;
    // The pool type comes from the connection wrapper when present, otherwise from the manager by
    // pool name.
    if(conn instanceof ConnectionTimestamp)
    {
      dbmsType = ((ConnectionTimestamp)conn).getPoolType();
    }
    else
    {
    	dbmsType = m_cm.getPoolType(m_poolName);
    }  
    
    Table table = m_dfr.getTable(m_tableName);
    
    if(null == table)
    {
      throw new PssInternalException(log.getMSGTranslation("2050090", null,
                             new Object[]{m_tableName}));
    }  
    
    if(dbmsType == null)
    {
      throw new PssInternalException(log.getMSGTranslation("2050076", null, null) );
    }
    SAXLoadHandler slh = null;
    // Statistics tables always get a batch statistics loader for oracle or mssql; other tables use
    // the insert handler or the batch handler. Any other pool type throws 2050077.
    if(table instanceof StatisticsTable)
    {
    	if(dbmsType.equals("oracle"))
    	{
    		slh = new SAXOracleStatsBatchLoader(conn,m_commitLength, m_batchSize, table 
    							,m_ignoreDups, m_ignoreForeign,m_jobHistory,m_poolName);
    	}
    	else if (dbmsType.equals("mssql"))
    	{
    		slh = new SAXMssqlStatsBatchLoader(conn,m_commitLength, m_batchSize, table 
    				,m_ignoreDups, m_ignoreForeign,m_jobHistory,m_poolName);
    	}
    	else 
    	{
    		throw new PssInternalException(log.getMSGTranslation("2050077", null,
                                                    new Object[]{table.getTableType(),
                                                                 dbmsType}) );    		
    	}
    }
    // rowsets that have the single-inserts attribute set always use the insert handler
    else if (this.m_singleInserts){
    	slh = new SAXInsertLoadHandler(conn,m_commitLength, table 
				  ,m_ignoreDups, m_ignoreForeign,m_jobHistory,m_poolName);
    }
    else if(dbmsType.equals("oracle"))
    {
      slh = new SAXBatchLoadHandler(conn,m_commitLength, table 
    		  						,m_ignoreDups, m_ignoreForeign,m_jobHistory,m_poolName);
    }
    else if(dbmsType.equals("mssql"))
    {
        // On mssql the batch handler is given false for ignore-duplicates, whatever the rowset
        // attribute says.
        slh = new SAXBatchLoadHandler(conn,m_commitLength, table 
				  ,false, m_ignoreForeign,m_jobHistory,m_poolName);
    }
    else
    {
    	throw new PssInternalException(log.getMSGTranslation("2050077", null,
                                                  new Object[]{table.getTableType(),
                                                               dbmsType}) );
    }
    
    return slh;
  }
  
  /**
   * Cleans up and records the failure, then uses m_continueOnError to choose between skipping the
   * rest of the rowset and aborting the whole parse.
   */
  protected void handleException(Throwable se) throws SAXException
  {
    String exceptionMsg = se.toString();
    try{ 
    	// The statistics loader's prepared statement is closed before the rollback.
    	if(m_handler != null && m_handler instanceof SAXStatisticsBatchLoaderHandler)
    	{
    		((SAXStatisticsBatchLoaderHandler)m_handler).closePreparedStatement();
    	}

    	m_lc.removeEntry(Integer.toString(this.hashCode()));
		StringWriter sw = new StringWriter(); 
      	PrintWriter print = new PrintWriter(sw);
      	// The trace is turned into text because it is stored in job history and LoadedFiles.
      	if( se instanceof PssInternalException)
      	{
        	((PssInternalException)se).printMessageStackTrace(print);
      	}
      	else
      	{
      		se.printStackTrace(print);
      	}
	  
      	exceptionMsg = sw.toString();
      	if(m_conn != null)
      	{
        	// Discards the uncommitted rows of the current rowset; rows committed earlier by the
        	// loader remain.
        	m_conn.rollback();
      	}
		int instanceId=0;
		if(m_handler != null && m_handler instanceof SAXStatisticsBatchLoaderHandler)
		{
			instanceId = ((SAXStatisticsBatchLoaderHandler)m_handler).getInstanceId();
			if(null!=m_jobHistory) {
				m_jobHistory.setInstanceId(instanceId);
			}
			// Releases only the shared partition lock; releaseLocks releases exclusive locks as
			// well.
			m_handler.getPartitionLockManagerHolder().releaseShare();
		}
		updateLoadedFilesFailed(exceptionMsg);
		if(null!=m_jobHistory){
	      	m_jobHistory.updateJobFailed(exceptionMsg);
		}
		else
		{
			// With no job history yet, as when an error comes before any rowset starts, a new one
			// is created so the failure is still recorded.
			JobHistory errorJH=m_jobGroup.getNewJobHistory(m_instanceCode,(m_tableName==null)?"N/A":m_tableName,"LOAD");
			errorJH.updateJobFailed(exceptionMsg);
		}
      
    }
    catch(SQLException sqlE){
    	log.info("2050037",
      		sqlE.getMessage()
      		,new Object[]{sqlE.getMessage()},sqlE);
    }
    updateLoaderError(se);
    // When continuing, the rest of this rowset is skipped and an alarm is logged; otherwise
    // closeHandler rolls back and frees the connection before the error is rethrown as a
    // SAXException.
    if(m_continueOnError)
    {
      m_skipToNextRowset = true;
      // if last instanceid is empty or 0 then use the default instanceid
      int currInst=(getLastInstanceId() == 0 || getLastInstanceId() == -1 )?m_instanceCode:getLastInstanceId();
      // The == test works because element names are interned in startElement.
      String rowNum=(getCurrentElement() == "row")?" on row " + getCurrentRowNo() : "";
	  log.log(Level.SEVERE, "2050067" ,null
	  						,new Object[]{new Integer(m_jobGroup.getAlarmId())                                      
	  									,getCurrentTableName()
         							    ,getCurrentElement()
         							    ,new Integer(getCurrentRowsetNo()) 
         							    ,rowNum
         							    ,new Integer(currInst)
         							    ,"Continuing to next rowset"}
         							,new Object[]{se},null,null,null, currInst, null, false );
	  
    }  
    else
    {
      closeHandler();
      if( se instanceof SAXException)
      {
        throw (SAXException)se;
      }
      else if ( se instanceof Exception)
      {
        throw new SAXException(log.getMSGTranslation("2050078", null,
                                   new Object[]{exceptionMsg}), (Exception)se);
      }
      else
      {
      	throw new SAXException(log.getMSGTranslation("2050078", null,
                                   new Object[]{exceptionMsg}), new Exception(se));
      }
    }
  }

  /**
   * If no rowset created an entry yet, a new one carrying the exception is appended so the failure
   * is still reported.
   */
  protected void updateLoaderError(Throwable se){
	  if(null==m_loadError){
		  m_loadError= new LoaderError(m_tableName,false,se,null);
		  m_loadResult.add(m_loadError);
	  }
	  m_loadError.setEndedOK(false);
	  m_loadError.setException(se);
  }
  /**
   * Only named rowsets are tracked; errors while recording the failure are ignored.
   */
  protected void updateLoadedFilesFailed(String exceptionMsg){
	  if(m_rowsetName!=null){
		  try{
			  LoadedFiles lf = new LoadedFiles(m_instanceCode,m_productCode,m_technology,m_serverName);
			  lf.updateFileFailed(m_rowsetName, exceptionMsg);
		  }
		  catch(Exception e){/*nothing to do*/}
	  }
  }
  
  /**
   * Returns 0 when no statistics handler is active; callers treat 0 and -1 as "use
   * m_instanceCode".
   */
  public int getLastInstanceId(){
  	if(m_handler != null && m_handler instanceof SAXStatisticsBatchLoaderHandler){
		return ((SAXStatisticsBatchLoaderHandler)m_handler).getInstanceId();
	}
	else 
 	{
  		return 0;
  	}
  }
  public String getLastRowsetName(){
	  return m_rowsetName;	  
  }
       
  /**
   * Errors are swallowed so marking the load failed cannot itself raise an exception.
   */
  void updateLoadFailed(String errMsg) {
	  try{
    	m_lc.removeEntry(Integer.toString(this.hashCode()));
    	if ( m_jobHistory != null){
       	  m_jobHistory.updateJobFailed(errMsg);
    	}
	  }
	  catch (Exception ex){/*nothing to do*/}
  }
  /**
   * Fatal parse errors take the same route as load errors, so continue-on-error also applies to
   * them.
   */
  @Override
  public void fatalError(SAXParseException e)
    throws SAXException
  {
    	log.log(Level.WARNING,"In the fatalError " + e.getMessage());
        handleException(e);  
  }
  
  /**
   * Releases both the shared and the exclusive partition locks of a statistics loader; other
   * handlers hold none here.
   */
  public void releaseLocks(){
		if(m_handler != null && m_handler instanceof SAXStatisticsBatchLoaderHandler)
		{
			m_handler.getPartitionLockManagerHolder().releaseShareAndExclusive();
		}
	}
}
