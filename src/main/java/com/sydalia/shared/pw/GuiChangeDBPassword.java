/*
 * Changes the database password of the "pw" connection pool on a GUI request and replies with an
 * XML document. serverClassFunction reads the user and the request, then doWork checks the
 * permission and the Windows-authentication case. After init loads the request values and pool
 * settings, doWork takes one of three paths: test a connection only; change the password in the
 * database, then the registry, then test; or test the new password and then write it to the
 * registry. Around these steps the focal points are told to disable, refresh or enable
 * connections, and running agents are restarted. Each step reads instance fields set by earlier
 * ones, so the call order matters.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.IOException;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class GuiChangeDBPassword implements ServerClassInterface
{
  /**
   * Root of the incoming XML, kept so the user id and request can be read from it.
   */
  protected Element m_rootElement = null;
  protected String m_firstRequestId = null;
  protected String m_firstRequestDesc = null;
  
  protected static final String REQUEST = "request";
  protected static final String DESC = "desc";
  protected static final String ID = "id";

  protected static final String ROOT = "root";
  protected static final String NAME = "name";
  protected static final String GUI = "gui";

  protected static final String USER = "login-user-id";

  /**
   * Built in serverClassFunction before doWork runs; handleException uses it to wrap every error
   * reply in a response element.
   */
  protected GuiRequestParameters m_request = null;

  /**
   * Set by init and used by testConnection to tell a locked-user SQL error code from other
   * connection failures.
   */
  protected ErrorCodesHolder ec = null;
  private UserPermissionsManager m_userManager = null;
  private String m_userId = null; 
  
  /**
   * The old password is only read and decrypted when update-password-in-db is "true".
   */
  private String m_reqOldPwdEncrypted = null;   // request parameters holders.
  private String m_reqNewPwdEncrypted = null;
  private String m_reqUpdateDB = null;
  private String m_reqTestConnection = null;
  private String m_reqCheckAuthentication = null;
  private String m_reqOldPwdDecrypted = null;
  private String m_reqNewPwdDecrypted = null;
    
  /**
   * Filled by init from the ConnectionManager settings of pool "pw".
   */
  private String m_regCurrentPassword = null;  // registry value holders
  private String m_regCurrentPasswordDecrypted = null;  
  private String m_regDbmsType = null;
  private String m_regUserName = null;

  /**
   * Text placed in the reply by returnOkResponse together with m_errorCode; doWork resets both at
   * its start.
   */
  private String m_errorDesc = "Warehouse password was changed successfully";

  /**
   * Opened by changePasswordInDB or testConnection and left open; doWork closes it after success
   * and again in its finally block.
   */
  private Connection m_con = null;
  private Statement m_changePwdStmt = null;
  private String m_url = null;
  private String m_poolName = null;
  /**
   * Becomes true only after a disable_connections notice is sent; doWork's finally block then
   * sends enable_connections and restarts the PF/PW focal points.
   */
  private boolean m_needNotifyEnableCon = false;
  private boolean m_isWindowsAuthentication = false;
  private int m_errorCode = 0;
  
  /**
   * These action values match the strings that GuiChangeDBPasswordNotify compares against.
   */
  protected static final String DISABLE_CONNECTIONS = "disable_connections";
  protected static final String ENABLE_CONNECTIONS = "enable_connections";
  protected static final String REFRESH_POOL = "refresh_pool";
  protected static final String ACTION = "action";
  /**
   * Only the INPX_ID of the first returned row is used as the proxy id by notifyAllFocalPoints.
   */
  protected static final String PROXY_ID_SQL_TEXT = "SELECT INPX_ID FROM PS_INPX_PROXY";
  
  // restart agents and focal points except for PW,IN,PF
  protected static final String PRODUCTS_TO_RESTART_SQL_TEXT = "select INLL_ID, INCE_ID from PS_INIC_INST_CONNECTION, PS_INLL_INSTALLATION, PS_INCE_INSTANCE, PS_INIT_INSTALLATION_TYPE where INLL_ID = INIC_INLL_ID and INIC_DELETED = 'F' and INLL_DELETED = 'F' and INCE_ID = INIC_INCE_ID and INCE_DELETED = 'F' and INLL_INIT_CODE != 'FP' and INLL_INPR_CODE in ('SQ','SY') and INLL_INIT_CODE = INIT_CODE and INIT_PPI_IND = 'T' and INIT_HAS_PROCESS = 'T' and INIT_DELETED = 'F' union all select INLL_ID, 0 from PS_INLL_INSTALLATION where INLL_DELETED = 'F' and INLL_INIT_CODE='FP' and INLL_INPR_CODE not in ('IN','PW','PF')";
  
  // finally, restart PF and PW
  protected static final String PRODUCTS_TO_RESTART_FINALLY_SQL_TEXT = "select INLL_ID, 0 INCE_ID from PS_INLL_INSTALLATION where INLL_DELETED = 'F' and INLL_INIT_CODE='FP' and INLL_INPR_CODE in ('PF','PW')";
  
  protected static final Logger m_logger = LogService.loadLogger(
      "com.sydalia.shared.pw", null, "PW", "FP", null, null, false, null);

  
  /**
   * Any exception from doWork is turned into an error document by handleException and put into
   * myData, so the caller gets an XML reply instead of an exception.
   */
  public void serverClassFunction(ServerClassDataInterface myData) throws Exception
  {
    m_rootElement = myData.getXml().getRootElement();
    m_userId = m_rootElement.getChildText(USER);
    m_userManager = new UserPermissionsManager(m_userId);
    
    // get the request, and id and description data.
    Element request = m_rootElement.getChild(REQUEST);
    try
    {
      m_firstRequestId = request.getAttributeValue(ID);
      m_firstRequestDesc = request.getAttributeValue(DESC);
      m_request = new GuiRequestParameters(m_firstRequestId, m_firstRequestDesc);
      doWork(request, myData); 
    }
    catch (Exception e)
    {
      Document guiErrorResponse = handleException(e);
      myData.putXml(guiErrorResponse);
    }
  }
  
  /**
   * Example paths: with check-authentication "true" it replies OK after the checks, without
   * running init. With test-connection "true" it only connects using the new password. Otherwise
   * update-password-in-db "true" gives disable, database change, registry write and test, while
   * "false" gives test, disable and registry write. Each successful path then refreshes pools and
   * restarts agents.
   */
  protected void doWork(Element request, ServerClassDataInterface myData)throws Exception
  {
  	m_errorCode = 0;
  	m_errorDesc = "Warehouse password was changed successfully";
  	// Set to true only in the recovery path, after the new password has connected; the
  	// PssInternalException handler uses it.
  	boolean connectionTested = false;
  	try
    {    
    	checkPermission();
    	try
    	{
    		// An authentication failure is answered here directly; the finally block still runs,
    		// but no connection is open yet.
    		checkAuthentication(request);
    	}
    	catch(PssInternalException exc)
    	{
    		Document guiErrorResponse = handleException(exc);
    	  myData.putXml(guiErrorResponse);
    	  return;
    	}
    	
    	// A check-only request stops after the permission and Windows-authentication checks have
    	// passed.
    	if (m_reqCheckAuthentication != null && m_reqCheckAuthentication.equalsIgnoreCase("true"))
    	{
    		returnOkResponse(request, myData);
    		return;
    	}
    	
    	// Must run before validatePassword, testConnection and changePasswordInDB, which all read
    	// the fields it sets.
    	init(request);
    	
    	// testing connection before any action.
    	if (m_reqTestConnection.equalsIgnoreCase("true"))
    	{
        // A test-only request that connects also goes on to the pool refresh, notices and agent
        // restarts below.
        m_logger.fine("Testing connection to the database...");
        testConnection();
    	}
    	else
    	{
        // Only compares passwords when update-password-in-db is "true"; otherwise it does nothing.
        validatePassword(request, myData);
        
        if (m_reqUpdateDB.equalsIgnoreCase("true"))
      	{ // first alter database, and only if we succeded, save to registry.
      	  // Disabling first means the finally block will re-enable connections even if the
      	  // database change then fails.
      	  m_logger.fine("Notify Focal Point to disable PW connections...");
          notifyAllFocalPoints("disable_connections");
          m_logger.fine("Changing password in database...");
      	  changePasswordInDB();
      	  m_logger.fine("Changing password in registry...");
          changePasswordInRegistry(); 
      	  m_logger.fine("Testing connection to the database...");
          testConnection();
      	}
      	else
      	{
      	  // if the request is not to update the database, we are trying to recover from a situation where
      	  // the registry contains the new password, but the database wasnt updated for some reason.
          // so we test that we CAN connect with the new password, and if so, update registry, and run 
      	  // all of the product focal points and agents, so they'll pick the chance in the pool's password.
      	   m_logger.fine("Testing connection to the database...");
           // The new password must connect before the registry is changed, so a wrong password
           // leaves the registry untouched.
           testConnection();
           // From here on, a PssInternalException makes the handler repeat the disable notice and
           // the registry write before replying with the error.
           connectionTested = true;
           m_logger.fine("Notify Focal Point to disable PW connections...");
           notifyAllFocalPoints("disable_connections");
           m_logger.fine("Changing password in registry...");
           changePasswordInRegistry();
      	}
    	}
    	
      // after successfully testing the connection, also refresh the SPSs ConnectionPool with the new information from
      // the registry.
      ConnectionManager.getInstance().refreshPWPool();
      // Focal points get the refresh after this server's own pool has been refreshed from the
      // registry.
      m_logger.fine("Notify Focal Point to refresh pools...");
      notifyAllFocalPoints("refresh_pool");
       
      // Closes the connection left open by testConnection before the agents are restarted.
      if (m_con != null)
      {
        m_con.close(); 
        m_con = null;
      }
      
      m_logger.fine("Restarting SQ/SY agents and all Focal Points except for PW,IN,PF...");
      restartFocals(PRODUCTS_TO_RESTART_SQL_TEXT);
      // Replies with code 0 and the success text set at the start of doWork.
      returnOkResponse(request, myData);
    } 
    catch(PssInternalException exc)
    {
    	// Example: in the recovery path, the new password connected but a later step, such as the
    	// registry write or the agent restart, threw. The registry write is tried once more, so
    	// the registry matches the database before the error is returned.
    	if (connectionTested && "false".equalsIgnoreCase(m_reqUpdateDB) && (m_reqCheckAuthentication == null ||
    	    !m_reqCheckAuthentication.equalsIgnoreCase("true")))
    	{
    		m_logger.fine("Notify Focal Point to disable PW connections...");
        notifyAllFocalPoints("disable_connections");
    	  m_logger.fine("Changing password in registry...");
        changePasswordInRegistry();
    	}
    	Document guiErrorResponse = handleException(exc);
      myData.putXml(guiErrorResponse);
    }
    catch (SQLException e)
    {
      // Reached for SQLExceptions not already wrapped, such as from DriverManager.getDriver in
      // changePasswordInDB or from closing the connection; it is rethrown as a
      // PssInternalException for serverClassFunction to report.
      PssInternalException pe = new PssInternalException("Could not update password in the database due to: " + e.getMessage());
    	pe.setErrorNumber(8304);
      pe.setParameter("cause", e.getMessage());
      throw pe;
    }
    finally
    {
    	// Statement and connection are closed on every outcome and the fields are cleared, so a
    	// later call does not reuse them.
    	if (m_changePwdStmt != null)
    	{
    		m_changePwdStmt.close();
    		m_changePwdStmt = null;
    	}
    	if (m_con !=  null)
      {
      	m_con.close(); 
        m_con = null;
      }
      
    	// Connections are enabled before the PF/PW focal points are restarted.
    	if (m_needNotifyEnableCon)
      {
      	m_logger.fine("Notify Focal Point to enable PW connections...");
      	notifyAllFocalPoints("enable_connections");
      	m_logger.fine("Restarting PF/PW Focal Points...");
      	restartFocals(PRODUCTS_TO_RESTART_FINALLY_SQL_TEXT);
      }
    }
  }
  
  protected void checkAuthentication(Element request)throws Exception
  {
  	// The Windows-authentication check only applies to check-only requests; for other requests
  	// this method just stores the flag.
  	m_reqCheckAuthentication = request.getChildText("check-authentication");
  	if (m_reqCheckAuthentication != null && m_reqCheckAuthentication.equalsIgnoreCase("true"))
  	{
   	  try
  	  {	
   	    String m_regWindowsAuthentication = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/use_win_authentication");
   	    // Boolean.valueOf gives true only for "true" in any case; null or any other text gives
   	    // false.
   	    m_isWindowsAuthentication = Boolean.valueOf(m_regWindowsAuthentication);
  	  }
  	  catch(PssInternalException re){}
  	  
  	  if (m_isWindowsAuthentication)
  	  {
  	  	PssInternalException pe = new PssInternalException("The Performance Warehouse password cannot be edited using " +
  	  			"Windows authentication. For more information, see the Precise Tech Note.");
  	  	pe.setErrorNumber(8309);
  	    throw pe;
  	  }
  	}
  }
  
  protected void checkPermission()throws PssInternalException 
  {
    // The check needs full-control administration on the technology resource "IN"; the null guard
    // skips the check if that permission constant is null.
    String techCode ="IN";
    Permission permission = UserPermissionsManager.ADMINISTRATE_FULL_CONTROL;
    if(permission != null)
    {
      m_userManager.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, 
          techCode, new Permission[]{permission});
    }
  }
  
  private void init(Element request)throws PssInternalException
  {
  	// get the request parameters.
    m_reqUpdateDB = request.getChildText("update-password-in-db");   
    // The old password is only needed to validate it and to log in for the database change.
    if (m_reqUpdateDB.equalsIgnoreCase("true"))
    {
      m_reqOldPwdEncrypted = request.getChildText("password");
      m_reqOldPwdDecrypted = new I3Encrypt().decrypt(m_reqOldPwdEncrypted);
    }
    m_reqNewPwdEncrypted = request.getChildText("new-password");
    m_reqNewPwdDecrypted = new I3Encrypt().decrypt(m_reqNewPwdEncrypted);
    m_reqTestConnection = request.getChildText("test-connection");
        
    // pool 'pw' is always going to be the PW's Focal Points pool.
    m_poolName = "pw";  
    // User name, type and password come from the same pool "pw" whose registry entries
    // changePasswordInRegistry later writes.
    ConnectionManager cm = ConnectionManager.getInstance();
    m_regDbmsType = cm.getPoolType(m_poolName);
    m_regUserName = cm.getPoolUserName(m_poolName);
    m_regCurrentPassword = cm.getPoolPassword(m_poolName);
    // the registry password is saved encrypted, so we need to decrypt it before comparing.
    m_regCurrentPasswordDecrypted = new I3Encrypt().decrypt(m_regCurrentPassword);
    
    try
    {
    	// Failure here becomes error 8308, because testConnection cannot classify SQL errors
    	// without this holder.
    	ec = ErrorCodesHolder.getInstance();
    }
    catch (Exception e)
    {
    	PssInternalException pe = new PssInternalException("Internal error.");
      pe.setErrorNumber(8308);
      pe.setParameter("cause", "Could not get instance of error codes holder.");
      throw pe;
    }
  }
  
  
  /**
   * checks that the given old password matches the password from the registry.
   * @param request - holds the current password value.
   * @param myData
   * @throws PssInternalException
   */
  protected void validatePassword(Element request, ServerClassDataInterface myData) throws PssInternalException
  {
    // we get the current password from the registry, so we have to decrypt it before comparing to the request.
    if (m_reqUpdateDB.equalsIgnoreCase("true"))
    {
      if(!m_regCurrentPasswordDecrypted.equals(m_reqOldPwdDecrypted))
      {
        PssInternalException pe = new PssInternalException("Current password does not match the current password in the system.");
        pe.setErrorNumber(8302);
        throw pe;
      }
    }
  }
  
  
  /** 
   * Changes password in the database.
   * Assumes password in the request is of type String.
   */
  protected void changePasswordInDB() throws PssInternalException, SQLException
  {
    // Logs in with the old password, because the new one is not yet in effect. The statement is
    // kept in m_changePwdStmt and the connection in m_con, so doWork's finally block closes both.
    String sqlText = "";           
    boolean isMssql = m_regDbmsType.equals("mssql");
    // sp_password is used only on MS SQL
    if (isMssql)
    {
      sqlText = "{call sp_password(?, ?)}";
    }
    else  // assume oracle
    {
      // A double quote would end the quoted password in the statement built below, so such a
      // password, or a missing one, is rejected before any connection is made.
      if (m_reqNewPwdDecrypted == null || m_reqNewPwdDecrypted.indexOf('"') >= 0)
      {
        PssInternalException pe = new PssInternalException("Could not update password in the database due to: invalid password.");
        pe.setErrorNumber(8304);
        pe.setParameter("cause", "The password contains an invalid character.");
        throw pe;
      }
      sqlText = "alter user " + m_regUserName + " identified by \"" + m_reqNewPwdDecrypted + "\"";
    }
  
    m_url = QuickRegistry.getValue("/registry/connection-pools/jdbc/pools/pw/url");
    Properties m_properties = new Properties();
    m_properties.put("user", m_regUserName);
    m_properties.put("password", m_reqOldPwdDecrypted);
  
    Driver driver = DriverManager.getDriver(m_url);
    try
    {
      // A failed login with the old password is reported as error 8306 rather than as a
      // password-change failure.
      m_con = driver.connect(m_url, m_properties);
    }
    catch (SQLException se)
    {
      PssInternalException pe = new PssInternalException("Connection to the database failed.");
      pe.setErrorNumber(8306);
      pe.setParameter("cause", se.getMessage());
      throw pe;
    }
  
    try
    {
      if (isMssql)
      {
        CallableStatement call = m_con.prepareCall(sqlText);
        // Stored before execute, so the finally block in doWork closes the statement even if
        // execute throws.
        m_changePwdStmt = call;
        call.setString(1, m_reqOldPwdDecrypted);
        call.setString(2, m_reqNewPwdDecrypted);
        call.execute();
      }
      else
      {
        m_changePwdStmt = m_con.createStatement();
        m_changePwdStmt.execute(sqlText); 
      }
    }
    catch (SQLException e)
    {       
      PssInternalException pe = new PssInternalException("Could not update password in the database due to: " + e.getMessage());
    	pe.setErrorNumber(8304);
      pe.setParameter("cause", e.getMessage());
      throw pe;
    }
  }

  /**
   * saves the new password in the registry. (should be after a successful change in the database).
   */
  protected void changePasswordInRegistry() throws PssInternalException
  {
  	try
    {
  	  // The stored value is re-encrypted from the decrypted new password, not copied from the
  	  // request's encrypted text.
  	  m_reqNewPwdEncrypted = new I3Encrypt().encrypt(m_reqNewPwdDecrypted);
      // The pool entry is written first; if the focal-point write below then fails, the pool entry
      // keeps the new password.
      QuickRegistry.setValue("/registry/connection-pools/jdbc/pools/pw/password", m_reqNewPwdEncrypted);
    }
    catch (PssInternalException re)
    {
      PssInternalException pe = new PssInternalException("Could not update registry file: pools.xml.");
      pe.setErrorNumber(8303);    
      pe.setParameter("name", "pools.xml");
      pe.setParameter("cause", re.getMessage());
      throw pe;
    }
    
    try
    {
      // MS SQL keeps the password under dba-password and other DBMS types under password; both
      // failures report error 8303, naming the file.
      if (m_regDbmsType.equals("mssql"))
      {
        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/dba-password", 
            m_reqNewPwdEncrypted);
      }
      else //assume oracle
      {
        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/password", 
            m_reqNewPwdEncrypted);
      }
    }
    catch (PssInternalException re)
    {
      PssInternalException pe = new PssInternalException("Could not update registry file: focalpoint.xml.");
      pe.setErrorNumber(8303);    
      pe.setParameter("name", "focalpoint.xml");
      pe.setParameter("cause", re.getMessage());
      throw pe;
    }
  }
  
  private void returnOkResponse(Element request ,ServerClassDataInterface myData)
  	                                throws PssInternalException, JDOMException, IOException
  {
    SAXBuilder builder = new SAXBuilder();
    // The reply is parsed from a string, so the text must form well-formed XML or build throws
    // JDOMException; id and desc are copied from the request so the GUI can match the reply to it.
    Document guiResponse = builder.build(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
    		"<root name=\"GUI\">" +
    		    "<response id=\"" + request.getAttributeValue("id")  + "\" desc=\"" + request.getAttributeValue("desc") + "\">" +
    		      "<rowsets>" +
    		        "<error>" +
    		          "<code>" + m_errorCode + "</code>" +
    		          "<description>" + m_errorDesc + "</description>" +
    		        "</error>" +
    		          "</rowsets>" +
    		       "</response>" +
    		    "</root>"));
    myData.putXml(guiResponse);
    return;
  }
  
  /**
   * try to connect to the database, with the new password, to understand if it is valid
   * (for any reason).
   * @throws PssInternalException
   */
  private void testConnection() throws PssInternalException
  {
  	try
  	{
      // Connects as the pool user with the new password; on success the connection stays open in
      // m_con for doWork to close.
      m_url = QuickRegistry.getValue("/registry/connection-pools/jdbc/pools/pw/url");
      Properties m_properties = new Properties();
      m_properties.put("user", m_regUserName);
      m_properties.put("password", m_reqNewPwdDecrypted);
      
      Driver driver = DriverManager.getDriver(m_url);
      m_con = driver.connect(m_url, m_properties);
  	}
  	catch (SQLException se)
  	{
  	  PssInternalException pe = null;
      // A locked user gives error 8307 whatever the request mode.
      if (ec.isUserLockedSqlCode(m_regDbmsType, m_poolName, se.getErrorCode()))
      {
          pe = new PssInternalException("The database user is locked out. Please unlock it and then click Retry.");
          pe.setErrorNumber(8307);
          pe.setParameter("cause", se.getMessage());
          throw pe;
      }
    				
    	// Example: in the recovery path (update-password-in-db "false") a rejected password gives
    	// 8305, asking for a different one; when updating the database it gives 8306.
    	if (m_reqUpdateDB.equalsIgnoreCase("false"))
      {
      	pe = new PssInternalException("Connection to the database failed. Try to select a different new password.");
      	pe.setErrorNumber(8305);
        pe.setParameter("cause", se.getMessage());
        throw pe;
      }
    	else
    	{
        pe = new PssInternalException("Connection to the database failed.");
        pe.setErrorNumber(8306);
        pe.setParameter("cause", se.getMessage());
        throw pe;
    	}
  	}
  }
  
  private void notifyAllFocalPoints(String action)
  {
		// Looks up the proxy id through the hsql pool; a failed lookup is logged and the notice is
		// skipped rather than failing the password change.
		QueriesBuilder qb = new QueriesBuilder("hsql",true);
  		qb.addFreeQuery("22", PROXY_ID_SQL_TEXT, null);
	   
  		Element response = null;
  		try 
		{
  		    response = qb.sendRequestToFocal().getRootElement();
		} 
  		catch (RetrieverException re) 
  		{
  			m_logger.config("6600100", 
  					   "Fail to find out proxy id. sql=" + 
  					   PROXY_ID_SQL_TEXT + ". pool= hsql",
  					   (Object[])null,  
  					   re); 
  			return;
		}
  		Element rowset = response.getChild("rowset");
		String proxyIdStr = null;
		// With no rowset or no row, no notice is sent and m_needNotifyEnableCon is left unchanged.
		if(rowset != null && rowset.getChild("row") != null)
			proxyIdStr = rowset.getChild("row").getChildText("INPX_ID");
		if(proxyIdStr == null)
			return;

		InformerParameters informerParameters = new InformerParameters("PW",
				"FP", "", new Integer(proxyIdStr), "CHANGE-PW-PASSWORD");
		informerParameters.addFreeParameter(ACTION, action);
		informerParameters.setSynchronized(false);
		informerParameters.setSuppressError(true); //not to fail on the AM start/stop 
		InformerRequestor requestor = new InformerRequestor();
		try 
		{
			requestor.addRequest(informerParameters);
			requestor.send();
			// The flag is set only after the disable request was sent without a
			// PssInternalException; a failed send is only logged.
			if (action.equals(DISABLE_CONNECTIONS))
			{	
				m_needNotifyEnableCon = true;
			}
		}
		catch (PssInternalException e)
		{
			m_logger.config("6600102", "Fail to send pw password update to entire focal-points",null,e);	
		}

  }

  
 private void restartFocals(String query) throws PssInternalException
 {
		// try and restart all running agents
		QueriesBuilder qb = new QueriesBuilder("hsql", true);
		// Each returned row holds an installation id and an instance id; the PF/PW query returns 0
		// as the instance id for all of its rows.
		qb.addFreeQuery("23", query, null);

		Element response = null;
		try 
		{
			response = qb.sendRequestToFocal().getRootElement();
		} catch (RetrieverException re) 
		{
			m_logger.config(
							"6600103",
							"Fail to find out installation id. sql=" + query + ". pool= "
									+ "hsql",
							new Object[] { query, "hsql" }, re);
			return;
		}
		Element rowset = response.getChild("rowset");
		if(rowset != null)
		{
			String installationId = null;
			String instanceId = null;
			XMLUtility.getChildren(rowset, "row");
			List<Element> rows = XMLUtility.getChildren(rowset, "row");
			ListIterator<Element> iter = rows.listIterator();
			while(iter.hasNext()) 
			{
				Element currRow = iter.next();
				// Guard that skips any child element not named row.
				if(!currRow.getName().equals("row"))
					continue;
				installationId = currRow.getChild("INLL_ID").getText();
				instanceId = currRow.getChild("INCE_ID").getText();
				try 
				{
					Agent agent = null;
					// Instance id "0" marks a focal-point row, which is addressed by installation
					// id alone; other rows also use the instance id.
					if(instanceId.equals("0")){
						agent = new Agent(Integer.valueOf(installationId).intValue());
					}
					else{
						agent = new Agent(Integer.valueOf(installationId).intValue(), Integer.valueOf(instanceId).intValue()); 
					}
					
					agent.setIgnoreControlErrors(true);
					String status = agent.getStatus(null);
					// Only agents reporting START are restarted, stop before start; stopped agents
					// stay stopped.
					if(status!=null && status.equals("START")){
						agent.stop();
						agent.start();
					}
									
				} 
				catch (PssInternalException e) 
				{
					// Error number 11524 ends the loop quietly, so the remaining rows are skipped;
					// any other error goes back to doWork.
					if(e.getErrorNumber() == 11524)
						return;
					else
						throw e; 
				} 
			}
		}
	}
  
  /**
   * the _real_ exception-handler. we build an xml not only if the exception occured before handling
   * the actual first request, but we need to have a body with the request/response ids to enable us
   * openning the error dialogs. so in any case we'll return a fully built xml containing this data and
   * the error-code and error message.
   * @param e
   * @return
   */
  protected Document handleException(Exception e)
  { 
        // create the root node (error to gui)
        Element errorToGuiRoot = new Element(ROOT).setAttribute(NAME, GUI);
        // If buildResponse returns null, the document holds only the root element, without the
        // logged error.
        Element errorResponse = m_request.buildResponse();
        if(errorResponse != null)
        {
                errorResponse.addContent(ExceptionHandler.logAndReturnXmlError(e,
                                                m_logger, Level.CONFIG));
                errorToGuiRoot.addContent(errorResponse);
        }
        return new Document(errorToGuiRoot);
  }
}
