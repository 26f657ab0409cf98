package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class represents free tables' float columns.
 *
 */
public class FreeFloatColumn extends FloatColumn {
	/**
	 * Create a FreeFloatColumn instance.
	 * @param inputColumn	An xml element object representing the column.
	 * @param inputMotherTable The mymothertable instance containing the column.
	 * @throws JDOMException
	 */
	public FreeFloatColumn(final Element inputColumn, final Table inputMotherTable) throws JDOMException
	{
		// ColumnsFactory builds this class only for FLOAT columns of a FreeTable.
		super(inputColumn, inputMotherTable);
	}

	public FreeFloatColumn() {}
	
    /**
     * Set a default value for the column.
     * The default is not checked to be a float value.
     */
    @Override
	public void setDefault(final String inputDefault)
    {
    	if (inputDefault == null)
    	{
    		defaultValue = null;
    		return;
    	}
    	
        if (inputDefault.equalsIgnoreCase("N/A"))
            return;
        else if (inputDefault.equalsIgnoreCase("NULL"))
        {
            // As in FloatColumn, a NULL default still needs a nullable column.
            if (m_nullable)
            {
            	defaultValue = "NULL";
                return;
            }
            else
            {
            	DdmlLogger.println("Error: Column " + name + " is not nullable while default is \"" + inputDefault + "\".");
                valid = false;
                return;
            }
        }
        // Unlike FloatColumn, any text other than N/A or NULL is stored unchanged, with no numeric
        // parse.
        try
        {
        	defaultValue = inputDefault;
        }
        catch (NumberFormatException e)
        {
            DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\"" +
                    " conflicts with " + "data-type" + " attribute value: \"" + dataType + "\".");
            valid = false;
        }
    }

}
