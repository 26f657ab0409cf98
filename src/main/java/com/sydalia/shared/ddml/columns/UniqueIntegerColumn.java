/*
 * Models an auto-numbered integer column. The constructor derives sequence and trigger names from
 * a hash of the table and column names and registers Oracle-only CREATE SEQUENCE and BEFORE INSERT
 * trigger statements on the mother table. udb gets GENERATED ALWAYS AS IDENTITY and mssql gets
 * IDENTITY types instead. The column must be declared non-nullable and must have no default; a
 * data-length of 99, which is also used when the attribute is absent, selects the unsized type.
 * The Oracle drop DDL removes the sequence by the stored name.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Represents a column that has unique integers to which a DBMS-specific DDL will
 * be generated.
 */
public class UniqueIntegerColumn extends Column {
    /**
     * Set only by the Element constructor and read when building the Oracle drop statement.
     */
    private String sequenceName;

    /**
     * Constructs a UniqueIntegerColumn from a Column tag in DDML XML file. Sets
     * the following flags (in addition to the flags set by its superclass), if
     * the attributes are recognized as valid:
     * <ul>
     * <li>m_nullabe
     * <li>dataType
     * <li>dataLength
     * <li>dbmsTag
     * <li>m_installationType
     * </ul>
     *
     * @param   inputColumn        The &lt;column&gt; element of the DDML XML file
     * @param   inputMotherTable   The table within which this column is defined
     * @exception   JDOMException  thrown when an error occurs
     */
    public UniqueIntegerColumn(Element inputColumn, Table inputMotherTable) throws JDOMException {
        super(inputColumn, inputMotherTable);
        // The hash is made non-negative so the name contains digits only.
        int hash = (motherTable.getName() + getName()).hashCode();
        if (hash < 0) {
            hash *= -1;
        }
        // For example, shortcut "AB" and hash 12345 give "AB12345_SEQ". The trigger name shares
        // the prefix and differs only in the suffix; both are cut to 30 characters.
        this.sequenceName = motherTable.getShortcut() + new Integer(hash).toString().trim() + "_SEQ";
        if (sequenceName.length() > 30) {
            sequenceName = sequenceName.substring(0, 30);
        }
        String triggerName = motherTable.getShortcut() + new Integer(hash).toString().trim() + "_TRG";
        if (triggerName.length() > 30) {
            triggerName = triggerName.substring(0, 30);
        }

        // Registered for the "oracle" target only, with that database's end-of-statement
        // indicator.
        motherTable.addDBMSStatement(
                "CREATE SEQUENCE " + sequenceName + Table.getDBMSSpecificEndOfStatementIndicator("oracle", null),
                "oracle",
                null,
                null,
                null);

        // Trigger
        motherTable.addDBMSStatement(
                "CREATE OR REPLACE TRIGGER " +
                triggerName +
                " BEFORE INSERT ON " + motherTable.getName() + " " +
                "FOR EACH ROW " +
                "WHEN (NEW." +
                getName() +
                " IS NULL) " +
                "BEGIN " +
                "SELECT " +
                sequenceName +
                ".NEXTVAL INTO :NEW." +
                getName() + " " +
                "FROM DUAL; " +
                "END;" +
                Table.getDBMSSpecificEndOfStatementIndicator("oracle",
                null),"oracle",null,null,null);
    }

    /**
     * Constructor without parameters.
     */
    public UniqueIntegerColumn() {
    }

