package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class represents tables' float columns.
 * The columns may be statistics or free.
 */
public class FloatColumn extends Column {
    /**
     * Create a FloatColumn instance.
     * @param inputColumn	An xml element object representing the column.
     * @param inputMotherTable The mymothertable instance containing the column.
     * @throws JDOMException
     */
    public FloatColumn(final Element inputColumn, final Table inputMotherTable) throws JDOMException
    {
        super(inputColumn, inputMotherTable);
    }

    public FloatColumn() {}

    
    /**
     * Return True if a data length must be supplied for this column type.
     */
    @Override
    public boolean requiresDataLength()
    {
        return true;
    }

    /**
     * Return the float data type of the given dbms, with data length where it applies.
     */
    @Override
	public String getDBMSSpecificDataType(String dbms, String version)
    {
    	// Oracle takes a bare NUMBER with no length.
    	if (dbms.equalsIgnoreCase("oracle")) {
    		return getDBMSSpecificOnlyDataType(dbms, version);
    	}
    	if (dbms.equalsIgnoreCase("udb")) {
    		// On udb the length picks the type: 24 gives REAL, 25 gives DOUBLE.
    		if (getDataLength().intValue() <= 24) {
    			return "REAL";
    		} else {
    			return "DOUBLE";
    		}
    	}
    	if (dbms.equalsIgnoreCase("mssql")) {
    		// On mssql a data-length of 53 gives "FLOAT(53)".
    		return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() + ")";
    	}
    	// Any other dbms gives null here, while getDBMSSpecificOnlyDataType gives an empty string.
    	return null;
    }
    
    /**
     * Return the float data type without data length.
     */
    @Override
	public String getDBMSSpecificOnlyDataType(String dbms, String version)
    {
    	if (dbms.equalsIgnoreCase("oracle")) {
    		return "NUMBER";
    	}
    	if (dbms.equalsIgnoreCase("udb")) {
    		// The bare udb type is always DOUBLE, even where the full type is REAL.
    		return "DOUBLE";
    	}
    	if (dbms.equalsIgnoreCase("mssql")) {
    		return "FLOAT";
    	}
    	return "";
    }
    
    /**
     * Check the supplied parameters: 'inputDataType', 'inputDataLength'
     * and 'inputDataScale' and set the internal values to them
     * if they are valid.
     */
    @Override
	protected void setDataTypeAndLength(final String inputDataType
            , final String inputDataLength
            , final String inputDataScale)
    /* Check validity of  FLOAT(dataLength)
     */
    {
    	if (inputDataType == null)
    	{
    		DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
            valid = false;
            return;
    	}
        else if (!inputDataType.equalsIgnoreCase("FLOAT"))
        {
            DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
            valid = false;
            return;
        }
        
        dataType = inputDataType;
        
        // check inputDataLength.
        if (inputDataLength == null)
        {
        	DdmlLogger.println("Error: Data type " + dataType + " should include the " + "data-length" + " attribute.");
            valid = false;
            return;
        }
        // inputDataLength != null;
        try
        {
            // A null data-length was rejected above, so only malformed text reaches the catch.
            this.dataLength = Integer.parseInt(inputDataLength);
        }
        catch (NumberFormatException e)
        {
            DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " + inputDataLength + ".");
            valid = false;
            return;
        }
        
        //make sure inputDataScale is null.
        if (inputDataScale != null)
        {
        	DdmlLogger.println("Error: Data type " + dataType + " should not have the " + "data-scale" + " attribute.");
            valid = false;
            return;
        }
        // The column type is FLOAT(dataLength)
    }

    /**
     * Set a default value for the column.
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
        try
        {
            // The parse only checks the text; the default is stored as given.
            Float.valueOf(inputDefault);
            defaultValue = inputDefault;
        }
        catch (NumberFormatException e)
        {
            DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\"" +
                    " conflicts with " + "data-type" + " attribute value: \"" + dataType + "\".");
            valid = false;
        }
    }

    @Override
	public String getDataType()
    {
        return "FLOAT";
    }
    
    @Override
    public String getDBMSSpecificDefault(String dbms, String version) {
    	if (defaultValue == null)
    		return "";
    	return " DEFAULT " + getDefault();
    }
}
