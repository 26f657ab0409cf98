package com.sydalia.shared.retriever;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.List;

import org.jdom.Element;

/** SQL XML query. Translates a query given as XML elements into SQL text
 *  that is executed on the database.
 *
 *
 */
public class SQLToXMLQuery extends BaseSqlQuery {

	/** SQL text */
	private String xmlText;
	
	/** Log service */
	protected static Logger log =
		LogService.loadLogger("com.sydalia.shared.retriever", null, "IN", "INBA", null, null, false, null, null);


	/**
	 * Constructor: used by Retriever to change the received XML SQL query into standard SQL database query. 
	 * Creates SQL text based on XML objects.
	 * 
	 * @param	root			root of the query
	 * @param	connection		db connection used by this query
	 * @param	connectionUrl	db connection pool/schema used by this query
	 * @param	outputStream	stream to write the query replies to
	 * @param   queryType       type of the query
	 * @param	databaseType	database type used to establish connection
	 * @param   versionId       version id of the database
	 */
	public SQLToXMLQuery(Element root, Connection connection, String connectionUrl, OutputStream outputStream, String queryType, String databaseType, String versionId) throws RetrieverException {

		// Failures are not thrown from the constructor. They become an error reply, and the reply
		// is marked as sent.
		super(root, connection, connectionUrl, outputStream, queryType, databaseType, versionId);

		try {
			prepareSQLText();
			// Properties are logged only when the SQL text was built.
			logProperties(Level.FINE, false);

		} catch(RetrieverException re) {

			XMLCreateErrorMessage(ErrorCodesHolder.RETRIEVER_ERROR_CODE, re.toString(), re);
			setWasReplySent(true);

		}catch(RuntimeException rte) {

			// Unchecked errors are wrapped so they produce the same error reply as
			// RetrieverException.
			RetrieverException re = new RetrieverException(log.getMSGTranslation("2050105", null, null), rte);			
			XMLCreateErrorMessage(ErrorCodesHolder.RETRIEVER_ERROR_CODE, re.toString(), re);
			setWasReplySent(true);

		}

	}


	/** Read through the XML, consolidate SQL text and set it as the SQL text.
	 *  Leave the SQL parsing to BaseSqlQuery
	 */
	public void prepareSQLText() throws RetrieverException {

		// Clauses are always emitted in SQL order: SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER
		// BY. Their order in the XML does not matter. Column a with alias x from object t gives
		// "SELECT a as x FROM t  ".
		Element queryElement = getQueryRootElement();

		if(queryElement==null) {
			throw(new RetrieverXMLException(log.getMSGTranslation("2050106", null, new Object[] { "SQL-REQUEST" })));
		}

		// extract meta data/flags
		Element e = null;

		if(null != (e = queryElement.getChild("meta-data"))) {
			handleMetaData(e);
		}

		if(null != (e = queryElement.getChild("select"))){
			xmlText = handleColumnElements(queryElement.getChild("select"), "SELECT");
		}
		else {
			// in case where SELECT clause is not provided "SELECT * " will be used
			xmlText = "SELECT * ";
		}

		if(null != (e = queryElement.getChild("source"))) {
			// The handlers overwrite the xmlText field while they run. The += still works because
			// Java saves the left operand's value before evaluating the call.
			xmlText += handleObjectElements(queryElement.getChild("source"), "FROM");
		}
		else {
			// a FROM clause is mandatory
			throw(new RetrieverXMLException(log.getMSGTranslation("2050107", null, new Object[] { "source" })));
		}

		if(null != (e = queryElement.getChild("where"))) {
			xmlText += handlePredicateElements(e, "WHERE");
		}

		if(null != (e = queryElement.getChild("groupby"))) {
			xmlText += handleColumnElements(e, "GROUP BY");
		}

		if(null != (e = queryElement.getChild("having"))) {
			xmlText += handlePredicateElements(e, "HAVING");
		}

		if(null != (e = queryElement.getChild("orderby"))) {
			xmlText += handleColumnElements(e, "ORDER BY");
		}

		setQueryText(xmlText, XMLUtility.getChildren(queryElement, "bind-variable"));

	}


	/** SELECT, GROUP BY, ORDER BY clauses - COLUMN element
	 *
	 * @param	parent  		the clause element
	 * @param	initial  		the type of the clause
	 * @return	string containing the consolidated reply for the column element
	 */
	private String handleColumnElements( Element parent, String initial ) throws RetrieverException {

		List<Element> list = null; 

		// ORDER BY reads column-order children, while the other clauses read column children.
		if (initial.equals("ORDER BY")) {
			list = XMLUtility.getChildren(parent, "column-order");		
		} 
		else {
			list = XMLUtility.getChildren(parent, "column");		
		}

		if(list.size()==0) {
			throw(new RetrieverXMLException(log.getMSGTranslation("2050134", null, new Object[] {initial, "column", queryId})));
		}

		// Builds into the shared xmlText field and returns it, so the caller must keep the result.
		xmlText = initial + " ";
		String value = null;	

		for (int itemCounter = 0; itemCounter < list.size(); itemCounter++) {

			Element listElement = list.get(itemCounter);			

			// A function wraps the name: function "COUNT" with name "id" gives "COUNT (id)".
			if (null != (value = listElement.getAttributeValue("function"))) {
				xmlText = xmlText + value + " (";
			}

			if (null == (value = listElement.getAttributeValue("name"))) {
				throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134", null, new Object[] {initial, "name", queryId}), listElement)));
			}
			else {
				xmlText = xmlText + value;
			}

			if (null != (value = listElement.getAttributeValue("function"))) {
				xmlText = xmlText + ")";
			}    

			if (null != (value = listElement.getAttributeValue("alias"))) {
				xmlText = xmlText + " as " + value;
			}

			// An order type such as DESC is added with spaces on both sides, e.g. "name DESC ".
			if (null != (value = listElement.getAttributeValue("order-type"))) {
				xmlText = xmlText  + " "  +  value + " ";
			}

			// Items are separated by commas, with none after the last.
			if (itemCounter < (list.size() - 1)) {
				xmlText += ",";
			}			
		}

		xmlText += " ";
		return xmlText;

	}


