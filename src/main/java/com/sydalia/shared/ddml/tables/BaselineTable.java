package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.columns.StatisticableColumn;
import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.ddml.views.ViewsFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.JDOMException;

/** This class reads, validates and process the Baseline table definition from the Ddml input file.
 * Additionally it add the additional views to the baseline table definitions.
 */
public class BaselineTable extends Table {

  /** The regular expression representing the Baseline table name.
	The name starts with <code>PW_</code>, followed by a 4 character identifier,
	an underscore and a part of 2 to 20 characters containing: _,0-9 and A-Z letters.
	Baseline tables end with 
	<code>_B</code> (without quotes).
	*/
  public static final String baselineTableNameRegExpS = "^PW_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_B$";
  protected boolean useInstanceId = true;
  private ArrayList<View> views = null;
  /**
   * Shared by every BaselineTable in the JVM and never cleared here. An identifier index name
   * registered by one table is skipped for any later table that generates the same name.
   */
  static public HashSet<String> baselineIndexes = new HashSet<String>();
  /** The constructor.
	@param inputTable The Table from the input file.
	@param originalTableName The original table name; names ending with T or S also get a timeslice view.
	 */
  public BaselineTable(Element inputTable,String originalTableName) throws JDOMException {
    // The input element must carry a "type" attribute and a "baseline" child. Otherwise the equals
    // call and the two getChild lookups below throw NullPointerException.
    super(inputTable);
    if (inputTable.getAttributeValue("type").equals("ENVIRONMENT")) 
      useInstanceId = false;
    // the storage clause for this baseline table
    setOracleStorageClause(inputTable.getChild("baseline").getAttributeValue("oracle-storage-clause"));
    // the additional clause for this baseline table
    setOracleAdditionalClause(inputTable.getChild("baseline").getAttributeValue("oracle-additional-clause"));
    // This must run before the three columns below are added. They are created with type OTHER
    // too, so removing afterwards would delete them again.
    removeOtherolumns();
    try {
      // add the additional required columns
      addColumnElement(shortcut+"_PWBL_BASELINE_ID", "INTEGER", "9", "FALSE");
      addColumnElement(shortcut+"_DAY", "INTEGER", "9", "FALSE");
      addColumnElement(shortcut+"_DAY_TYPE", "VARCHAR", "1", "FALSE");
    } catch (InvalidColumnTypeException e) {
      DdmlLogger.println("Exception:" +e.toString());
      e.printStackTrace();
    }
    // remove the valid time column
    removeTimestampColumn();
    // Runs after the first DATE-typed column has been dropped. Defaults survive only on TIMESTAMP
    // data types.
    removeDefaultValues();
    // remove all the indexes
    indices.clear();
    // generate the basic indexes
    generateIndexes();
	// Views are built last because each one reads m_columns at creation time. This order is also
	// the order of the views in the generated DDL.
	views = new ArrayList<View>();
	addHourlyView(fixViewName(m_name + "H"));
	addHourlyGroupView(fixViewName(m_name + "G"));
	addDaylyView(fixViewName(m_name + "D"));
	addWeeklyView(fixViewName(m_name + "W"));
	addMonthlyView(fixViewName(m_name + "M"));
	addQuarterlyView(fixViewName(m_name + "Q"));
    // Only the timeslice view depends on the original name, not on the baseline name.
    if (originalTableName.endsWith("T") || originalTableName.endsWith("S"))
      addTimesliceView(fixViewName(m_name + "T"));
  }


  /** This method adds an "filterable" attribute
 * @return the list of valid attributes for the baseline table
 */
protected List<String> getValidAttributesNames(){
	  	List<String> addValidAttribute=super.getValidAttributesNames();
	  	addValidAttribute.add("filterable");
	    return addValidAttribute;
	}

/** This method removes the valid time column from the baseline table
 */
protected void removeTimestampColumn(){
        StatisticableColumn c;
        for(int i=0; i <m_columns.size(); i++) {
          // get the current column
          c=(StatisticableColumn)m_columns.get(i);
          // Only the first column whose statistic type is DATE is removed; later DATE columns
          // stay.
          if (c.getType().equals("DATE")) {
            // remove the current column
            m_columns.remove(i);
            // no need to continue
            break;
          }

	}
}

