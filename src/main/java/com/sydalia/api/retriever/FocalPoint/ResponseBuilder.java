package com.sydalia.api.retriever.FocalPoint;

import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

/**
 * Static helpers that build and edit a JDOM "rowset" element. The rowset holds one "error" child
 * with "code" and "description", followed by "row" children that each carry a "rownum" attribute.
 */
public class ResponseBuilder {

	/**
	 * Error code written by setResponseError(requestId, response) when the caller gives none.
	 */
	protected static final String GENERAL_RETRIEVER_FAILURE_MSG_CODE = "90000";
	
	/**
	 * @return erroneous response rowset
	 */
	public static Element createResponse() {
		// Rowset with an empty id and error code "0".
		return createErroneousResponse("");
	}
	
	/**
	 * This method creates an errorneous response rowset
	 * @param rowsetId
	 * @return
	 */
	public static Element createErroneousResponse(String rowsetId) {
		// Builds <rowset id=rowsetId><error><code>0</code><description/></error></rowset>. Rows
		// added later are appended after the error element.
		Element root = new Element("rowset");
		//	add ID attribute
		root.setAttribute("id",rowsetId);
		Element error = new Element("error");
		//	add code element
        error.addContent(new Element("code").setText("0"));
        //	add description element
        error.addContent(new Element("description").setText(""));
		root.addContent(error);
		return root;
	}
	
	/**
	 * This method sets the general failure error code of the input response rowset.  
	 * Note that the method completely disregards and negates all previous rows in the 
	 * input response.
	 * The input rowset is also returned by the method (for convenience only)
	 * @param requestId
	 * @param response
	 * @return
	 */
	public static Element setResponseError(String requestId, Element response) {
		return setResponseError(requestId, response, GENERAL_RETRIEVER_FAILURE_MSG_CODE);
	}
	
	/**
	 * This method sets the desired error code of the rowset response
	 * @param requestId
	 * @param response
	 * @param guiErrorCode
	 * @return
	 */
	public static Element setResponseError(String requestId, Element response, String guiErrorCode) {
		//	if rowset has any rows, get rid of them all
        if ((response != null) && (response.getChildren("row") != null)) {
        	// getChildren returns JDOM's live list, so clearing it removes the rows from the
        	// response itself while keeping the error element. The response must already hold
        	// error/code, as built by createErroneousResponse, because the lookups below do not
        	// create them.
        	response.getChildren("row").clear();
		} else {
			// A null response is replaced by a fresh rowset. requestId is used only on this path.
			response = createErroneousResponse(requestId);
		}
		//	get the error label
		Element error = response.getChild("error");
		//	get the error code label
		Element code = error.getChild("code");
		//	put in the error code
		code.setText(guiErrorCode);

		return response;
	}
	
	/**
	 * @deprecated Should use setResponseError(String requestId, Element response) instead.
	 * 
	 * This method sets the general failure error code of the rowset response
	 * @param response
	 * @param errorcode
	 * @return
	 */
	@Deprecated
	public static Element setResponseError(Element response, int errorcode) {
		
		// The int code is turned into text and passed on, but the String overload does not use it.
		return setResponseError(response, Integer.toString(errorcode));
	}
	
	/**
	 * @deprecated Should use setResponseError(String requestId, Element response) instead.
	 * 
	 * This method sets the general failure error code of the rowset response;
	 * the given error code is not used.
	 * @param response
	 * @param errorcode
	 * @return
	 */
	@Deprecated
	public static Element setResponseError(Element response, String errorcode) {
		
		// errorcode is dropped here. The result always carries GENERAL_RETRIEVER_FAILURE_MSG_CODE,
		// and a null response gets an empty id.
		return setResponseError("", response);
	}
	
	/**
	 * This method adds a Column -> Value pair into the response rowset at the specified row index.  If the 
	 * row at that index already exists, then the column will be added to that row's "existing" group of columns.
	 * If the row does not exist, a new one is appended to the rowset, numbered by the current row count.
	 * 
	 * @param response
	 * @param rowindex
	 * @param colname
	 * @param value
	 */
	public static void addRowSetValue(Element response, int rowindex, String colname, String value) {
	    
	    //	get all of the "row" children from the rowset
		List<Element> allchildren = (List<Element>) response.getChildren("row");
		//	create a list iterator for the children
		ListIterator<Element> liter = allchildren.listIterator();
		//	declare a temporary row element
		Element rowelement = null;
		//	the iterator has more, keep going
		while (liter.hasNext()) {
		    //	get the current row element from the iterator
		    rowelement = liter.next();
		    //	get the rownum attribute
		    String attribute = rowelement.getAttributeValue("rownum");
		    // A row without rownum never matches and is passed over.
		    if (attribute == null) {
		        // Resetting on every non-match means rowelement is non-null after the loop only
		        // when the loop ended by break.
		        rowelement = null;
		    } else if (attribute.equalsIgnoreCase(new Integer(rowindex).toString())) {
		        //	we have a match
		        break;
		    } else {
		        //	the row number attribute in the current row element doesn't match our desired
		        //	row number, so let's reset and look again
		        rowelement = null;
		    }
		}
		
		// A new row is numbered by the current row count, not by rowindex. With rows 0, 1 and 2
		// present, asking for rowindex 7 appends a row numbered "3". The live list also puts the
		// row into the response.
		if (rowelement == null) {
		    //	row doesn't exist, so add a new row
		    rowelement = new Element("row");   
		    //	set the row number
		    rowelement.setAttribute("rownum",(new Integer(allchildren.size())).toString()); 
		    //	add the first value for this row
		    rowelement.addContent(new Element(colname).setText(value));
		    //	add the row to the rowset
		    allchildren.add(rowelement);
		} else {
			//the row exists.
			addFieldToRow(response, rowindex, colname, value);
		}
	}
	
