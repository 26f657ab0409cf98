package com.sydalia.shared.retriever;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.io.OutputStream;
import java.util.Properties;

import org.jdom.Element;

/**
 *  This class handles the Query request.
 *
 */
public abstract class BaseQuery implements Runnable {
  private Element m_queryRootElement   = null; 
  protected OutputStream m_os          = null;
  protected boolean returnTypes            = false;
  protected Properties errorInformationProps = new Properties();
  protected Logger logger = LogService.loadLogger("com.sydalia.shared.retriever", null, "IN", "INBA",null, null, false, null, null);
  protected String queryId = null;
  
  
  /**
   * 
   * Constructor of the class
   *  
   * @param queryRootElement The Query root element  
   * @param os The OutputStream
   * @param types if to send types of return vars
   */
  protected BaseQuery(Element queryRootElement, OutputStream os, String types) {
    m_queryRootElement = queryRootElement;
    m_os               = os;
    // The root element must have an "id" attribute. Without one, getAttribute returns null and the
    // constructor throws NullPointerException.
    queryId = queryRootElement.getAttribute("id").getValue();
    // The query id is stored first so that every later error log for this query includes it.
    errorInformationProps.setProperty("queryId", queryId);
    // types must not be null.
    setReturnColumnsTypes(types);
  }
  /**
   * Returns the root element of the query
   * @return m_queryRootElement Query Root Element.
   */
  protected Element getQueryRootElement() {
    return m_queryRootElement;
  }
  
  /**
   * Returns the outputStream to the client
   * @return the outputstream.
   */
  protected OutputStream getOutputStream() {
    return m_os;
  }
  /**
   * this method responsible to identify is the return object of the query should send Types of columns in the metadata.
   * @param types - the returnTypes XML parameter value;
   */
  protected void setReturnColumnsTypes(String types) {
    // This match is case-sensitive, so "TRUE" or "yes" leave returnTypes false. A null argument
    // throws NullPointerException.
    if (types.equals("true")){
      returnTypes = true;
    }
  }
  /**
   * this method logs the query errorInformationProperties;
   * @param level -  the level of the message
   * @param isError - <CODE>true</CODE> if this properties are error information of <CODE>false</CODE> otherwise.
   */
  public void logProperties(Level level, boolean isError){
    // Both branches log the same property dump, which holds the query id and any bind variables
    // recorded so far. Only the message code differs.
    if(isError){
      logger.log(level, "2050000", null, new Object[]{errorInformationProps.toString()}, (Throwable)null);
    }else{
      logger.log(level, "2050005", null, new Object[]{errorInformationProps.toString()}, (Throwable)null);
    }
  }
  public abstract void executeQuery()
    throws RetrieverException;
}
