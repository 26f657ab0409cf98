package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class represents tables' identity columns.
 *
 */
public class IdentityColumn extends Column {
    /**
     * Create an IdentityColumn instance.
     * @param inputColumn	An xml element object representing the column.
     * @param inputMotherTable The MyTable instance containing the column.
     * @throws JDOMException
     */
    public IdentityColumn(final Element inputColumn, final Table inputMotherTable) throws JDOMException
    {
        super(inputColumn, inputMotherTable);
    }

    public IdentityColumn() {}

    @Override
	public String getDBMSSpecificDataType(String dbms, String version)
    {
    	// The full type equals the bare type; no length or scale is appended.
    	return getDBMSSpecificOnlyDataType(dbms, version);
    }
    
    @Override
	public String getDataType()
    {
        return "IDENTITY";
    }
    
    @Override
	public String getDBMSSpecificOnlyDataType(String dbms, String version)
    {
    	// Oracle gets an empty type string; every other dbms gets "BIGINT IDENTITY".
    	if (dbms.equalsIgnoreCase("oracle")) {
    		return "";
    	} else {
    		return "BIGINT IDENTITY";
    	}
    }
    
    /*
     * Since DEFAULT is empty for identity columns this method should return an empty string.
     */
    @Override
	public String getDBMSSpecificDefault(String dbms, String version)
    {
    	return "";
    }
    
    /*
     * A data length must not be supplied for identity columns.
     */
    @Override
	public boolean requiresDataLength()
    {
        // Returning false means no data-length is needed for identity columns.
        return false;
    }
}