	/**
	 * 
	 * This method adds a Column -> Value pair into the response rowset at the specified row index.  If the 
	 * row at that index already exists, then the column will be added to that row's "existing" group of columns.
	 * If the row does not exist, a new one is appended to the rowset, numbered by the current row count.
	 * 
	 * This version allows for an attribute to be added to the colume element, with:
	 * attrib = attribute name.
	 * attrib_val = attribute value.
	 * 
	 * @param response
	 * @param rowindex
	 * @param colname
	 * @param value
	 */
	public static void addRowSetValue(Element response, int rowindex, String colname, String value, String attrib, String attrib_val) {
	    
	    //	get all of the "row" children from the rowset
		List<Element> allchildren = (List<Element>) response.getChildren("row");
		//	create a list iterator for the children
		ListIterator<Element> liter = allchildren.listIterator();
		//	declare a temporary row element
		Element rowelement = null;
		//	the iterator has more, keep going
		while (liter.hasNext()) {
		    //	get the current row element from the iterator
		    rowelement = liter.next();
		    //	get the rownum attribute
		    String attribute = rowelement.getAttributeValue("rownum");
		    // Same matching rule as the overload above: rows lacking rownum are skipped.
		    if (attribute == null) {
		        rowelement = null;
		    } else if (attribute.equalsIgnoreCase(new Integer(rowindex).toString())) {
		        //	we have a match
		        break;
		    } else {
		        //	the row number attribute in the current row element doesn't match our desired
		        //	row number, so let's reset and look again
		        rowelement = null;
		    }
		}
		
		// New rows are numbered by the row count, as above. The attribute goes on the column
		// element, not on the row.
		if (rowelement == null) {
		    //	row doesn't exist, so add a new row
		    rowelement = new Element("row");   
		    //	set the row number
		    rowelement.setAttribute("rownum",(new Integer(allchildren.size())).toString()); 
		    //	add the first value for this row
		    rowelement.addContent(new Element(colname).setText(value).setAttribute(attrib, attrib_val));
		    //	add the row to the rowset
		    allchildren.add(rowelement);
		} else {
			//the row exists.
			addFieldToRow(response, rowindex, colname, value, attrib, attrib_val);
		}
	}
	
	/**
	 * Adds the colname->value map to the rowindex row in the response Element.  It is 
	 * expected that you check whether the Row element exists for the corresponding index
	 * in the response element before calling this method. If the row doesn't exist, 
	 * it will fall through this method... (and you won't get your column).
	 * @param response
	 * @param rowindex
	 * @param colname
	 * @param value
	 */
	private static void addFieldToRow(Element response, int rowindex, String colname, String value) {

		// Updates the first row whose rownum equals rowindex. If no row matches, nothing is added
		// and no error is raised.
		List<Element> children = response.getChildren("row");
		
		for (int i = 0; children.size() > i; i++) {
			
			Element elem = children.get(i);
			
			// Every row must carry rownum here, since a null value would throw before any match is
			// found.
			if (elem.getAttributeValue("rownum").equalsIgnoreCase(new Integer(rowindex).toString())) { 
				elem.addContent(new Element(colname).setText(value));
				//	now put the row element back into the response element
				children.set(i, elem);
				//	we found the row of interest, and parsed, it is time to go home.
				return;
			}
		}
	}

	
	
	/**
	 * Adds the colname->value map to the rowindex row in the response Element.  It is 
	 * expected that you check whether the Row element exists for the corresponding index
	 * in the response element before calling this method. If the row doesn't exist, 
	 * it will fall through this method... (and you won't get your column).
	 * @param response
	 * @param rowindex
	 * @param colname
	 * @param value
	 * @param attrib, attribute name, just 1 allowed
	 * @param attrib_val, attribute value corresponding to that attribute name.
	 */
	private static void addFieldToRow(Element response, int rowindex, String colname, String value, String attrib, String attrib_val) {

		// Same lookup as the overload above. Only the first matching row receives the column.
		List<Element> children = response.getChildren("row");
		
		for (int i = 0; children.size() > i; i++) {
			
			Element elem = children.get(i);
			
			// Every row must carry rownum here as well.
			if (elem.getAttributeValue("rownum").equalsIgnoreCase(new Integer(rowindex).toString())) { 
				Element el = new Element(colname);
				//	attach the attribute.
				el = el.setAttribute(attrib, attrib_val);
				//	set the text value on this combination of element and attribute.
				elem.addContent(el.setText(value));
				//	now put the row element back into the response element
				children.set(i, elem);
				//	we found the row of interest, and parsed, it is time to go home.
				return;
			}
		}
	}
	
	
}
