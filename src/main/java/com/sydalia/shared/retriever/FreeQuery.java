package com.sydalia.shared.retriever;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.jdom.Element;

/**
 *  This class handles the Free queries.
 *
 */
public class FreeQuery  extends BaseSqlQuery{
  /**
   * 
   * Constructor of the class; 
   * 
   * @param queryRootElement The Query root element
   * @param queryConnection the SQL connection
   * @param connectionPoolName The Name of the connection pool
   * @param os The OutputStream
   * @param types returning columns types in the resultset metadata.
   * 
   */
  public FreeQuery(Element queryRootElement, Connection queryConnection,String connectionPoolName, OutputStream os, String types, String poolType, String poolVersion)
    throws RetrieverException{
    // super runs outside the try block, so its failures reach the caller as exceptions instead of
    // becoming an error reply.
    super(queryRootElement, queryConnection, connectionPoolName, os, types, poolType, poolVersion);
     
    // Failures while preparing the query are not rethrown. They are sent to the client as an XML
    // error message and the reply is marked as sent, so the object is still constructed.
    try {
      prepareSQLText();
      logProperties(Level.FINE, false);
    }
    catch (RetrieverException re) {
      XMLCreateErrorMessage(ErrorCodesHolder.RETRIEVER_ERROR_CODE,
                            re.toString(), re);
      // flag no more messages to client
      setWasReplySent(true);
    }
    catch (RuntimeException rte) {
      // Unexpected runtime failures, such as a missing attribute, are wrapped so the client gets
      // the same kind of error reply.
      RetrieverException re = new RetrieverException(
        logger.getMSGTranslation("2050105",null,null),rte);
      XMLCreateErrorMessage(ErrorCodesHolder.RETRIEVER_ERROR_CODE,
                            re.toString(), re);
      // flag no more messages to client
      setWasReplySent(true);
    }
  }
  
  /**
   *  Process the query element;
   */
  @Override
  public void prepareSQLText() throws RetrieverException {
    Element queryElement = getQueryRootElement();
    if (queryElement == null) {
      throw new RetrieverXMLException(
        logger.getMSGTranslation("2050106",null,null));
    }
    Element e = queryElement.getChild("meta-data");
    if (e != null) {
      handleMetaData(e);
    }
    Element temp = queryElement
      .getChild("query-text");
    if (null == temp) {
      throw new RetrieverXMLException(RetrieverXMLException.toMessage(
      logger.getMSGTranslation("2050107",null,new Object[] {"query-text"}),
        queryElement));
    }
    // A query-text element without a value attribute throws NullPointerException here, and the
    // constructor reports it as a runtime failure.
    String text = temp.getAttribute("value")
      .getValue();

    // The same bind-variable children are read twice: once to build the query text, then again to
    // bind their values into the statement.
    setQueryText(text, XMLUtility.getChildren(queryElement,
      "bind-variable"));
    
    addBindVariables(getStatement(), XMLUtility.getChildren(queryElement,
            "bind-variable"));

  }
  
  /**
   * Add bind variables to SQLStatement
   * 
   * @param stmt The SQLStatement
   * @param varsList The variables list
   */
  public void addBindVariables(Statement stmt, List<Element> varsList)
    throws RetrieverException {
    // Variables are bound in document order, using each one's id attribute as the position. Gaps
    // and duplicate ids are not checked.
    int varsCounter = 0;
    Element listElement = null;
    Integer varID = null;
    String varValue = null;
    String varType = null;
    
    // get all "bind-variable" type objects related to the current query;
    while (varsCounter < varsList.size()) {
      listElement = varsList.get(varsCounter);
      // get the "bind-variable" parameters;
      varID = Integer.valueOf(listElement
        .getAttributeValue("id"));
      varValue = listElement
        .getAttributeValue("value");
      varType = EnhancedString.upper(listElement
        .getAttributeValue("type"));
      // Each variable is recorded before it is bound, so the error log also shows the variable
      // that failed.
      errorInformationProps.setProperty("bindvar "+varID, 
                                        " val:" + varValue 
                                        + " type:" + varType);
      try{
        // The statement must be a PreparedStatement, otherwise the cast throws ClassCastException.
        DBUtilities.addVarToStatement(getPoolType(), (PreparedStatement) stmt, varID
              .intValue(), varValue, varType);
        // The counter only advances after a successful bind. A failure throws, so the loop never
        // retries a variable.
        varsCounter++;
      }catch(SQLException sqlE){
        throw new RetrieverXMLException(RetrieverXMLException.toMessage(
             logger.getMSGTranslation("2050108", null,null), listElement), sqlE);
      }
    }
  }
}
