/*
 * Serves the add-normalizations-values request. For each table element in the request, it gets
 * that table's NormalizedCache and asks it for the id of every string-value, writing a rowset of
 * string/id rows into the response. Each rowset, and then the enclosing rowsets element, ends with
 * an error element: code 0 when the work succeeded, or code 1 when that table's lookups threw.
 */
package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class CommunicationAddNormalizationsValues implements InterfaceRequestXml
{
	public final static String DESCRIPTION_TAG = "description";
	public final static String CODE_TAG = "code";
	public final static String ERROR_TAG = "error";
	public final static String ROW_TAG = "row";
	public final static String STRING_VALUE_TAG = "string-value";
	public final static String ID_ATTRIBUTE = "id";
	public final static String ID_TAG = "id";
    public final static String ROWSET_TAG = "rowset";
	public final static String TABLE_NAME_ATTRIBUTE  = "table-name";
	public final static String TABLE_TAG = "table";
	public final static String TABLES_TAG = "tables";
    public final static String ROWSETS_TAG = "rowsets";
	
	/**
	 * The rowsets element is attached to the response before the request is checked, so a request
	 * with no tables element still leaves an empty rowsets element behind when the exception
	 * propagates.
	 */
	public void doWork(Element requestElement, Element xmlResponse) throws Exception 
	{
		Element rowsets = new Element(ROWSETS_TAG);
		xmlResponse.addContent(rowsets);
		Element tablesElement = requestElement.getChild(TABLES_TAG);
		if (tablesElement == null)
			throw new Exception("missing 'tables' element");
		List tablesElementList = XMLUtility.getChildren(tablesElement, TABLE_TAG);
		Iterator tablesIter = tablesElementList.iterator();
		while (tablesIter.hasNext())
		{
			Element tableElement = (Element)tablesIter.next();
			String tableName = tableElement.getAttributeValue(TABLE_NAME_ATTRIBUTE);
            // The rowset is created and attached before the cache lookup, so a table whose lookup
            // fails still appears, identified by its id attribute, carrying its error.
            Element rowset = new Element(ROWSET_TAG);
            rowset.setAttribute(ID_ATTRIBUTE, tableName);
            rowsets.addContent(rowset);
			try
			{
				NormalizedCache nc = NormalizedCache.getCache(tableName);
				List valuesElementList = XMLUtility.getChildren(tableElement, STRING_VALUE_TAG);
				Iterator valuesIter = valuesElementList.iterator();
				while (valuesIter.hasNext())
				{
					Element valueElement = (Element)valuesIter.next();
					String stringValue = valueElement.getText();
					// Returns the stored id for the string, inserting a new row when neither the
					// cache nor the database holds its hash; the Long becomes the id element text.
					Long sequenceVal = nc.getSequance(stringValue);
					Element row = new Element(ROW_TAG);
					rowset.addContent(row);
					Element stringElement = new Element(STRING_VALUE_TAG);
					Element normalizedElement = new Element(ID_TAG);
					stringElement.setText(stringValue);
					normalizedElement.setText(sequenceVal.toString());
					row.addContent(stringElement);
					row.addContent(normalizedElement);				
				}
                // This runs after all rows are written, so a successful table gets code 0 as its
                // last child; an exception midway keeps the rows already written and adds code 1
                // instead.
                addError(rowset, null, 0);
			}
			catch (Exception e)
			{
				// getMessage can be null, and then addError writes the code without a description.
				addError(rowset, e.getMessage(), 1);
			}
		}
        // The top-level code is always 0 here; per-table failures are reported only inside each
        // rowset.
        addError(rowsets, null, 0);
	}

    /**
     * Appends an error element with a code child, and adds a description child only for a non-null
     * message.
     */
    private void addError(Element parent, String errorMessage, int code) 
    {
         Element errorElement = new Element(ERROR_TAG);
         parent.addContent(errorElement);
         Element codeElement = new Element(CODE_TAG);
         codeElement.setText(Integer.toString(code));
         errorElement.addContent(codeElement);
         if (errorMessage != null)
         {
             Element descriptionElement = new Element(DESCRIPTION_TAG);
             descriptionElement.setText(errorMessage);
             errorElement.addContent(descriptionElement);
         }
    }
    
	/**
	 * Always returns null; doWork delivers its output only through xmlResponse.
	 */
	public InputStream getReturnedStream() throws Throwable 
	{
		return null;
	}

}
