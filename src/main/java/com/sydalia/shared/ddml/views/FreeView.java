package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DdmlLogger;

import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A FreeView is a view with limited validation created with type="FREE".See View for usage examples.
 * 
 */
public class FreeView extends View
{
	/**
	 * Constructor for theView class
	 * @param inputView The Element for this View from the XML file
	 * @throws JDOMException Error happened with XML generation
	 */
	public FreeView(Element inputView) throws JDOMException
	{
		super(inputView);
	}


	/**
	 * Validates the view with limited validation, so the view name is not checked
	 * against the view name regular expression.
	 * @param view The JDOM Element of the View
	 * @throws JDOMException Error happened with XML generation
	 */
	@SuppressWarnings("unchecked")
	protected void validate(Element view) throws JDOMException
    {
    	
    	// A wrong tag only marks the view invalid. Processing goes on so that later attribute
    	// errors are reported too.
    	if (!view.getName().equalsIgnoreCase("view-definition"))
    	{
    		DdmlLogger.println("Error: Encountered invalid tag: <" + view.getName() + 
    						   ">. Expected: <" + viewS + "> tag.");
    		valid = false;
    	}

    	// This must be set before setName runs, because setName skips the name pattern check when
    	// limited validation is on.
    	limitedValidation = true;
       	super.validateEntity(view);

        setName(view.getAttributeValue(nameS));
        setViewColumns(view.getAttributeValue(viewColumnsS));
        setAsQuery(view.getAttributeValue(asQueryS));
        setCheckOption(view.getAttributeValue(checkOptionS));
        setVersion(view.getAttributeValue("version"),view.getAttributeValue("version-greater"),
            	   view.getAttributeValue("version-less"),view.getAttributeValue("version-greater-equal"));
    }
	
	/**
	 * Process the list of columns names
	 * @param inputViewColumns
	 */
	protected void setViewColumns(String inputViewColumns)
    {
        // Unlike View, a missing view-columns attribute is not an error here. The column list
        // stays empty and columnsStringInFile stays null.
        if (inputViewColumns != null) //if view-columns attribute not missing
        {
	        columnsStringInFile = inputViewColumns;
            // Columns are split on whitespace, so "ACCT STATUS" gives two columns.
            StringTokenizer st = new StringTokenizer(inputViewColumns);
        	while (st.hasMoreTokens()) 
			{
        		String columnName = st.nextToken();
				columns.add(columnName);
        	}
        }
    }
}
