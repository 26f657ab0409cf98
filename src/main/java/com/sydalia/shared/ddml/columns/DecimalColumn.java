package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class represents tables' decimal columns.
 * The columns may be statistics or free.
 *
 */
public class DecimalColumn extends Column {
    /**
     * Create a DecimalColumn instance.
     * @param inputColumn	An xml element object representing the column.
     * @param inputMotherTable The mymothertable instance containing the column.
     * @throws JDOMException
     */
    public DecimalColumn(final Element inputColumn, final Table inputMotherTable) throws JDOMException
    {
        super(inputColumn, inputMotherTable);
    }

    public DecimalColumn() {}
    /**
     * Return True if a data length must be supplied for this column type.
     */
    @Override
	public boolean requiresDataLength()
    {
        // DECIMAL always needs a data-length.
        return true;
    }

    /**
     * Return the decimal data type accompanied by data length and data scale.
     */
    @Override
	public String getDBMSSpecificDataType(String dbms, String version)
    {
    	// With data-length 10 and data-scale 2 this gives "DECIMAL(10,2)", or "NUMBER(10,2)" on
    	// oracle.
    	return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() + "," + getDataScale() + ")";
    }
    
    /**
     * Return the DECIMAL data type without data length.
     */
    @Override
	public String getDBMSSpecificOnlyDataType(String dbms, String version)
    {
    	// Only oracle spells it NUMBER; every other dbms value gets DECIMAL.
    	if (dbms.equalsIgnoreCase("oracle")) {
    		return "NUMBER";
    	}
    	return "DECIMAL";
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
    /* Check validity of  DECIMAL(dataLength, dataScale)
     */
    {
    	if (inputDataType == null)
    	{
    		DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
            valid = false;
            return;
    	}
        else if (!inputDataType.equalsIgnoreCase("DECIMAL"))
        {
            DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
            valid = false;
            return;
        }
        
        // dataType is set before the length checks, so the messages below can name it, and it
        // stays set even when a later check fails.
        dataType = inputDataType;
        
        // check inputDataLength.
        try
        {
            // Integer.parseInt throws NumberFormatException for null too, so a missing data-length
            // lands in this catch with "null" in the message.
            this.dataLength = Integer.parseInt(inputDataLength);
        }
        catch (NumberFormatException e)
        {
            DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " + inputDataLength + ".");
            valid = false;
            return;
        }
        
        //check inputDataScale.
        if (inputDataScale == null)
        {
        	DdmlLogger.println("Error: Data type " + dataType + " should have the " + "data-scale" + " attribute.");
            valid = false;
            return;
        }
        // inputDataScale != null;
        try
        {
            this.dataScale = Integer.parseInt(inputDataScale);
        }
        catch (NumberFormatException e)
        {
            DdmlLogger.println("Error: Encountered non numeric or non integer " + "data-scale" + " value:" + inputDataScale + ".");
            valid = false;
            return;
        }
        
        if (this.dataScale < 0)
        {
        	DdmlLogger.println("Error: Encountered negative " + "data-scale" + " value:" + inputDataScale + ".");
            valid = false;
            return;
        }
        // Scale may equal length: DECIMAL(5,5) is accepted, DECIMAL(5,6) is not.
        if (this.dataScale > dataLength)
        {
        	DdmlLogger.println("Error: " + "data-scale" + " attribute value: " + inputDataScale + " should not exceed " + "data-length" +  " attribute value: " + inputDataLength + ".");
            valid = false;
            return;
        } 
        // The column type is DECIMAL(dataLength, dataScale)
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
    	
        // "N/A" leaves defaultValue as it was, without marking the column invalid.
        if (inputDefault.equalsIgnoreCase("N/A"))
            return;
        else if (inputDefault.equalsIgnoreCase("NULL"))
        {
            // A NULL default is allowed only if m_nullable is already set when this runs.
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
            // The parse only checks the text; the original string is stored, so "1.50" stays
            // "1.50".
            Double.valueOf(inputDefault);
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
        return "DECIMAL";
    }
    
    @Override
    public String getDBMSSpecificDefault(String dbms, String version) {
    	// No default gives an empty string, so the DDL gets no DEFAULT clause.
    	if (defaultValue == null)
    		return "";
    	return " DEFAULT " + getDefault();
    }

}