  /** This method removes the columns of type "OTHER" of the baseline table.
  The columns added to the baseline table definition internally will receive the type "OTHER".
  */
  protected void removeOtherolumns(){
    StatisticableColumn c;
    for(int i=0; i <m_columns.size(); i++) {
      // get the current column
      c=(StatisticableColumn)m_columns.get(i);
      // After a removal the next column shifts into slot i, so i is stepped back to examine it
      // too.
      if (c.getType().equals("OTHER")) {
        // remove the current column
        m_columns.remove(i);
        // decrement the counter
        i--;
      }
    }
  }

  /** This method removes all the DEFAULT VALUES from the different columns of the baseline table
   */
  protected void removeDefaultValues() {
    Column c;
    for(int i=0; i <m_columns.size(); i++) {
      c = m_columns.get(i);
      if (!c.getDataType().equals("TIMESTAMP")) 
        c.setDefault(null);
    }
  }

  /** This method add the Timeslice view to the baseline table view definitions list.
  @param name The name of the new view.
   */
  protected void addTimesliceView(String name) throws JDOMException {
    // prepare the view header
    Element view ;
    view = new Element("view-definition");
    view.setAttribute("name", name);
    StringBuffer view_header = new StringBuffer();
    for(int i=0; i < m_columns.size(); i++){
	    	StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    		view_header.append(c.getName()).append(" ");
    	}
        
    view.setAttribute("view-columns", view_header.toString());
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    for(int i=0; i < m_columns.size(); i++){
      if (i > 0)
        select_header.append(",\n");
      StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
      String type = c.getType();
      String colName = c.getName();
      // SUM columns become a rate per 15 minutes. For example, 300 over 120 minutes gives
      // 300/(120/15) = 37.5. The minutes column itself is left as is, since dividing it by itself
      // would give a constant. The cast to float keeps, say, 10/15 from truncating to 0.
      if (type.equals("SUM") && !colName.equals(shortcut+"_MINUTES_COUNT_SUM")) 
        select_header.append(colName).append("/ ({pss cast(float,").append(shortcut).append("_MINUTES_COUNT_SUM )}/15)");
      else 
        select_header.append(colName).append(" ");
      
    }
    select_header.append(" FROM ").append(m_name).append(" ");
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");
    // add the new view
    addView(view);
  }

  /** This method add the Hourly view to the baseline table view definitions list.
  @param name The name of the new view.
   */
  protected void addHourlyView(String name) throws JDOMException {
    // prepare the view header
    Element view ;
    view = new Element("view-definition");
    view.setAttribute("name", name);
    StringBuffer view_header = new StringBuffer();
    for(int i=0; i < m_columns.size(); i++){
	    	StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    		view_header.append(c.getName()).append(" ");
    	}
    view.setAttribute("view-columns", view_header.toString());
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    for(int i=0; i < m_columns.size(); i++){
      if (i > 0)
        select_header.append(",\n");
      StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
      String type = c.getType();
      String colName = c.getName();
      // Rate per hour: a SUM of 300 over 120 minutes gives 300/(120/60) = 150. The float cast
      // keeps 30 minutes at 0.5 hours instead of 0.
      if (type.equals("SUM") && !colName.equals(shortcut+"_MINUTES_COUNT_SUM")) 
        select_header.append(colName).append("/ ({pss cast(float,").append(shortcut).append("_MINUTES_COUNT_SUM)} /60)");
      else 
        select_header.append(colName).append(" ");
      
    }
    select_header.append(" FROM ").append(m_name).append(" ");
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");
    // add the new view
    addView(view);
  }