    /** @see Column#setDataTypeAndLength(String, String, String) */
    protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale) {
        // Each check returns at the first error, so a failed type check leaves dataLength
        // unassigned.
        if (inputDataType == null) {
            DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
            valid = false;
            return;
        } else if (!inputDataType.equalsIgnoreCase("UNIQUE INTEGER")) {
            DdmlLogger.println(
                    "Internal Error: Wrong data type \"" +
                    inputDataType +
                    "\" received in Column derived class: \"" +
                    getClass().getName() + "\".");
            valid = false;
            return;
        } else
             dataType = inputDataType;

        // data-length is optional. When it is absent, 99 is stored, and an explicit 99 is treated
        // the same way.
        if (inputDataLength != null) {
            try {
                dataLength = Integer.parseInt(inputDataLength);
            } catch (NumberFormatException e) {
                DdmlLogger.println(
                        "Error: Encountered non numeric or non integer data-length value: " +
                        inputDataLength + ".");
                valid = false;
                return;
            }
        } else {
            dataLength = 99;
        }

        // Scale is meaningless for this type and is rejected.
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
        // Any default other than null or "N/A" is an error, because values come from the sequence
        // or identity.
        if (inputDefault == null) {
            defaultValue = null;
            return;
        } else if (inputDefault.equalsIgnoreCase("N/A")) {
            return;
        } else {
            DdmlLogger.println(
                    "Error: Data type " + dataType +
                    " should not have a default value.");
            valid = false;
            return;
        }
    }

    /** @see Column#getDataType() */
    public String getDataType() {
        return "UNIQUE INTEGER";
    }

    /** @see Column#requiresDataLength() */
    public boolean requiresDataLength() {
        return false;
    }

    /** @see Column#getDBMSSpecificDefault(String, String) */
    public String getDBMSSpecificDefault(String dbms, String version) {
        // setDefault in this class only ever assigns null, so through it this returns an empty
        // string.
        if (defaultValue == null) {
            return "";
        } else {
            return " DEFAULT " + getDefault();
        }
    }

    /** @see Column#getDBMSSpecificOnlyDataType(String, String) */
    public String getDBMSSpecificOnlyDataType(String dbms, String version) {
        // For example, length 3 gives NUMBER(3) on Oracle, SMALLINT on udb and SMALLINT IDENTITY
        // on mssql; length 9 gives INTEGER and INTEGER IDENTITY; 10 or more gives BIGINT.
        if (dataLength.intValue() == 99) {
            if (dbms.equalsIgnoreCase("oracle")) {
                return "NUMBER";
            } else if (dbms.equalsIgnoreCase("udb")) {
                return "INTEGER";
            } else if (dbms.equalsIgnoreCase("mssql")) {
                    return "BIGINT IDENTITY";
            }
        } else {
            if (dbms.equalsIgnoreCase("oracle")) {
                return "NUMBER(" + getDataLength() + ")";
            } else if (dbms.equalsIgnoreCase("udb")) {
                    if (getDataLength().intValue() <= 4)
                        return "SMALLINT";
                    else if (getDataLength().intValue() <= 9)
                        return "INTEGER";
                    else
                        return "BIGINT";
            } else if (dbms.equalsIgnoreCase("mssql")) {
                    if (getDataLength().intValue() <= 2)
                        return "TINYINT IDENTITY";
                    else if (getDataLength().intValue() <= 4)
                        return "SMALLINT IDENTITY";
                    else if (getDataLength().intValue() <= 9)
                        return "INTEGER IDENTITY";
                    else
                        return "BIGINT IDENTITY";
            }
        }
        // Reached only for an unrecognized dbms.
        return "NOT SUPPORTED";
    }

    /** @see Column#getDBMSSpecificDataType(String, String) */
    public String getDBMSSpecificDataType(String dbms, String version) {
        if (dbms.equalsIgnoreCase("oracle")) {
            // With the 99 marker, Oracle gets "NUMBER(20,0)". udb appends its identity clause to
            // the mapped integer type.
            return getDBMSSpecificOnlyDataType(dbms, version) + (dataLength.intValue() == 99 ? "(20,0)" : "");
        } else if (dbms.equalsIgnoreCase("udb")) {
            return getDBMSSpecificOnlyDataType(dbms, version) + " GENERATED ALWAYS AS IDENTITY";
        } else if (dbms.equalsIgnoreCase("mssql")) {
            return getDBMSSpecificOnlyDataType(dbms, version);
        } else {
            return "NOT SUPPORTED";
        }
    }

    /** @see Column#getDBMSSpecificDropDDL(String, String, String, String, boolean, String) */
    public String getDBMSSpecificDropDDL(
            String dbms,
            String version,
            String delimiter,
            String indentation,
            boolean inScript, String installationType) {
        // Only Oracle has a separate sequence object to drop; the trigger is not dropped here. In
        // a script, the terminator and delimiter are appended.
        if (dbms.equalsIgnoreCase("oracle")) {
            String dropSequence = "DROP SEQUENCE " + this.sequenceName;
            if (inScript) {
                dropSequence += Table.getDBMSSpecificEndOfStatementIndicator(
                        dbms,
                        version) + delimiter;
            }
            return dropSequence;
        } else {
            return "";
        }
    }

    /** @see Column#setNullable(String) */
    protected void setNullable(String inputNullable) {
        // Nullability must be stated and must be false. A true value is still stored in
        // m_nullable, but the column is marked invalid.
        if (inputNullable == null) {
            DdmlLogger.println("Error: Missing null attribute in <column-definition> tag.");
            valid = false;
            return;
        }

        try {
            m_nullable = BooleanUtil.convertBooleanStringToBoolean(inputNullable);
            if (m_nullable) {
                DdmlLogger.println("Error: Encounter invalid null value. unique integer column " + this.getName() + " can not be null.");
                valid = false;
            }
        } catch (IllegalArgumentException e) {
            DdmlLogger.println("Error: Encounter invalid null value: " + inputNullable + ". Expected: " + "TRUE" +
                    " or " + "FALSE" + ".");
            valid = false;
        }
    }

}
