package com.sydalia.shared.retriever;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.OutputStream;
import java.sql.Connection;

import org.jdom.Element;

/**
 * A predefined request: the query named by the request is read from a predefined queries file
 * (PredefinedQueriesLoader), whose root holds the queries:
 * <pre>
 * &lt;predefined-queries&gt;
 *   &lt;query name="getAllInstances" [section=".."] [version=".."]&gt;SELECT .. WHERE X = ${NAME} AND Y = ?&lt;/query&gt;
 * &lt;/predefined-queries&gt;
 * </pre>
 * The query is the one whose name, section and version are those of the request (a missing
 * attribute matches a missing one). Each &lt;parameter name="NAME" value=".."/&gt; of the request
 * replaces ${NAME} in the text; the bind-variables of the request are bound to the ?s.
 */
public class PredefinedQuery extends BaseSqlQuery
{
	/**
	 * @param queryRootElement the predefined-request element
	 * @param queryConnection the SQL connection
	 * @param connectionPoolName the name of the connection pool
	 * @param os the answer stream
	 * @param types "true" to write the column types
	 * @param poolType the pool's DBMS type
	 * @param poolVersion the pool's DBMS version
	 */
	public PredefinedQuery(Element queryRootElement, Connection queryConnection, String connectionPoolName, OutputStream os, String types, String poolType, String poolVersion)
		throws RetrieverException
	{
		super(queryRootElement, queryConnection, connectionPoolName, os, types, poolType, poolVersion);
		try
		{
			// Preparation runs in the constructor. A failure here is written to the answer as an
			// error message and marked as sent; it is not thrown to the caller.
			prepareSQLText();
			logProperties(Level.FINE, false);
		}
		catch (RetrieverException re)
		{
			XMLCreateErrorMessage(ErrorCodesHolder.RETRIEVER_ERROR_CODE, re.toString(), re);
			setWasReplySent(true);
		}
		catch (RuntimeException rte)
		{
			// Any other runtime failure is wrapped in a RetrieverException, so the client gets the
			// same error shape as for a retriever failure.
			RetrieverException re = new RetrieverException(logger.getMSGTranslation("2050105", null, null), rte);
			XMLCreateErrorMessage(ErrorCodesHolder.RETRIEVER_ERROR_CODE, re.toString(), re);
			setWasReplySent(true);
		}
	}

	/**
	 * Finds the query in its file, puts the parameters in and sets it as the query text.
	 */
	@Override
	public void prepareSQLText() throws RetrieverException
	{
		Element request = getQueryRootElement();
		Element metaData = request.getChild("meta-data");
		if (metaData != null)
		{
			handleMetaData(metaData);
		}
		String name = request.getAttributeValue("name");
		String fileName = request.getAttributeValue("file-name");
		if (name == null || fileName == null)
		{
			// Only one missing attribute is named, and "name" is checked first.
			throw new RetrieverXMLException(RetrieverXMLException.toMessage(
				logger.getMSGTranslation("2050107", null, new Object[] { name == null ? "name" : "file-name" }), request));
		}
		errorInformationProps.setProperty("name", name);
		errorInformationProps.setProperty("file-name", fileName);

		Element query = null;
		// The first query matching name, section and version wins. Any later query with the same
		// three values is never used.
		for (Element candidate : XMLUtility.getChildren(PredefinedQueriesLoader.getInstance().getElement(fileName), "query"))
		{
			// A missing section or version on the request matches only a query that also lacks it.
			// It does not match every query.
			if (name.equals(candidate.getAttributeValue("name"))
				&& same(request.getAttributeValue("section"), candidate.getAttributeValue("section"))
				&& same(request.getAttributeValue("version"), candidate.getAttributeValue("version")))
			{
				query = candidate;
				break;
			}
		}
		if (query == null)
		{
			throw new RetrieverXMLException(RetrieverXMLException.toMessage("No such query in the predefined queries file " + fileName, request));
		}

		String text = query.getTextTrim();
		for (Element parameter : XMLUtility.getChildren(request, "parameter"))
		{
			// Every occurrence is replaced, one parameter after another. A value that itself holds
			// ${B} is filled in when parameter B comes later.
			text = text.replace("${" + parameter.getAttributeValue("name") + "}", parameter.getAttributeValue("value"));
		}
		setQueryText(text, XMLUtility.getChildren(request, "bind-variable"));
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