  /** This method add the Hourly group view to the baseline table view definitions list.
  @param name The name of the new view.
   */
  protected void addHourlyGroupView(String name) throws JDOMException {
    // prepare the view header
    Element view ;
    view = new Element("view-definition");
    view.setAttribute("name", name);
    StringBuffer view_header = new StringBuffer();
    for(int i=0; i < m_columns.size(); i++){
	    	StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
    		view_header.append(c.getName()).append(" ");
    	}
    view.setAttribute("view-columns", view_header.toString());
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    for(int i=0; i < m_columns.size(); i++){
      if (i > 0)
        select_header.append(",\n");
      StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
      String type = c.getType();
      String colName = c.getName();
      // Rate per 240-minute block: a SUM of 300 over 120 minutes gives 300/(120/240) = 600.
      if (type.equals("SUM") && !colName.equals(shortcut+"_MINUTES_COUNT_SUM")) 
        select_header.append(colName).append("/ ({pss cast(float,").append(shortcut).append("_MINUTES_COUNT_SUM)} /240)");
      else 
        select_header.append(colName).append(" ");
      
    }
    select_header.append(" FROM ").append(m_name).append(" ");
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");
    // add the new view
    addView(view);
  }

  /** This method add the Dayly view to the baseline table view definitions list.
  @param name The name of the new view.
   */
  protected void addDaylyView(String name) throws JDOMException {
    // prepare the view header
    Element view ;
    view = new Element("view-definition");
    view.setAttribute("name", name);
    StringBuffer view_header = new StringBuffer();
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    // No aggregation: every column is copied one to one.
    for(int i=0; i < m_columns.size(); i++){
      if (i > 0)
        select_header.append(",\n");
      // add the current column names to the view columns
      StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
      view_header.append(c.getName()).append(" ");
      // add the current column to the select definition
      select_header.append(c.getName()).append(" ");
    }
    view.setAttribute("view-columns", view_header.toString());

    select_header.append(" FROM ").append(m_name).append(" ");
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");
    // add the new view
    addView(view);
  }

  /** This method add the Weekly view to the baseline table view definitions list.
  @param name The name of the new view.
   */
  protected void addWeeklyView(String name) throws JDOMException {
    // prepare the view header
    Element view ;
    view = new Element("view-definition");
    view.setAttribute("name", name);
    StringBuffer view_header = new StringBuffer();
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    String group_header = " GROUP BY ";
    boolean group_added = false;
    for(int i=0; i < m_columns.size(); i++){
      StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
	   view_header.append(c.getName()).append(" ");
      if (i > 0)
          select_header.append(",\n");
      String type = c.getType();
      String colName = c.getName();
      // The minutes column fails this test and falls through to the GROUP BY branch. CONTINUED and
      // NOT_ENDED are averaged like AVG.
      if (type.equals("SUM") && !colName.equals(shortcut+"_MINUTES_COUNT_SUM")) 
		  select_header.append("SUM(").append(colName).append(") ");
      else if (type.equals("AVG") || type.equals("CONTINUED") || type.equals("NOT_ENDED")) 
		  select_header.append("AVG(").append(colName).append(") ");
      else if (type.equals("MIN")) 
		  select_header.append("MIN(").append(colName).append(") ");
      else if (type.equals("MAX")) 
		  select_header.append("MAX(").append(colName).append(") ");
      else {
        // add the current column to the select definintion
        select_header.append(colName).append(" ");
        // add the current column to the group 
        if (group_added) group_header = group_header+",";
        // A comma is written before every grouped column except the first. group_added tracks
        // whether one has been written.
        group_header = group_header + colName + " ";
        group_added = true;
      }
    }
    view.setAttribute("view-columns", view_header.toString());
    for(int i=0; i < m_columns.size(); i++){
    }

    select_header.append(" FROM ").append(m_name).append(" ").append(group_header);
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");
    // add the new view
    addView(view);
  }

