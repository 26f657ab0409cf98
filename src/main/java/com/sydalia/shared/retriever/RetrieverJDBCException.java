package com.sydalia.shared.retriever;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/** Exceptions that are signaled by Retriever when SQL related problem occur.
 *
 */
public class RetrieverJDBCException extends RetrieverException {

	/**
	 * Shared logger that resolves message ids into message text for toMessage.
	 */
	protected final static Logger log =
		LogService.loadLogger(
			"com.sydalia.shared.retriever", null, "IN", "INBA", null, null, false, null, null);

	/** Creates new exception with the given text
	 */
	public RetrieverJDBCException(String message) {
		super(message);
	}

	/** Creates new exception with the given text and exception
	 */
	public RetrieverJDBCException(String message, Throwable originalException) {
		super(message, originalException);
	}

	/** Creates the text of retriever JDBC exception
	 *
	 * @param	queryId     the message id to translate
	 * @param	queryID     the id of the query which failed
	 * @param   queryText   the text of the SQL statement translated from XML
	 * @param	queryName   the name of the query
	 * @param	queryFileName the name of the XML file
	 * @return  exception text to be bubbled to user
	 */
	public static String toMessage(String queryId, String queryID, String queryText, String queryName, String queryFileName ) {
		// The first parameter is a message id to translate and the second the failing query's id;
		// they differ only in case. Null arguments print as "null", and the text ends with a
		// space.
		return log.getMSGTranslation(queryId, null, null) + " in query id: " + queryID + ", query file: " + queryFileName + ", query name: " + queryName + ", sql text: " + queryText + " ";
	}

}
