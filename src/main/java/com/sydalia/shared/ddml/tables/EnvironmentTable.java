/*
 * Describes an environment table, a statistics table that sets its own type name and file-group
 * element name. On mssql only, it adds a non-clustered unique primary key over the
 * received-timestamp, timestamp and rowid columns.
 */
package com.sydalia.shared.ddml.tables;

import org.jdom.Element;
import org.jdom.JDOMException;

public class EnvironmentTable  extends StatisticsTable
{
  public EnvironmentTable(Element inputTable) throws JDOMException
  {
    super(inputTable);
  }


  /**
   * Builds the rowid primary key definition on mssql DB.
   * @return the index definition element, or null for other dbms
   */
  protected Element getRowidPrimaryKey(String dbms) throws JDOMException {
    Element rowid = null;
    // The comparison is case-sensitive, so any value other than exactly "mssql" returns null and
    // no key is built.
    if (dbms.equals("mssql")) {
      rowid = new Element("index-definition");
      rowid.setAttribute("name", "IW_" + getShortcut() + "_PK1");
      rowid.setAttribute("unique", "TRUE");
      rowid.setAttribute("primary", "TRUE");
      rowid.setAttribute("columns-order", getShortcut() + "_RECIEVED_TIMESTAMP ASC "
                                          + getShortcut() + "_TIMESTAMP ASC "
                                          + getShortcut() + "_ROWID ASC ");
      rowid.setAttribute("clustered", "FALSE");
    }
    return rowid;
  }                                 


  public String getTableType()
  {
    return "ENVIRONMENT";
  }


    protected String getTableTypeElementName()
    {
        return "environment-fg-name";
    }

}