  /** This method add the Monthly view to the baseline table view definitions list.
  @param name The name of the new view.
   */
  protected void addMonthlyView(String name) throws JDOMException {
    // prepare the view header
    Element view ;
    view = new Element("view-definition");
    view.setAttribute("name", name);
    StringBuffer view_header = new StringBuffer();
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    StringBuffer group_header = new StringBuffer().append(" GROUP BY ");
    StringBuffer where_clause = new StringBuffer().append(" WHERE ");
    boolean group_added = false;
    for(int i=0; i < m_columns.size(); i++){
      StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
	  view_header.append(c.getName()).append(" ");
      if (i > 0)
          select_header.append(",\n");
      String type = c.getType();
      String colName = c.getName();
      // Each baseline row is joined to the PW_PWMO_MONTHS rows with the same weekday and weighted
      // by their PWMO_NUMBER.
      if (type.equals("SUM") && !colName.equals(shortcut+"_MINUTES_COUNT_SUM")) 
		  select_header.append("SUM(").append(colName).append("*PWMO_NUMBER) ");
      else if (type.equals("AVG") || type.equals("CONTINUED") || type.equals("NOT_ENDED")) 
		  select_header.append("SUM(").append(colName).append("*PWMO_NUMBER*").append(shortcut).append("_MINUTES_COUNT_SUM/60) ");
      else if (type.equals("MIN")) 
		  select_header.append("MIN(").append(colName).append(") ");
      else if (type.equals("MAX")) 
		  select_header.append("MAX(").append(colName).append(") ");
      else {
        // add the current column to the select definintion
        select_header.append(colName).append(" ");
        // add the current column to the group 
        if (group_added) group_header.append(",");
        group_header.append(colName).append(" ");
        group_added = true;
      }
    }
    // The join condition pairs the baseline day with PWMO_WEEKDAY; there are no other WHERE terms.
    where_clause.append(shortcut).append("_DAY = PWMO_WEEKDAY ");
    // add the valid time column
    view_header.append(shortcut).append("_TIMESTAMP ");
    // Adds the _TIMESTAMP column announced above: the first day of the month, built as
    // '<year>-<month>-01'. The leading comma is needed because the column list is already closed.
    select_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char(PWMO_MONTH)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
    // Must repeat the SELECT expression exactly, since it is not aggregated.
    group_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char(PWMO_MONTH)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
    view.setAttribute("view-columns", view_header.toString());

    select_header.append(" FROM ").append(m_name).append(",PW_PWMO_MONTHS ").append(where_clause).append(group_header);
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");
    // add the new view
    addView(view);
  }

  /** This method add the Quarterly view to the baseline table view definitions list.
  @param name The name of the new view.
   */
  protected void addQuarterlyView(String name) throws JDOMException {
    // prepare the view header
    Element view ;
    view = new Element("view-definition");
    view.setAttribute("name", name);
    StringBuffer view_header = new StringBuffer();
    StringBuffer select_header = new StringBuffer().append("SELECT ");
    StringBuffer group_header = new StringBuffer().append(" GROUP BY ");
    String where_clause = " WHERE ";
    boolean group_added = false;
    for(int i=0; i < m_columns.size(); i++){
	    StatisticableColumn c = (StatisticableColumn)m_columns.get(i);
	  view_header.append(c.getName()).append(" ");
      if (i > 0)
          select_header.append(",\n");
      String type = c.getType();
      String colName = c.getName();
      if (type.equals("SUM") && !colName.equals(shortcut+"_MINUTES_COUNT_SUM")) 
		  select_header.append("SUM(").append(colName).append("*PWMO_NUMBER) ");
      else if (type.equals("AVG") || type.equals("CONTINUED") || type.equals("NOT_ENDED")) 
		  select_header.append("SUM(").append(colName).append("*PWMO_NUMBER*").append(shortcut).append("_MINUTES_COUNT_SUM/60").append(") ");
      else if (type.equals("MIN")) 
		  select_header.append("MIN(").append(colName).append(") ");
      else if (type.equals("MAX")) 
		  select_header.append("MAX(").append(colName).append(") ");
      else {
        // add the current column to the select definintion
        select_header.append(colName).append(" ");
        // add the current column to the group 
        if (group_added) group_header.append(",");
        group_header.append(colName).append(" ");
        group_added = true;
      }
    }
    where_clause = where_clause + shortcut + "_DAY = PWMO_WEEKDAY ";
    // add the valid time column
    view_header.append(shortcut).append("_TIMESTAMP ");
    // Maps the month to the first month of its quarter with trunc((m-1)/3)*3+1. Month 8 gives
    // trunc(7/3)=2, so 2*3+1=7. Month 1 gives 1 and month 12 gives 10.
    select_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char({pss trunc((PWMO_MONTH-1)/3,0)}*3+1)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
    // Identical to the SELECT expression, as required for a non-aggregated column.
    group_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char({pss trunc((PWMO_MONTH-1)/3,0)}*3+1)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
    view.setAttribute("view-columns", view_header.toString());

    select_header.append(" FROM ").append(m_name).append(",PW_PWMO_MONTHS ").append(where_clause).append(group_header);
    view.setAttribute("as-query", select_header.toString());
    view.setAttribute("type", "INTERNAL");
    // add the new view
    addView(view);
  }

