package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Represents a VARBINARY column to which a DBMS-specific DDL will be generated.
 */
public class VarbinaryColumn extends Column {

    /** The inclusive minimum length for a VARBINARY column */
    public final static int MIN_LENGTH = 1;
    /** The inclusive maximum length for a VARBINARY column */
    public final static int MAX_LENGTH = 2000;

    /**
     * Constructs a VarbinaryColumn from a Column tag in DDML XML file. Sets the
     * following flags (in addition to the flags set by its superclass), if the
     * attributes are recognized as valid:
     * <ul>
     * <li>m_nullabe
     * <li>dataType
     * <li>dataLength
     * <li>dbmsTag
     * <li>m_installationType
     * <li>defaultValue (from the perspective of DBMS-independent DDML XML
     * file; it is equal to one of the following: "N/A", "NULL", or a hex
     * value)
     * </ul>
     *
     * @param   inputColumn        The &lt;column&gt; element of the DDML XML file
     * @param   inputMotherTable   The table within which this column is defined
     * @exception   JDOMException  thrown when an error occurs
     */
    public VarbinaryColumn(Element inputColumn, Table inputMotherTable) throws JDOMException {
        super(inputColumn, inputMotherTable);
    }

    /**
     * Default constructor.
     */
    public VarbinaryColumn() {
    }

    /** @see Column#setDataTypeAndLength(String, String, String) */
    protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale) {
        if (inputDataType == null) {
            DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
            valid = false;
            return;
        } else if (!inputDataType.equalsIgnoreCase("VARBINARY")) {
            DdmlLogger.println(
                    "Internal Error: Wrong data type \"" +
                    inputDataType +
                    "\" received in Column derived class: \"" +
                    getClass().getName() + "\".");
            valid = false;
            return;
        } else
            dataType = inputDataType;
        try {
            // A missing data-length reaches parseInt as null and is reported as non-numeric,
            // because VARBINARY requires a length.
            dataLength = new Integer(Integer.parseInt(inputDataLength));
        } catch (NumberFormatException e) {
            DdmlLogger.println(
                    "Error: Encountered non numeric or non integer data-length value: " +
                    inputDataLength + ".");
            valid = false;
            return;
        }
        // The length must lie in 1 to 2000 inclusive.
        if (!(dataLength.intValue() >= MIN_LENGTH &&
                dataLength.intValue() <= MAX_LENGTH)) {
            DdmlLogger.println(
                    "Error: Length of data type " + dataType +
                    " must be between " + MIN_LENGTH + " and " + MAX_LENGTH +
                    ".");
            valid = false;
            return;
        }

        if (inputDataScale != null) {
            DdmlLogger.println(
                    "Error: Data type " + dataType +
                    " should not have the " + "data-scale" +
                    " attribute.");
            valid = false;
            return;
        }
    }

    /** @see Column#setDefault(String) */
    public void setDefault(String inputDefault) {
        if (inputDefault == null) {
            defaultValue = null;
            return;
        } else if (inputDefault.equalsIgnoreCase("N/A")) {
            return;
        }

        if (inputDefault.equalsIgnoreCase("NULL")) {
            if (m_nullable) {
                defaultValue = "NULL";
            } else {
                DdmlLogger.println(
                        "Error: Column " + name +
                        " is not nullable while default is \"" + inputDefault +
                        "\".");
                valid = false;
            }
        } else {
            // Verify the default value has acceptable length
            if (inputDefault.length() / 2 > dataLength.intValue()) {
                DdmlLogger.println(
                        "Error: default attribute value: \"" + inputDefault +
                        "\"" + " is longer than specified " +
                        "data-length" + " attribute value: " +
                        dataLength + ".");
                valid = false;
                return;
            }
            // TODO: Verify the default value has all hex-digits
            defaultValue = inputDefault;
        }
    }

    /** @see Column#getDataType() */
    public String getDataType() {
        return "VARBINARY";
    }

    /** @see Column#requiresDataLength() */
    public boolean requiresDataLength() {
        return true;
    }

    /** @see Column#getDBMSSpecificDefault(String, String) */
    public String getDBMSSpecificDefault(String dbms, String version) {
        // Value is in hex format
        if (defaultValue == null) {
            return "";
        } else if (defaultValue.equals("NULL")) {
            return " DEFAULT " + getDefault();
        }

        // The stored hex text is wrapped per DBMS. For "0A0B" this gives HEXTORAW('0A0B'), x'0A0B'
        // or 0x0A0B.
        if (dbms.equalsIgnoreCase("oracle")) {
            return " DEFAULT HEXTORAW('" + getDefault() + "')";
        } else if (dbms.equalsIgnoreCase("udb")) {
            return " DEFAULT x'" + getDefault() + "'";
        } else if (dbms.equalsIgnoreCase("mssql")) {
            return " DEFAULT 0x" + getDefault() + "";
        }
        return "NOT SUPPORTED";
    }

    /** @see Column#getDBMSSpecificOnlyDataType(String, String) */
    public String getDBMSSpecificOnlyDataType(String dbms, String version) {
        if (dbms.equalsIgnoreCase("oracle")) {
            return "RAW";
        } else if (dbms.equalsIgnoreCase("udb")) {
            return "VARCHAR";
        } else if (dbms.equalsIgnoreCase("mssql")) {
            return "VARBINARY";
        }
        return "NOT SUPPORTED";
    }

    /** @see Column#getDBMSSpecificDataType(String, String) */
    public String getDBMSSpecificDataType(String dbms, String version) {
        if (dbms.equalsIgnoreCase("oracle")) {
            return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() +
                    ")";
        } else if (dbms.equalsIgnoreCase("udb")) {
            // UDB has no VARBINARY, so VARCHAR(n) FOR BIT DATA is used to hold raw bytes.
            return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() +
                    ") FOR BIT DATA";
        } else if (dbms.equalsIgnoreCase("mssql")) {
            return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() +
                    ")";        
        }
        return "NOT SUPPORTED";
    }
}
