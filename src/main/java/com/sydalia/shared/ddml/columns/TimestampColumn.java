/*
 * Models a TIMESTAMP column read from a DDML column element and renders its type and DEFAULT
 * clause for the "oracle", "udb" and "mssql" targets. setDataTypeAndLength and setDefault check
 * the attributes; each problem is logged through DdmlLogger and clears the valid flag, and nothing
 * is thrown. A default may be N/A, NULL (only on a nullable column), CURRENT TIMESTAMP, or a
 * literal that passes an optional regular-expression check and Timestamp.valueOf.
 * getDBMSSpecificDefault depends on setDefault having stored only parseable literals. It parses
 * the stored literal again, splits the normalized string into fields and rebuilds it in each
 * database's literal syntax.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;

import java.sql.Timestamp;
import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Represents a TIMESTAMP (aka date) column to which a DBMS-specific DDL will be
 * generated.
 */
public class TimestampColumn extends Column {
    /**
     * setDefault compares a default to this keyword without regard to case and stores the text as
     * it was written.
     */
    public static final String currentTimestampS = "CURRENT TIMESTAMP";

    /**
     * Anchored at both ends: a four-digit year, then one- or two-digit month, day, hour, minute
     * and second, then one to nine fraction digits. For example, "2004-01-05 10:20:30.5" matches.
     * It is only applied when ParametersLoader enables regular expressions.
     */
    protected static final String timestampRegExpS = "^([0-9]{4})-([0-1]{0,1}[0-9])-([0-3]{0,1}[0-9]) ([0-2]{0,1}[0-9]):([0-6]{0,1}[0-9]):([0-6]{0,1}[0-9]).([0-9]{1,9})$"; 
    /**
     * Constructs a TimestampColumn from a Column tag in DDML XML file. Sets the
     * following flags (in addition to the flags set by its superclass), if the
     * attributes are recognized as valid:
     * <ul>
     * <li>m_nullabe
     * <li>dataType
     * <li>dbmsTag
     * <li>defaultValue (from the perspective of DBMS-independent DDML XML
     * file; it is equal to one of the following: "N/A", "NULL", or a TIMESTAMP
     * value)
     * </ul>
     *
     * @param   inputColumn        The &lt;column&gt; element of the DDML XML file
     * @param   inputMotherTable   The table within which this column is defined
     * @exception   JDOMException  thrown when an error occurs
     */
    public TimestampColumn(Element inputColumn, Table inputMotherTable) throws JDOMException {
        super(inputColumn, inputMotherTable);
    }

    /**
     * Constructor without parameters.
     */
    public TimestampColumn() {
    }

