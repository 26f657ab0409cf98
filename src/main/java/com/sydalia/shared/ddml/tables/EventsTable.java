/*
 * Describes an events table, a non-statistics table that sets its own type name and file-group
 * element name. It also names two patterns: one that names must match, and an exclusion pattern
 * for PW_ names ending in an underscore and a single letter.
 */
package com.sydalia.shared.ddml.tables;

import org.jdom.Element;
import org.jdom.JDOMException;

public class EventsTable extends NonStatisticsTable
{

  private static final String eventsTableNameRegExpS        = "^PW_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$";
  private static final String excludeEventsTableNameRegExpS = "^PW_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_[H|T|D|W|M|B]$";


  public EventsTable(Element inputTable) throws JDOMException
  {
    super(inputTable);
  }


  protected void setName(String inputName)
  {
    // Both patterns are assigned before the parent setName runs.
    tableNameRegExpS = eventsTableNameRegExpS;
    excludeTableNameRegExpS = excludeEventsTableNameRegExpS;
    super.setName(inputName);
  }



  public String getTableType()
  {
    return "EVENTS";
  }


    protected String getTableTypeElementName()
    {
        return "events-fg-name";
    }

}
