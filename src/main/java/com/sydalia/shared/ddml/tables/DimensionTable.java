/*
 * Describes a dimension table as a non-statistics table whose name must match a dimension pattern,
 * and whose validation adds three steps after the parent's own validation. It forces the large
 * tablespace size and sets the tablespace again. It checks that the mandatory hash and
 * received-timestamp columns exist with the expected type, length and nullability. It then adds a
 * unique primary index on the hash column if no index of that name exists yet. Each failure is
 * logged and clears the inherited valid flag instead of throwing, so all problems in one table are
 * reported together.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;

import org.jdom.Element;
import org.jdom.JDOMException;

public class DimensionTable extends NonStatisticsTable
{
  /**
   * Accepted names are a two-letter PS or PW prefix, a four-character group and a
   * 2-to-22-character suffix, joined by underscores.
   */
  private static final String dimensionTableNameRegExpS = "^P[S|W]_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$";
  public static final String HASH_VALUE_COL            = "HASH";
  public static final String RECIEVED_TIMESTAMP_COL    = "RECIEVED_TIMESTAMP";

  /**
   * One row per mandatory column, in the order given by the header comment. The name is only the
   * suffix: the check prepends the table shortcut, so with shortcut ABCD the first row is looked
   * up as ABCD_HASH.
   */
  protected static String[][] dimensionMandatoryColumns = {
      // columnName,                    dataType,  dataLength, dataPrecision, nullable
      { HASH_VALUE_COL                , "INTEGER" ,        "19",      "19",  "FALSE"},
      { RECIEVED_TIMESTAMP_COL        , "TIMESTAMP" ,    "DATE",       null,  "FALSE"},
   };



  public DimensionTable(Element inputTable) throws JDOMException
  {
    super(inputTable);
  }

  public String getTableType()
  {
    return "DIMENSION";
  }

  protected void validate(Element table) throws JDOMException
  {
    super.validate(table);

    // This replaces any tablespace-size attribute that the NonStatisticsTable constructor applied,
    // so every dimension table gets the large size, and the tablespace is then set again after the
    // new size.
    setTablespaceSize("large");
    setTablespace();

    // Runs after the parent's validation, because it reads getShortcut() and getColumn().
    checkColumnsValidity(dimensionMandatoryColumns);


    // Create a unique primary index on the HASH column
    Element uniqueIndex       = new Element("index-definition");
    // With shortcut ABCD this gives the index name IW_ABCD_HASH on the column order "ABCD_HASH
    // ASC".
    String indexName          = "IW_" + getShortcut() + "_" + HASH_VALUE_COL;
    uniqueIndex.setAttribute("name", indexName);
    uniqueIndex.setAttribute("unique", "TRUE");
    uniqueIndex.setAttribute("primary", "TRUE");
    uniqueIndex.setAttribute("clustered", "FALSE");
    uniqueIndex.setAttribute("mssql-additional-clause", "IGNORE_DUP_KEY");
    uniqueIndex.setAttribute("columns-order", getShortcut() + "_" + HASH_VALUE_COL + " ASC");

    Index ind = IndicesFactory.createIndex(uniqueIndex, this);
    // The index is always built, but it is added only when getIndex finds no index of this name
    // for the current DBMS, so the hash index is never listed twice.
    Index existInd = getIndex(indexName, getDbms());
    if (existInd == null) {
      indices.add(ind);
    }

  }

  /**
   * Uses the dimension table name pattern when validating the table name.
   * @param inputName  - the given name
   */
  protected void setName(String inputName)
  {
    // The pattern field is assigned before delegating, so that the parent's name handling uses the
    // dimension pattern.
    tableNameRegExpS = dimensionTableNameRegExpS;
    super.setName(inputName);    
  }


  /**
   * Checks that the table contains the mandatory columns with the expected
   * data type, data length and nullability.
   * @param columnsData - rows of column name, data type, data length, data precision and nullable
   */
  private void checkColumnsValidity(String[][] columnsData)
  {
    // The loop does not stop at the first error. A missing column skips the type, length and null
    // checks for that row, while a present column can report all three.
    for (int i = 0; i < columnsData.length; i++)
    {
      Column currentColumn = getColumn(getShortcut() +  "_" + columnsData[i][0]);
      if (currentColumn == null)
      {
        DdmlLogger.println("Error: The "
                           + getTableType() + " Table \""
                           + getName() + "\" must include the \""
                           + getShortcut() + "_" + columnsData[i][0] + "\" column.");
        valid = false;
      }
      else
      {
        if (!currentColumn.getDataType().equals(columnsData[i][1]))  // wrong data type
        {
          DdmlLogger.println("Error: The column \""
                             + currentColumn.getName()
                             + "\" in " + getTableType()
                             + " Table \"" + getName()
                             + "\" must be of data type \""
                             + columnsData[i][1] + "\".");
          valid = false;
        }

        // The length is compared only for columns that require one. The expected value is parsed
        // from the row, for example 19 for the HASH column.
        if (currentColumn.requiresDataLength() && (currentColumn.getDataLength().intValue() != Integer.parseInt(columnsData[i][2])))
        {
          DdmlLogger.println("Error: The data length of column \""
                             + currentColumn.getName()
                             + "\" in " + getTableType()
                             + " Table \"" + getName()
                             + "\" should be \"" + columnsData[i][3] + "\".");
          valid = false;
        }

        // The row holds "FALSE", so a mandatory column that is declared nullable fails this check.
        if (currentColumn.isNullable() != BooleanUtil.convertBooleanStringToBoolean(columnsData[i][4]))
        {
          DdmlLogger.println("Error: The column \"" + currentColumn.getName()
                             + "\" must " + (currentColumn.isNullable() ? "not" : "")
                             + " accept nulls.");
          valid = false;
        }
      }
    }
  }

    protected String getTableTypeElementName()
    {
        return "sts-fg-name";
    }

}
