/*
 * Client side of the add-normalizations-values exchange. getIds wraps a table name and its strings
 * into a request document, sends it through ClientRequestor, and turns the reply's rows into a map
 * from string to normalized id. buildRequestElement produces the tables element that
 * CommunicationAddNormalizationsValues.doWork reads, and analyzeResponse reads back the rowsets,
 * rowset, row and error elements that doWork writes. Both sides use that class's tag constants.
 */
package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class NormalizeCommunicationWrapper 
{
	/**
	 * Null or empty input returns an empty map and sends no request; otherwise an empty result
	 * counts as failure. Duplicate input strings collapse into one key.
	 */
	public HashMap<String, Long> getIds(String[] stringValues, String tableName) throws PssInternalException
	{
		HashMap<String, Long> result = new HashMap<String, Long>();
		if (stringValues != null && stringValues.length > 0)
		{
			Document requestsDoc = new Document();
			Element requestsEl = new Element("requests");
			requestsDoc.addContent(requestsEl);
			Element requestElement = new Element("request");
			requestElement.setAttribute("type", "pw-add-normalizations-values");
			requestsEl.addContent(requestElement);
			requestElement.addContent(buildRequestElement(stringValues, tableName));
			ClientRequestor clientRequestor = new ClientRequestor("pw-add-normalizations-values", "/product_n_code/PW/FP");
			ClientData clientData = new ClientData(requestsDoc);
			clientData = clientRequestor.sendAndReceive(clientData);
			Document response = clientData.getReturnedXml();
			// The reply's root must hold a response child whose contents are the elements doWork
			// added.
			analyzeResponse(response.getRootElement().getChild("response"), result);
			// Reached when neither error code was nonzero but no rows came back.
			if (result.isEmpty())
				throw new PssInternalException("Unable to get normalization Ids for table: " + tableName);
		}
		return result;
	}


	/**
	 * Checks the rowsets-level error first, then the error of the first rowset, and only then
	 * copies its rows; the request carries a single table, so only the first rowset is read.
	 */
	private void analyzeResponse(Element response, HashMap<String, Long> result) throws PssInternalException
	{
		Element rowsetsElement = response.getChild(CommunicationAddNormalizationsValues.ROWSETS_TAG);
		Element rowsetElement = rowsetsElement.getChild(CommunicationAddNormalizationsValues.ROWSET_TAG);
		Element errorElement = rowsetsElement.getChild(CommunicationAddNormalizationsValues.ERROR_TAG);
		// The code text must parse as an int, for example 0 from a successful doWork; any nonzero
		// value aborts with its description.
		int errorCode = Integer.parseInt(errorElement.getChild(CommunicationAddNormalizationsValues.CODE_TAG).getText());
		if (errorCode != 0)
		{
			String description = errorElement.getChild(CommunicationAddNormalizationsValues.DESCRIPTION_TAG).getText();
			throw new PssInternalException(errorCode, description);
		}
		// A missing rowset skips this check; a per-table code of 1 means the server-side lookup
		// for this table threw.
		Element rowsetErrorElement = (rowsetElement != null) ? rowsetElement.getChild(CommunicationAddNormalizationsValues.ERROR_TAG) : null;
		if (rowsetErrorElement != null)
		{
			int rowsetErrorCode = Integer.parseInt(rowsetErrorElement.getChild(CommunicationAddNormalizationsValues.CODE_TAG).getText());
			if (rowsetErrorCode != 0)
				throw new PssInternalException(rowsetErrorCode, rowsetErrorElement.getChild(CommunicationAddNormalizationsValues.DESCRIPTION_TAG).getText());
		}
		List rowList = XMLUtility.getChildren(rowsetElement, CommunicationAddNormalizationsValues.ROW_TAG);
		Iterator iter = rowList.iterator();
		while (iter.hasNext())
		{
			Element rowElement = (Element)iter.next();
			// Each row maps its string-value text to its id text parsed as a Long; a later row
			// with the same string overwrites an earlier one.
			result.put(rowElement.getChildText(CommunicationAddNormalizationsValues.STRING_VALUE_TAG), 
					   new Long(rowElement.getChildText(CommunicationAddNormalizationsValues.ID_TAG)));
		}
	}

	/**
	 * Produces one table element named by tableName, with a string-value child for each input
	 * string in array order.
	 */
	private Element buildRequestElement(String[] stringValues, String tableName) 
	{
		Element tablesElement = new Element(CommunicationAddNormalizationsValues.TABLES_TAG);
		Element tableElement = new Element(CommunicationAddNormalizationsValues.TABLE_TAG);
		tablesElement.addContent(tableElement);
		tableElement.setAttribute(CommunicationAddNormalizationsValues.TABLE_NAME_ATTRIBUTE, tableName);
		for (int i = 0; i < stringValues.length; i++)
		{
			Element valueElement = new Element(CommunicationAddNormalizationsValues.STRING_VALUE_TAG);
			valueElement.setText(stringValues[i]);
			tableElement.addContent(valueElement);
		}
		return tablesElement;
	}


}
