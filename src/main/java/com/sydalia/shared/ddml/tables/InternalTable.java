package com.sydalia.shared.ddml.tables;

import org.jdom.Element;
import org.jdom.JDOMException;

public class InternalTable extends NonStatisticsTable
{
  public InternalTable(Element inputTable) throws JDOMException
  {
    super(inputTable);
  }


  /**
   * Performs limited validation for the HISTORY tables PS_OR_xxx_PREV, PS_OR_xxx_CONTROL,
   * PS_OR_xxx_LOG, PS_OR_xxx_OVER_TIME and for TUNER tables.
   * @param table the table definition element
   * @throws JDOMException
   */
  protected void validate(Element table) throws JDOMException
  {
    // limitedValidation is decided before super.validate runs.
    if(table.getAttributeValue("type").equalsIgnoreCase("HISTORY"))
    {
      String tableName = table.getAttributeValue("name");
      // Only HISTORY tables whose names start with PS_OR and end in _PREV, _CONTROL, _LOG or
      // _OVER_TIME get limited validation. Other HISTORY tables are validated in full, and TUNER
      // tables always get limited validation.
      if (tableName != null &&
          tableName.startsWith("PS_OR") && // History
          (tableName.endsWith("_PREV") ||
           tableName.endsWith("_CONTROL") ||
           tableName.endsWith("_LOG") ||
           tableName.endsWith("_OVER_TIME")))
      {
        limitedValidation = true;
      }     
    }
    else if (table.getAttributeValue("type").equalsIgnoreCase("TUNER"))
    {
      limitedValidation = true;
    }

    super.validate(table);
  }


    public String getTableType()
  {
    return "INTERNAL";
  }

    protected String getTableTypeElementName()
    {
        return "internal-fg-name";
    }

}