    /** @see Column#setDataTypeAndLength(String, String, String) */
    protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale) {
        // Each check returns at the first error, so later attributes are not examined once valid
        // is false.
        if (inputDataType == null) {
            DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
            valid = false;
            return;
        } else if (!inputDataType.equalsIgnoreCase("TIMESTAMP")) {
            DdmlLogger.println(
                    "Internal Error: Wrong data type \"" +
                    inputDataType +
                    "\" received in Column derived class: \"" +
                    getClass().getName() + "\".");
            valid = false;
            return;
        } else
            dataType = inputDataType;

        // A data-length or data-scale attribute is rejected outright, because a timestamp has no
        // length.
        if (inputDataLength != null) {
            DdmlLogger.println(
                    "Error: Data type " + dataType +
                    " should not have the " + "data-length" +
                    " attribute.");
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
        // A null input clears the default. "N/A" returns without touching defaultValue, so it
        // keeps whatever value it already has.
        if (inputDefault == null) {
            defaultValue = null;
            return;
        } else if (inputDefault.equalsIgnoreCase("N/A")) {
            return;
        }

        // Reads m_nullable as it stands at the time of this call, so NULL is accepted only if
        // nullability was already set to true.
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
        } else if (inputDefault.equalsIgnoreCase(currentTimestampS)) {
            // Keeps the caller's casing, which is why getDBMSSpecificDefault compares it without
            // regard to case.
            defaultValue = inputDefault;
        } else {
            // Verify the default value is in the appropriate format
            RE timestampRegExp = null;
            // The regular-expression check is optional. If the pattern fails to compile, the stack
            // trace is printed and control falls through to the Timestamp.valueOf check, which
            // always runs.
            if (ParametersLoader.getInstance().shouldUseRE()) {
                try {
                    timestampRegExp = new RE(timestampRegExpS);
                    if (!timestampRegExp.match(inputDefault)) {
                        DdmlLogger.println(
                                "Error: default attribute value: \"" +
                                inputDefault + "\"" +
                                " of the data type " + "TIMESTAMP" +
                                " conflicts with the format:\"yyyy-mm-dd hh:mm:ss.fffffffff\"" +
                                ".");
                        valid = false;
                        timestampRegExp = null;
                        return;
                    }
                } catch (RESyntaxException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Timestamp.valueOf throws IllegalArgumentException for text that is not
                // yyyy-[m]m-[d]d hh:mm:ss[.f...]. Only a literal that survives both checks is
                // stored below.
                Timestamp.valueOf(inputDefault);
            } catch (IllegalArgumentException e) {
                DdmlLogger.println(
                        "Error: default attribute value: \"" +
                        inputDefault + "\"" +
                        " of the data type " + "TIMESTAMP" +
                        " is not a valid.");
                valid = false;
                timestampRegExp = null;
                return;
            }
            timestampRegExp = null;
            defaultValue = inputDefault;
        }
    }

    /** @see Column#getDataType() */
    public String getDataType() {
        return "TIMESTAMP";
    }

    /** @see Column#requiresDataLength() */
    public boolean requiresDataLength() {
        return false;
    }

    /** @see Column#getDBMSSpecificDefault(String, String) */
    public String getDBMSSpecificDefault(String dbms, String version) {
        // No default yields an empty clause, and NULL is emitted unchanged for every database.
        if (getDefault() == null) {
            return "";
        } else if (getDefault().equalsIgnoreCase("NULL")) {
            return " DEFAULT " + getDefault();
        }

        // CURRENT TIMESTAMP maps to each database's own current-time expression. Any other dbms
        // falls through to the final return null.
        if (defaultValue.equalsIgnoreCase("CURRENT TIMESTAMP")) {
            if (dbms.equalsIgnoreCase("oracle")) {
                return " DEFAULT SYSDATE";
            } else if (dbms.equalsIgnoreCase("udb")) {
                return " DEFAULT CURRENT TIMESTAMP";
            } else if (dbms.equalsIgnoreCase("mssql")) {
                return " DEFAULT GETDATE()";
            }
        } else {
            Timestamp ts = null;
            boolean validTimestamp = true;
            try {
                // Parsing again and using toString normalizes the literal. For example, "2004-1-5
                // 10:20:30" becomes "2004-01-05 10:20:30.0", which splits on '-', ' ', ':' and '.'
                // into the tokens 2004, 01, 05, 10, 20, 30 and 0.
                ts = Timestamp.valueOf(defaultValue);
            } catch (IllegalArgumentException e) {
                validTimestamp = false;
            }
            // If the parse failed, the string is empty, so every token branch below marks the
            // timestamp invalid.
            String tsStr = (ts == null ? "" : ts.toString());

            StringTokenizer st = new StringTokenizer(tsStr, "- :.");
            String year = null, month = null, day = null, hour = null, minute = null, second = null, nano = null;
            if (st.hasMoreTokens()) {
                year = st.nextToken();
            } else {
                validTimestamp = false;
            }

            if (st.hasMoreTokens()) {
                month = st.nextToken();
            } else {
                validTimestamp = false;
            }

            if (st.hasMoreTokens()) {
                day = st.nextToken();
            } else {
                validTimestamp = false;
            }

            if (st.hasMoreTokens()) {
                hour = st.nextToken();
            } else {
                validTimestamp = false;
            }

            if (st.hasMoreTokens()) {
                minute = st.nextToken();
            } else {
                validTimestamp = false;
            }

            if (st.hasMoreTokens()) {
                second = st.nextToken();
            } else {
                validTimestamp = false;
            }

            if (st.hasMoreTokens()) {
                // Right-pads the fraction to nine digits, so "5" becomes "500000000". udb then
                // takes six digits (microseconds) and mssql takes three (milliseconds).
                nano = st.nextToken() + "000000000";
                nano = nano.substring(0, 9);
            } else {
                validTimestamp = false;
            }

            // Clears valid and returns null instead of emitting a malformed DEFAULT clause.
            if (!validTimestamp) {
                DdmlLogger.println(
                        "Internal Error: setDefault did not recognize an invalid timestamp.");
                valid = false;
                return null;
            }

            // Oracle drops the fraction. For example: " DEFAULT TO_DATE('2004-01-05
            // 10:20:30','yyyy-mm-dd hh24:mi:ss')".
            if (dbms.equalsIgnoreCase("oracle")) {
                return " DEFAULT TO_DATE('" +
                year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second +
                        "','yyyy-mm-dd hh24:mi:ss')";
            } else if (dbms.equalsIgnoreCase("udb")) {
                // The udb literal uses dashes and dots. For example: " DEFAULT
                // '2004-01-05-10.20.30.500000'".
                return " DEFAULT '" + year + "-" + month + "-" + day + "-" + hour + "." + minute + "." + second + "." + nano.substring(0, 6) + "'";
            } else if (dbms.equalsIgnoreCase("mssql")) {
                /*
                *  MS-SQL timestamp constant format is in the following:
                *  'yyyy-mm-dd hh:mm:ss.milli_seconds'
                */
                return " DEFAULT '" + year + '-' + month + '-' + day + ' ' + hour + ':' + minute + ':' + second + '.' +
                        nano.substring(0, 3) + "'";
            }
        }

        // Reached when dbms is none of the three handled names.
        return null;
    }

    /** @see Column#getDBMSSpecificOnlyDataType(String, String) */
    public String getDBMSSpecificOnlyDataType(String dbms, String version) {
        // Oracle's DATE holds no fractional seconds, matching the fraction-free Oracle default
        // above. An unknown dbms yields null.
        if (dbms.equalsIgnoreCase("oracle")) {
            return "DATE";
        } else if (dbms.equalsIgnoreCase("udb")) {
            return "TIMESTAMP";
        } else if (dbms.equalsIgnoreCase("mssql")) {
            return "DATETIME";
        }
        return null;
    }

    /** @see Column#getDBMSSpecificDataType(String, String) */
    public String getDBMSSpecificDataType(String dbms, String version) {
            // The full type has no length or suffix, so it is the same as the bare type.
            return getDBMSSpecificOnlyDataType(dbms, version);
    }
}