  /** This method add a view to the baseline table view definitions list.
  @param view An Element containing the new view.
   */
  protected void addView(Element view) throws JDOMException {

    View v = ViewsFactory.createView(view) ;
    // A null or invalid view marks the whole table invalid. An invalid view is still kept; a null
    // one is not.
    if (v == null || !v.isValid() ) 
      valid = false;
    if (v != null)
		views.add(v);
  }

  /** Names longer than 30 characters lose the character at position 28. */
  protected String fixViewName(String name) {
    // Only one character is removed whatever the length. A 31-character name comes back with 30, a
    // 32-character one with 31.
    if (name.length() > 30) {
      String prefix = name.substring(0,28);
      String postfix = name.substring(29);
      return prefix+postfix;
    } else {
      return name;
    }
  }
  /** This method creates all the atomic indexes for the table.
  After that is possible to add new indexes for some specific type of columns.
  This method should be rewritten for every specialized Table class.
  */
  protected void generateIndexes() throws JDOMException {

	  int i;
	  // indices must begin with IS_
	  String indName="", indCol="" ;

	  for (i = 0; i < m_columns.size(); i++) {
          int indexDataLength=0;
          Column cTemp = m_columns.get(i);
          if (cTemp.getDataLength()!=null)
          {
              // Estimated index size is the column length plus 11 bytes. A VARCHAR of 889 reaches
              // 900 and is not indexed on mssql.
              indexDataLength= 11+cTemp.getDataLength().intValue();
          }
		  StatisticableColumn c = (StatisticableColumn)cTemp;
		  String type = c.getType();
		  String num = ""+i;
        String name = c.getName();
		  // These columns already appear in every generated column list, so they get no index of
		  // their own. The position counter still advances.
		  if (name.endsWith("PWHG_ID") || name.endsWith("INSTANCE_ID")) continue;

		  while (num.length() < 2) num = "0"+num;
          // For a SQL server index = size of the index column + metadata bytes
          if (DdmlFileReader.dbms.equals("mssql")&&indexDataLength>=900)
          {
              DdmlLogger.println("Info: "+ "The index is not created on column "+c.getName()+" because its size exceeded 900 bytes.");
              }
		  else if (type.equals("IDENTIFIER")) {			  
		  	  // Identifier columns are made nullable as a side effect of indexing them.
		  	  c.setNullable(true);
		  	  // Order is instance, identifier, PWHG id, day, day type. ENVIRONMENT tables leave
		  	  // out the instance column.
		  	  indCol = shortcut+"_PWII_INSTANCE_ID ASC " + (c.getName())+ " ASC " + shortcut+"_PWHG_ID ASC " +shortcut+"_DAY ASC "+ shortcut+"_DAY_TYPE ASC ";
			  if (!useInstanceId)
			  	indCol = c.getName()+ " ASC " + shortcut+"_PWHG_ID ASC "+ shortcut+"_DAY ASC "+ shortcut+"_DAY_TYPE ASC ";

			  // The column name must have at least 5 characters or substring throws. For
			  // "ABCD_CELLNAME" at position 3 the name is IS_<shortcut>_CELLNA03_B.
			  indName = "IS_"+ shortcut +"_"+name.substring(5,Math.min(11,c.getName().length()))+num+"_B";

			  // the name and the columns must be unique
			  if (!baselineIndexes.contains(indName)){
			   	// The name is registered only after the index is added, so each name is added once
			   	// per JVM run.
			   	addIndex(indName,indCol);
			  	baselineIndexes.add(indName);
			  }
		  }
	  }
	  // atomic index
	  indCol = shortcut+"_PWII_INSTANCE_ID ASC " + shortcut+"_PWHG_ID ASC " +shortcut+"_DAY ASC "+ shortcut+"_DAY_TYPE ASC ";
	  if (!useInstanceId)
	  	indCol = shortcut+"_PWHG_ID ASC "+ shortcut+"_DAY ASC "+ shortcut+"_DAY_TYPE ASC ";
	  // i equals the column count here. With 12 columns the name is IS_<shortcut>_INSTANCE12_B.
	  addIndex("IS_"+ shortcut+"_INSTANCE"+i+"_B",indCol);
  }

