package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

// This class is for process varchar data type
public class VarcharColumn extends Column
{

  public VarcharColumn(Element inputColumn, Table inputMotherTable)
      throws JDOMException {
	super(inputColumn, inputMotherTable);
  }
  /**
   * Constractor for column
   *
   */
  public VarcharColumn(){}
  /**
   * Each failure logs, clears valid and returns, so later checks on that input are skipped. A
   * scale attribute is never allowed for VARCHAR.
   */
  protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale) {

    if (inputDataType == null) {
      DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
      valid = false;
      return;
    }
    if (!inputDataType.equalsIgnoreCase("VARCHAR")) {
      DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + "\" received in Column derived class: \"" + getClass().getName() + "\".");
      valid = false;
      return;
    }
    dataType = inputDataType;

    try {
      // A missing data-length also lands in the catch, because Integer.parseInt(null) throws
      // NumberFormatException.
      dataLength = Integer.parseInt(inputDataLength);
    }
    catch (NumberFormatException e) {
      DdmlLogger.println("Error: Encountered non numeric or non integer " + "data-length" + " value: " + inputDataLength + ".");
      valid = false;
      return;
    }

    if (inputDataScale != null) {
      DdmlLogger.println("Error: Data type " + dataType + " should not have the " + "data-scale" + " attribute.");
      valid = false;
      return;
    }

  }


  public void setDefault(String inputDefault) {

    // Null clears any earlier default, while "N/A" below leaves the current default untouched.
    if (inputDefault == null) {
      defaultValue = null;
      return;
    }
    if (inputDefault.equalsIgnoreCase("N/A")) {
      return; // we treat this as if nothing were entered
    }
    // The NULL keyword is kept as the literal text "NULL" and is allowed only on a nullable
    // column.
    if (inputDefault.equalsIgnoreCase("NULL")) {
      if (m_nullable) {
        defaultValue = "NULL";
        return;
      }
      DdmlLogger.println("Error: Column " + name + " is not nullable while default is \"" + inputDefault + "\".");
      valid = false;
      return;
    }
    // Relies on setDataTypeAndLength having set dataLength first. The length is counted in
    // characters, so with data-length 5 the default "abcdef" (6) is rejected.
    if(inputDefault.length()>dataLength.intValue()) {
      DdmlLogger.println("Error: " + "default"
                           + " attribute value: \"" +
                           inputDefault + "\" is longer than specified "
                           + "data-length" + " attribute value: " + dataLength + ".");
      valid = false;
      return;

    }
    defaultValue = inputDefault;
  }

  /**
   *
   * @return String - as the data type of this class
   */
  public String getDataType() {
    return "VARCHAR";
  }

  /**
  * @return dataType VARCHAR is variable length
  */
  public boolean requiresDataLength() {
    return true;
  }

  public String getDBMSSpecificDefault(String dbms, String version) {
    if (getDefault() == null) {
      return "";
    }
    // NULL is emitted unquoted as a keyword; any other value is single-quoted, e.g. abc gives "
    // DEFAULT 'abc'".
    if (getDefault().equalsIgnoreCase("NULL")) {
      return " DEFAULT " + getDefault();
    }
    return " DEFAULT '" + getDefault() + "'";
  }

  /**
   * Get name of the data type as supported by specific data base management system. This is only the data name, without the data length.
   * @param dbms String holding dbmss name.
   * @param version String holding dbms version that matches specific software version string.
   * @return String representing the specific data type.
   */

  public String getDBMSSpecificOnlyDataType(String dbms, String version) {
    // The name match is case-insensitive and dbms must be non-null. Oracle gets VARCHAR2 and every
    // other DBMS gets VARCHAR.
    if (dbms.equalsIgnoreCase("oracle")) {
      return "VARCHAR2";
    }
    return "VARCHAR";

  }

  public String getDBMSSpecificDataType(String dbms, String version) {
    // For example, length 20 on Oracle gives "VARCHAR2(20)".
    return getDBMSSpecificOnlyDataType(dbms, version) +"(" + getDataLength() + ")" ;
  }

}