	/** WHERE, HAVING clauses
	 *
	 * @param	parent  		the clause element
	 * @param	initial  		the type of the clause
	 * @return	string containing the consolidated reply for the predicate clause
	 */
	private String handlePredicateElements( Element parent, String initial ) throws RetrieverException {

		List<Element> list = XMLUtility.getChildren(parent, "predicate");

		// without predicates the clause contributes nothing
		xmlText = "";

		// Without predicate children the clause is skipped and only a single space is returned.
		if(list.size() > 0) {

			xmlText = initial + " ";		

			String value = null;		

			for (int itemCounter = 0; itemCounter < list.size(); itemCounter++) {

				Element predicate = list.get(itemCounter);			

				Element element;
				if (null == (element = predicate.getChild("first-arg"))) {
					throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134", null, new Object[] {initial, "first-arg", queryId}), predicate)));
				}
				else {
					xmlText += handleArgument(element) + " ";	
				}

				if (null == (element = predicate.getChild("operator"))) {
					throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134", null, new Object[] {initial, "operator", queryId}), predicate)));
				}
				else {
					if(null != (value = element.getText())) {
						// Only operators that transformOperator maps are accepted. Any other
						// operator text is rejected.
						if(null!=DBUtilities.transformOperator(value)){
							xmlText = xmlText + DBUtilities.transformOperator(value) + " ";
						} 
						else {
							throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134", null, new Object[] {initial, "operator", queryId}), predicate)));
						}
					}
				}

				if (null == (element = predicate.getChild("second-arg"))) {
					throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134", null, new Object[] {initial, "second-arg", queryId}), predicate)));
				}
				else {
					xmlText += handleArgument(element) + " ";
				}

				// next-condition is required on every predicate but the last and is ignored on the
				// last. For example, a = 5 AND b > 2.
				if (itemCounter < (list.size()-1)) {

					if(null == (element = predicate.getChild("next-condition"))) {
						throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134", null, new Object[] {initial, "next-condition", queryId}), predicate)));
					}
					else {
						xmlText = xmlText + element.getText() + " ";
					}			
				}
			}
		}

		xmlText += " ";
		return xmlText;

	}
	

	/** Predicate: ARG type
	 * @param	arg  		the argument element
	 * @return	string containing the consolidated reply for the arg
	 */
	private String handleArgument( Element arg ) throws RetrieverXMLException {

		String value = arg.getAttributeValue("arg-type");
		Element e;	

		if(null == (value)) {
			throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050135", null, new Object[] {queryId}), arg)));
		}

		// arg-type is matched ignoring case. VALUE data text goes into the SQL exactly as written,
		// so string literals must carry their own quotes.
		if(value.equalsIgnoreCase("VALUE")) {
			if(null == (e = arg.getChild("data")))
				throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050136", null, new Object[] {"data", "value", queryId}), arg)));
			return e.getText();
		}
		else if(value.equalsIgnoreCase("COLUMN")) {
			if(null == (e = arg.getChild("column")))
				throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050136", null, new Object[] {"column", "column", queryId}), arg)));
			return e.getAttributeValue("name");
		}
		else if(value.equalsIgnoreCase("LIST")) {
			List<Element> elements = XMLUtility.getChildren(arg, "data");
			// Data children 1, 2 and 3 give "( 1,2,3)". No data children give "( )".
			String list = "( ";

			for (int counter = 0; counter < elements.size(); counter++) {
				list += elements.get(counter).getText();
				if (counter < elements.size()-1) {
					list += ",";
				}
			}
			list += ")";
			return list;

		}
		else if(value.equalsIgnoreCase("BETWEEN")) {
			Element hiVal = null;
			Element lowVal = null;
			if(null == (hiVal = arg.getChild("high-val")) || null == (lowVal = arg.getChild("low-val"))) {
				throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050137", null, new Object[] {queryId}), arg)));
			}
			String between = "";
			// Low value comes first whatever the element order, e.g. "1 AND 10".
			between += lowVal.getText();
			between += " AND ";
			between += hiVal.getText();
			return between;
		}
		else {
			throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050138", null, new Object[] {queryId}), arg)));
		}

	}
	

	/** FROM - OBJECT element
	 * @param	parent  		the clause element
	 * @param	initial  		the type of the clause
	 * @return	string containing the consolidated reply for the object element
	 */
	private String handleObjectElements( Element parent, String initial ) throws RetrieverException {

		List<Element> list = XMLUtility.getChildren(parent, "object");

		if(list.size()==0) {
			throw(new RetrieverXMLException(log.getMSGTranslation("2050139", null, new Object[] {initial, "object", queryId})));
		}

		xmlText = initial + " ";
		String value = null;

		for (int itemCounter = 0; itemCounter < list.size(); itemCounter++) {

			Element listElement = list.get(itemCounter);

			if (null != (value = listElement.getAttributeValue("name"))) {
				xmlText += value + " ";    
			}
			else {
				throw(new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050139", null, new Object[] {initial, "name", queryId}), listElement)));
			}

			// Objects are comma-joined: a and b give "FROM a ,b  ".
			if (itemCounter < (list.size()-1)) {
				xmlText += ",";
			}
		}

		xmlText += " ";
		return xmlText;

	}

}