  /** This method adds one index to the table.
  @param indName The name of the index that will be added.
  @param columnOrder The columns of the index
   */
  protected void addIndex(String indName,String columnOrder) throws JDOMException {

	Element index ;
	index = new Element("index-definition");
  	index.setAttribute("name",indName);
  	index.setAttribute("unique","FALSE");
  	index.setAttribute("primary","FALSE");
	index.setAttribute("columns-order",columnOrder);
	// Without a table tablespace the index goes to "pw".
	if (tablespace != null) {
		index.setAttribute("tablespace",tablespace);
	} else
		index.setAttribute("tablespace", "pw");
	// An invalid index is still added, but the table is marked invalid.
	Index ind = IndicesFactory.createIndex(index,this);
	indices.add(ind);
	if (!ind.isValid())
	    	valid=false;
  }

  /** This method adds one column to the table definitions list.
  @param colName The name of the new column.
  @param dataType The data type.
  @param dataLength The data length.
  @param isNull True if column can be null.
   */
  protected void addColumnElement(String colName,String dataType,String dataLength,String isNull) throws InvalidColumnTypeException, JDOMException {
	  // build the new column element
	  Element colElement = new Element("column-definition");
      colElement.setAttribute("name",colName);
      colElement.setAttribute("data-type",dataType);
      colElement.setAttribute("data-length",dataLength);
      colElement.setAttribute("null",isNull);
	  // The OTHER type marks internally added columns: removeOtherolumns drops them, and the
	  // aggregating views group by them.
	  colElement.setAttribute("type", "OTHER");

	  Column col = ColumnsFactory.createColumn(colElement,this);
	  // A null column is silently ignored, and an invalid one is kept but marks the table invalid.
	  if (col != null) {
		m_columns.add(col);
		if (!col.isValid())
			valid=false;
	  }
  }

  /** This method reads the table name from the table element.
  After that it is validated.
  @param inputName The baseline table name read from the Ddml file.
   */
  protected void setName(String inputName) {
	// set the baseline table name regexp
    tableNameRegExpS = baselineTableNameRegExpS;
	// set the table name
    super.setName(inputName);
  }

  /** This method returns the table type attribute("BASELINE")
  @return The table type
   */
  public String getTableType() {
	return "BASELINE";
  }

  /** This method should be implemented in a specialized Table for every DBMS if
  some special table options are necessary.
  @param dbms The databases management system.
  @param version The version.
  @param usePartition True to use partition.
  @return An empty string for now
   */
  public String getDBMSSpecificPartitioning(String dbms,String version, boolean usePartition) {
		return "";
  }

  public Properties getColumnsType() {

	Properties cols = new Properties();
    for(int colCounter=0; colCounter<m_columns.size(); colCounter++) {
		// Keyed by column name, so a duplicate name keeps only the last type.
		cols.setProperty(m_columns.get(colCounter).getName(),((StatisticableColumn)m_columns.get(colCounter)).getType());
    }

	return cols;

  }

  /** This method extend the behavior of the parent and generates the CREATE TABLE scripts for the
  Baseline table and its views.
  @param dbms The databases management system.
  @param version The version.
  @param usePartition True to use partition.
  @param delimiter The statement delimiter for the generated CREATE TABLE script.
  @param indentation The indentation for the generated CREATE TABLE script.
  @param inScript True if the DBMS script must be generated (.sql file).
  @param tableName The real name of the table to be created.
  @param externalTable True if the table was marked externally
  @param installationType Type of installation
   */
  public String getDBMSSpecificDDL(String dbms,String version,boolean usePartition,String delimiter,String indentation,boolean inScript, String tableName, boolean externalTable, String installationType) {
	StringBuffer createTablesStrBuf=new StringBuffer();
    // The table DDL comes first, then each view preceded by the delimiter.
    createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms,version,usePartition,delimiter,indentation,inScript,tableName, externalTable, installationType));
	for (int i=0 ; i<views.size(); i++) {
      if (views.get(i) != null) {
        createTablesStrBuf.append(delimiter);
        createTablesStrBuf.append(views.get(i).getDBMSSpecificDDL(dbms, version,usePartition,delimiter,indentation,inScript,installationType));
    }
	}
	return createTablesStrBuf.toString();
  }

  /** This method generates the DROP ... commands to destroy the Baseline table and its views.
  @param dbms The databases management system.
  @param version The version.
  @param delimiter The statement delimiter for the generated DROP TABLE script.
  @param indentation The indentation for the generated CREATE TABLE script.
  @param inScript True if the DBMS script must be generated (.sql file).
  @param installationType Type of installation
   */
  public String getDBMSSpecificDropDDL (String dbms,String version,String delimiter,String indentation,boolean inScript, String installationType) throws SQLException {
	//drop views
	StringBuffer dropTable=new StringBuffer();
	// The table drop is emitted before the view drops.
	dropTable.append(super.getDBMSSpecificDropDDL(dbms,version,delimiter,indentation,inScript, installationType));
	for (int i=0 ; i<views.size(); i++) {
      if (views.get(i) != null) {
        dropTable.append(delimiter);
        dropTable.append(views.get(i).getDBMSSpecificDropDDL(dbms,version,delimiter,indentation,inScript, installationType));
      }
	}
	return dropTable.toString();
  }

  /** This method returns the name of the element holding the file group of this Baseline table.
  @return the element name.
   */
  protected String getTableTypeElementName() {
	return "baseline-fg-name";
  }

  /** This method extend the behavior of the parent and generates the DBMS specific "patch to upgrade the Table".
      The Table's views will also be upgraded.
  @param dbms The databases management system to which the DBMS specific "patch" is made.
  @param version The version of the table.
  @param usePartition True if partitioning is used.
  @param delimiter The statement delimiter in the DDL which is generated by this tool for the database ( * / ! ; etc)
  @param indentation The shift position used as an indentation for the table columns on the generated DDL.
  @param inScript True if writing to a file (.sql) instead of into the standard Output
  @param installationType Type of installation
  @param oldTable Used only in case of upgrade - the old table definition
  @param externalTable True if the table was marked externally
  @return DBMS SQL commands describing the "patch to upgrade the Table" (and its views)
   */
  public String getDBMSSpecificUpgradeDDL(String dbms,String version,boolean usePartition,String delimiter,String indentation,boolean inScript, String installationType, boolean externalTable, Table oldTable) {
	StringBuffer upgradeTablesStrBuf=new StringBuffer();
    upgradeTablesStrBuf.append(super.getDBMSSpecificUpgradeDDL(dbms,version,usePartition,delimiter,indentation,inScript,installationType, externalTable, oldTable));
	for (int i=0 ; i<views.size(); i++) {
      if (views.get(i) != null) {
        View currentView = views.get(i);
        View oldView = null;
        // Old views are looked up only when the old table is also a baseline table; otherwise each
        // view receives null.
        if (oldTable instanceof BaselineTable){
            oldView = ((BaselineTable)oldTable).getSameView(currentView);                
        }
        upgradeTablesStrBuf.append(currentView.getDBMSSpecificUpgradeDDL(dbms, version,usePartition,delimiter,indentation,inScript,installationType, oldView));
      }
	}
	return upgradeTablesStrBuf.toString();
  }

    /** This method returns, from 'views' field, the first entity that corresponds to the same entity like likeView.
     *  If there's no such entity returns null.
    @param likeView entity that we search with the same entity in views.
    @return the entity, from views, that corresponds to the same entity like likeView.
    */
    public View getSameView(View likeView){
        for (View view: views){
            // Names must match, and the DBMS must be equal unless the stored view has none. The
            // version check is made by this table against likeView. The first match wins.
            if (view.getName().equals(likeView.getName())&& (((view.getDbms()!=null)&&(view.getDbms().equals(likeView.getDbms())))||(view.getDbms()==null))&& isSameDBEntityVersion(likeView)){
                return view;
            }
        }        
        return null;
    }
}
