package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.ErrorTypes;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.SqlTypes;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.dataTyps.DataTypes;
import com.sydalia.shared.ddml.ddls.Ddl;
import com.sydalia.shared.ddml.ddls.DdlsFactory;
import com.sydalia.shared.ddml.exceptions.SqlDetailException;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.ddml.views.ViewsFactory;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.partition.PartitionUtilitySQL2005;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class Tables {

	public static final String 	TABLES = "tables-definition";
	public static final String 	PRODUCTS = "product";
	public static final String 	FORMER_VERSION_FILE_NAME = "former-version-file-name";
	public static final String EXECUTION_DELIMITER = "^"; 
	
	protected Vector<Table> 	m_tables;
	protected Vector<View>  	views;
	protected Vector<Ddl>	ddls;
	protected Vector<Index>	indices;
	protected String		m_productCode;
	protected boolean 		valid;
	protected DataTypes 	m_dataTypes = null; 
	protected HashMap<String,DataTypes> 	m_productDataTypes = null ;
	protected boolean 		m_DataTypesDeffinition = false; 
	protected HashMap<String,String> m_TechProduct = null ;
	protected String 		m_pwDbmsType = null; 
	protected String 		m_pwDbmsVersion = null;
	private Map<String,String> substitutions;
	private Set<String> keySet = new HashSet<String>();
	private Vector<String> m_technologies;
	private Vector<String> m_technologyProducts; // the product of each m_technologies entry's partitioned tables
	
	private String m_originFile_name = null;
	private String m_formerVersionName = null; 
	
	public Tables(Document inputDocument, PrintStream out,String dbmsType,String version) throws JDOMException, ConnectionPoolException {
		this(inputDocument, out,null,dbmsType,version);
	}
	
	
	public void setOriginFilename(String name)
	{
		m_originFile_name = name;
	}
	
	// if we need to consider former file first or not (if Orig file won't work) 
	public String getOriginFileNameForUpgrade(boolean considerFormerFile)
	{
		if (m_formerVersionName == null)
			return m_originFile_name;
		else if (considerFormerFile)
			return m_formerVersionName;
		else
			return m_originFile_name;
	
	}
	// were there any FormerVersionRunning ?
	public boolean isFormerVersionFileWasInUse()
	{
		if (m_formerVersionName == null)
			return false;
		else 
			return true;
	}
	
	
	/** return the substitution */
	public Map<String,String> getsubStitutions()
	{
		return substitutions ;
	}
	
	public Tables(Document inputDocument, PrintStream out,Map<String,String> inputSubstitutions,String dbmsType,String version) throws JDOMException, ConnectionPoolException {
		DdmlLogger.setOutStream(out);
		valid = true;
		m_tables = new Vector<Table>();
		m_productDataTypes = new HashMap<String,DataTypes>();
		views = new Vector<View>();
		ddls= new Vector<Ddl>();
		indices = new Vector<Index>();
		substitutions = inputSubstitutions;
		if (substitutions != null) {
			keySet = substitutions.keySet();
		}
		m_pwDbmsType = dbmsType;
		DdmlFileReader.dbms = dbmsType;
		m_pwDbmsVersion = version;		
		validate(inputDocument);
		m_technologies = new Vector<String>();
		m_technologyProducts = new Vector<String>();
		DdmlLogger.clearOutStream();
	}
	
	
	protected void validate(Document doc) throws JDOMException, ConnectionPoolException {		
		try{	
			Element root = doc.getRootElement();
			if (!root.getName().equals(TABLES)) { 
				DdmlLogger.println("Error: Encountered invalid root element tag: <" + root.getName() + ">. Root element tag must be the <"+TABLES+
					"> tag."); 
			}	
		m_formerVersionName = root.getAttributeValue(FORMER_VERSION_FILE_NAME);
		m_productCode = root.getAttributeValue(PRODUCTS);
		if (m_productCode == null) {
			DdmlLogger.println("Error: Missing product attribute in <"+TABLES+"> tag."); 
			valid = false;
		}
		
		m_TechProduct = new HashMap<String,String>();
		Element dataTypeElm = root.getChild("data-types-definition");
		if (dataTypeElm != null) 
			m_DataTypesDeffinition = true;
		// Create the Data type for this product 
		m_dataTypes = new DataTypes(dataTypeElm,m_productCode);
		if (!m_dataTypes.isValid()) 
			valid = false;
		m_productDataTypes.put(m_productCode, m_dataTypes);
		int dataTypeElmCount = 0;
		
		List<Element> tablesList = XMLUtility.getChildren(root);
		Iterator<Element> i = tablesList.iterator();
		while (i.hasNext()){
			Element element = i.next();
			if (element.getName().equals("table-definition")) {
				Table tab = TablesFactory.createTable(element);
				if (tab == null || !tab.isValid()) 
					valid = false;
			if (tab != null){
					if (m_pwDbmsType == null)
						m_pwDbmsType = ConnectionManager.getInstance().getPoolType("pw");
	        		if (m_pwDbmsVersion == null)
	        			m_pwDbmsVersion = ConnectionManager.getInstance().getPoolVersion	("pw");
	        		//check if dbms match  and dbms version 
	        		if (( tab.getDbms() == null && tab.checkVersion(m_pwDbmsVersion) )||
	        			(tab.getDbms() != null && tab.getDbms().equalsIgnoreCase(m_pwDbmsType) && tab.checkVersion(m_pwDbmsVersion)) ) {
	        			// Check for tables data type.
	        			setTableDataType(element ,tab);
	        			tab.setProduct(m_productCode);
						m_tables.add(tab);
						addTech(m_productCode,tab.getTechnology());
	        		}
	        	}	
			}else if (element.getName().equals("view-definition")) {
				View view = ViewsFactory.createView(element);
				if (view == null || !view.isValid()) 
					valid = false;
				if (view != null)
					views.add(view);
			}
			else if (element.getName().equals("ddl-definition")) {
				Ddl ddl = DdlsFactory.createDdl(element);
				if (ddl == null || !ddl.isValid()) 
					valid = false;
				if (ddl != null)
					ddls.add(ddl);
			}
			else if (element.getName().equals("index-definition")) {
				Index index = IndicesFactory.createIndex(element);
				if (index == null || !index.isValid()) 
					valid = false;
				if (index != null)
					indices.add(index);
			}
			else if (element.getName().equals("data-types-definition")) {
				dataTypeElmCount++;
				if(dataTypeElmCount > 1) {
					DdmlLogger.println("Error: Encountered more then one tag <" + "data-types-definition" + ">. Only one is allowed.");
					valid = false;
				}
			}else {
				DdmlLogger.println("Error: Encountered invalid tag: <" + element.getName() + ">. Only <" + "table-definition" + "> and <" + "view-definition" + "> tags are valid under the <" + TABLES + "> tag."); 
				valid = false;
			} // else
		} // WHILE
		addSourceTables();	
		}  catch (Exception e) {
			DdmlLogger.println("Error - " + e.getMessage());
			valid = false;
		}
	}// Validate
		

	
	private void addSourceTables() {
		for (int i = 0; i < m_tables.size(); i++) {
			Table tab = m_tables.elementAt(i);
			String source = tab.getSource();
			if (source != null){
				String[] sources = source.split(",");
				for (String s : sources) {
					Table t = getTable(s);
					if (t != null && (t.getTableType().equals("STATISTICS") || t.getTableType().equals("ENVIRONMENT"))){
						tab.setSourceTable(t);
						break;
					}
				}
			}
		}
	}


	public boolean append(Tables tablesToAdd) {
		boolean success = true;
		if (tablesToAdd == null) 
			return success;
		int addedTablesNumber = tablesToAdd.getTablesNumber();
		int addedViewsNumber = tablesToAdd.getViewsNumber();
		int addedDdlsNumber = tablesToAdd.getDdlsNumber();
		
		for (int currentAddedTable=0; currentAddedTable<addedTablesNumber; currentAddedTable++) {
			if ((getTable(tablesToAdd.getTable(currentAddedTable).getName())) != null)
				success = false;
			else
				m_tables.add(tablesToAdd.getTable(currentAddedTable));
		}
		
		for (int currentAddedView=0; currentAddedView<addedViewsNumber; currentAddedView++) {
			if ((getView(tablesToAdd.getView(currentAddedView).getName())) != null)
				success = false;
			else
				views.add(tablesToAdd.getView(currentAddedView));
		}
		
		for (int currentAddedDdl=0; currentAddedDdl<addedDdlsNumber; currentAddedDdl++) {
			ddls.add(tablesToAdd.getDdl(currentAddedDdl));
		}
		
		for (int currentAddedIndex=0; currentAddedIndex<tablesToAdd.indices.size(); currentAddedIndex++) {
			indices.add(tablesToAdd.indices.elementAt(currentAddedIndex));
		}
		
		m_productDataTypes.put(tablesToAdd.m_productCode, tablesToAdd.m_dataTypes);
		HashMap<String,String> tablesToAddProdcut = tablesToAdd.m_TechProduct; 
		for (Map.Entry<String, String> curProduct : tablesToAddProdcut.entrySet())
			m_TechProduct.put(curProduct.getKey(),curProduct.getValue());
		
		
		return success;
	}
	
	public Ddl getDdl(int index) {
		return ddls.elementAt(index);
	}
	
	public int getTablesNumber() {
		return m_tables.size();
	}
	
	public Table getTable(int index) {
		return m_tables.elementAt(index);
	}
	
	public Table getTable(String tableName) {
		for (Iterator<Table> i = m_tables.iterator() ; i.hasNext() ; ) {
			Table tab = i.next();
			if (tab.getName().equals(tableName))
				return tab;
			if (tab instanceof StatisticsTable){
				Table[] summaryTables = ((StatisticsTable)tab).getSummaryTables();
				if (summaryTables != null){
					for (int counter = 0; counter < summaryTables.length; counter++) {
						Table tabSum = summaryTables[counter];
						if (tabSum != null && tabSum.getName().equals(tableName)) {
							return tabSum;	
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param indexName the name of the index
	 * @param likeIndex the index whose dbms type and version must match
	 * @return the matching index, or null
	 */
	
	public Index getSameIndex(String indexName, Index likeIndex) {
		for (Iterator<Index> i = indices.iterator() ; i.hasNext() ; ){
			Index index = i.next();
			String dbmsName = index.getDbms();
			if (index.getName().equals(indexName) && 
					(((dbmsName != null && dbmsName.equals(likeIndex.getDbms())) || (dbmsName == null)) && (index.isSameDBEntityVersion(likeIndex)))) 
					return index;
		}
		return null;
	}

	 /** 
    *
    * @return a vector of statistic tables, excluding STS but includeing sub statistics tables
    */ 
	   public Vector<Table> getStatisticTables(){
	   	Vector<Table> statTables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   		Table currentTableObject = getTable(currentTable);
	   		if (currentTableObject instanceof StatisticsTable && !(currentTableObject instanceof StsTable))
	   			statTables.add(currentTableObject);
	   	}
	   	return statTables;
	   }
	   
	 /** 
    *
    * @return a vector of all the statistic tables types, also with STS and sub-script 
    */ 
	   public Vector<Table> getAllStatisticsTables(){
	   	Vector<Table> statTables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   		Table currentTableObject = getTable(currentTable);
	   		if (currentTableObject instanceof StatisticsTable)
	   			statTables.add(currentTableObject);
	   	}
	   	return statTables;
	   }
	   
    /** 
    * 
    * @return a vector of sts tables
    */ 
	   public Vector<Table> getStsTables(){
	   	Vector<Table> stsTables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   		Table currentTableObject = getTable(currentTable);
	   		if (currentTableObject instanceof StsTable)
	   			stsTables.add(currentTableObject);
	   	}
	   	return stsTables;
	   }
	   
	   /**
	    * 
	    * @param product
	    *  
	    * @return sts tables of given product
	    */
	   public Vector<Table> getStsTablesOfProduct(String product){
		    Vector<Table> stsTables = new Vector<Table>();
		   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
		   		if (	(getTable(currentTable) instanceof StsTable) && getTable(currentTable).getProduct().equals(product))
		   			stsTables.add(getTable(currentTable));
		   	}
		   	return stsTables;
	   }
	   
	  /** 
	    *
	    * @return a vector of dimension tables
	    */ 
	   public Vector<Table> getDimensionTables(){
	   	Vector<Table> dimTables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   		Table currentTableObject = getTable(currentTable);
	   		if (currentTableObject instanceof DimensionTable){
	   			dimTables.add(currentTableObject);
	   		}
	   	}
	   	return dimTables;
	   }
	   
   /** 
   *
   * @return a vector of non statistic tables
   */ 
	   public Vector<Table> getNonStatisticTables(){
	   	Vector<Table> statTables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
                Table currentTableObject = getTable(currentTable);
                if (currentTableObject instanceof NonStatisticsTable){
                	statTables.add(currentTableObject);
	   		}
	   	}
	   	return statTables;
	   }
	   
	   
   /** 
    *
    * @return a vector of normalized tables
    */ 
	   public Vector<Table> getNormalizedTables(){
	   	Vector<Table> normalizedTables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   		Table currentTableObject = getTable(currentTable);
	   		if (currentTableObject instanceof NormalizedTable){
	   			normalizedTables.add(currentTableObject);
	   		}
	   	}
	   	return normalizedTables;
	   }

	  /** 
      *
      * @return a vector of analyze daily tables
      */ 
	   public Vector<Table> getAnalyzeDailyTables(){
	   	Vector<Table> tables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   		Table currentTableObject = getTable(currentTable);
	   		if (currentTableObject.isAnalyzeDaily()){
	   			tables.add(currentTableObject);
	   		}
	   	}
	   	return tables;
	   }
	   
	  /** 
       *
       * @return a vector of tables from which records should be cleared when the instance is deleted
       */     
       public Vector<Table> getClearDeletedInstanceDataTables(){
          Vector<Table> tables = new Vector<Table>();
          for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
                  Table currentTableObject = getTable(currentTable);
                  if (currentTableObject instanceof NonStatisticsTable){
                          if (((NonStatisticsTable)currentTableObject).clearDeletedInstanceData())
                                  tables.add(currentTableObject);
                  }
          }
          return tables;
       }
       
	   
	  /** 
       *
       * @return a vector of all tables with external purge
       */     
	   public Vector<Table> getExternalPurgeTables(){
	   		Vector<Table> tables = new Vector<Table>();
	   		for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   			Table table = getTable(currentTable);
	   				if (table instanceof StatisticsTable && ((StatisticsTable)table).getExternalPurge()!= null)
	   					tables.add(table);
	   		}
	   		return tables;
	   }
   /** 
      *
      * @return a vector of normalized tables of the given product
      */ 
	   public Vector<Table> getNormalizedTablesOfProduct(String product){
	   	Vector<Table> normalizedTables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   		Table currentTableObject = getTable(currentTable);
	   		if (currentTableObject instanceof NormalizedTable && currentTableObject.getProduct().equals(product)){
	   			normalizedTables.add(currentTableObject);
	   		}
	   	}
	   	return normalizedTables;
	   }
	   
	  /** 
       *
       * @return a vector of internal tables of the given product
       */ 
	   public Vector<Table> getInternalTablesOfProduct(String product){
	   	Vector<Table> normalizedTables = new Vector<Table>();
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
	   		Table currentTableObj = getTable(currentTable);
	   		if ( (currentTableObj instanceof InternalTable || currentTableObj instanceof EventsTable) && currentTableObj.getProduct().equals(product)){
	   			normalizedTables.add(getTable(currentTable));
	   		}
	   	}
	   	return normalizedTables;
	   }
	   
	   /**
	    * 
	    * @param product
	    *  
	    * @return all statistics tables of given product excluding sts tables
	    */
	   public Vector<Table> getStatisticsTablesOfProduct(String product){
		    Vector<Table> statTables = new Vector<Table>();
		   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
		   		if (	(getTable(currentTable) instanceof StatisticsTable) && 
		   				!(getTable(currentTable) instanceof StsTable) && 
		   				getTable(currentTable).getProduct().equals(product))
		   			statTables.add(getTable(currentTable));
		   	}
		   	return statTables;
	   }
	   



   /**
    * 
    * @param product
    *  
    * @return all statistics tables of given product excluding sts tables and tables ignored on load
    */
   public Vector<Table> getStatisticsTablesOfProductForLoad(String product){
	    Vector<Table> statTables = new Vector<Table>();
	    Table table = null ;
	   	for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
		   	table = getTable(currentTable);
	   		if (	(table instanceof StatisticsTable) && 
	   				!(getTable(currentTable) instanceof StsTable) && 
	   				table.getProduct().equals(product) &&
	   				!(((StatisticsTable)table).getIgnoreOnLoad()))
	   			statTables.add(table);
	   	}
	   	return statTables;
   }
   
   /**
    * 
    * @return hashtable containing names of normalized tables. For any such table the pair of the table itself and its column 
    */
   
   public Hashtable<String,Vector<Object[]>> getNormalizedTablesColumns(){
	   Hashtable<String,Vector<Object[]>> normalizedTablesHash= new Hashtable<String,Vector<Object[]>>();
	   List<Table> normalizedTablesList= getNormalizedTables();
	   Vector<Table> tabs = new Vector<Table>(m_tables);
	   for (Iterator<Table> i = getStatisticsAndSummaryTables().values().iterator() ; i.hasNext(); ) {
		   Table tab = i.next();
		   if (! tabs.contains(tab))
			   tabs.add(tab);
	   }
	   int currTable, currColumn;
	   for (currTable = 0; currTable < tabs.size(); currTable++) {
		   Table table = tabs.get(currTable);
		   for ( currColumn=0 ; currColumn < table.getColumnsNumber(); currColumn++){
			   String normTableName = table.getColumn(currColumn).getNormalizedValue();
			   if (normTableName != null){
				   Vector<Object[]> columnsVec = 	normalizedTablesHash.get(normTableName);
				   Object[] tableColumn = new Object[]{table,table.getColumn(currColumn)};
				   if (columnsVec == null){
					   columnsVec = new Vector<Object[]>();
					   normalizedTablesHash.put(normTableName, columnsVec);
				   }
				   columnsVec.add(tableColumn);
			   }
		   }
	   }
	   for ( currTable = 0; currTable < normalizedTablesList.size(); currTable++){
		    NormalizedTable normTable = (NormalizedTable)normalizedTablesList.get(currTable);
		   String normTableName = normTable.getName();
		   List<String[]> syncColumns = normTable.getSyncColumns();
		   for (int i = 0; i < syncColumns.size(); i++){// each normalied table may have non or yt least one relation to  non normalized table.so we need such a pair per relation
			   Vector<Object[]> columnsVec =  normalizedTablesHash.get(normTableName);
			   String tabName = syncColumns.get(i)[0];
			   Table table = null;
			   for (int j = 0; j < tabs.size(); j++)
				   if (tabs.get(j).getName().equals(tabName)) {
					   table = tabs.get(j);
					   break;
				   }
			   if ((table != null) && (columnsVec != null)) {
				   Object[] tableColumn = new Object[]{table,table.getColumn(syncColumns.get(i)[1])};
				   columnsVec.add(tableColumn);
			   }
			   if (columnsVec == null){
				   columnsVec = new Vector<Object[]>();
				   normalizedTablesHash.put(normTableName, columnsVec);
			   }
		   } 
	   } 
	   
	   return normalizedTablesHash;
   }
	     
   /** 
    *
    * @return a hashtable containing all the statistics tables ; both statistics tables and the actual summary tables 
    */ 
   public Hashtable<String,Table> getStatisticsAndSummaryTables(){
	   	Hashtable<String,Table> returnedTables = new Hashtable<String,Table>();
	   	Vector<Table> statTable = getStatisticTables();
	   	StatisticsTable tab = null;
	   	for (int counter = 0;counter < statTable.size(); counter++){
	   		tab = (StatisticsTable)statTable.get(counter);
	   		returnedTables.put(tab.getName(),(Table)tab);
	   		if (tab.getSummaryTables() != null){
		   		Table[] summaryTables = tab.getSummaryTables();
		   		for (int counter1 = 0; counter1 < summaryTables.length; counter1++){
		   			Table tabSum = summaryTables[counter1];
		   			if (tabSum != null)
		   				returnedTables.put(tabSum.getName(),summaryTables[counter1]);
		   		}
	   		}
	   	}
	   return returnedTables;
   }

	public int getViewsNumber() {
		return views.size();
	}
	
	public int getDdlsNumber() {
		return ddls.size();
	}
		
	public View getView(int index) {
		return views.elementAt(index);
	}
	
	public View getView(String viewName) {
		for (int currentView=0; currentView<getViewsNumber(); currentView++) {
			View view = getView(currentView);
			if (view.getName().equals(viewName))
				return view;
		}
		return null;
	}

	/**
	 * 
	 * @param likeView the view whose name, dbms type and version must match
	 * @return the matching view, or null
	 */
	public View getSameView(View likeView) {
						
		for (int currentView=0;currentView<getViewsNumber();currentView++) {
			View view = getView(currentView);
			if (view.getName().equals(likeView.getName()) && 
				((view.getDbms() != null && view.getDbms().equals(likeView.getDbms()) || (view.getDbms() == null))) && view.isSameDBEntityVersion(likeView))
					return view;
			}
		return null;
	}
	
	public String getProduct() {
		return m_productCode;
	}
		
	
	public String getDBMSSpecificDDLStatements(String dbms, String version, String event, String delimiter, String indentation, boolean inScript, boolean dbaCommands, String installationType) {
		StringBuffer createTablesStrBuf =  new StringBuffer();
		try {
			for (int currentDdl=0; currentDdl<ddls.size(); currentDdl++) {
				String ddlStatement = ddls.elementAt(currentDdl).getDBMSSpecificDDL(event, dbms,version, delimiter, indentation, inScript, installationType);
				if (!dbaCommands || (dbaCommands && SqlTypes.requiresDba(dbms, version, ddlStatement))) {
					createTablesStrBuf.append(ddlStatement);
				}
			}
		} catch (InvalidDbmsTypeException e) {
			DdmlLogger.println("Invalid DBMS type: "+ dbms);
			return "";
		}
		return createTablesStrBuf.toString();
	}
	
	/** 
	 * Return the DDL of the tables
	 * @param dbms - The DBMS type.
	 * @param version - DBMS version.
	 * @param usePartition - Add partition principle tables 
	 * @param delimiter - the end of SQL stetemnt delimiter 
	 * @param indentation - indentation 
	 * @param inScript - is for a script (sql file)
	 * @param installationType - The installation Type. Can be null.
	 * @return
	 */
	public String getDBMSSpecificDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType) {
		StringBuffer createTablesStrBuf =  new StringBuffer(); 
		StatisticsTable.refreshSourceTables();
		
		// sql PreDll statement
		createTablesStrBuf.append( getDBMSSpecificDDLStatements(dbms, version, "PREINSTALL", delimiter, indentation, inScript, false,installationType));
		if (dbms.equals("mssql")){
			createTechnologyList();
			for (int curTech = 0;curTech < m_technologies.size() ; curTech++){
				createTablesStrBuf.append(PartitionUtilitySQL2005.getPFCreateStmt(dbms, version, usePartition, m_technologies.elementAt(curTech), m_technologyProducts.elementAt(curTech), delimiter, indentation, inScript));
				createTablesStrBuf.append( PartitionUtilitySQL2005.getPSCreateStmt(dbms, version, usePartition,m_technologies.elementAt(curTech), m_technologyProducts.elementAt(curTech),delimiter, indentation, inScript));
			}
		}
		for (int currentTable=0; currentTable<m_tables.size(); currentTable++) {
			createTablesStrBuf.append( m_tables.elementAt(currentTable).getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript, null,false,installationType));
		}
		for (int currentView=0; currentView<views.size(); currentView++) {
			createTablesStrBuf.append(views.elementAt(currentView).getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript,installationType));
		}
		for (int currentIndex=0; currentIndex<indices.size(); currentIndex++) {
			createTablesStrBuf.append(indices.elementAt(currentIndex).getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, null,false, installationType,null));
		}
		createTablesStrBuf.append( getDBMSSpecificDDLStatements(dbms, version, "INSTALL", delimiter, indentation, inScript, false,installationType));			
		return createTablesStrBuf.toString();
			
	}

	/**
	 * Return the full DDL of the tables.
	 */
	public String getDBMSSpecificDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation, String linePrefix, boolean inScript, boolean dbaCommands, String installationType) {
		StringBuffer ddlStringBuffer = new StringBuffer();
		StringBuffer result = new StringBuffer();
		String ddlString;
		
		if (dbaCommands) {
			ddlStringBuffer.append(getDBMSSpecificDDLStatements(dbms, version, "PREINSTALL", delimiter, indentation, inScript,true,installationType));
			ddlStringBuffer.append(getDBMSSpecificDDLStatements(dbms, version, "INSTALL", delimiter, indentation, inScript,true,installationType));
			ddlString = ddlStringBuffer.toString();
		}
		else {
			ddlString = getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript,installationType);
		}
		
		ddlString = substitute(ddlString);
		StringTokenizer st = new StringTokenizer(ddlString, delimiter);
		while (st.hasMoreTokens()) {
			result.append(linePrefix + st.nextToken() + delimiter);
		} 
		return result.toString();
	}

	public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType) throws SQLException {
		return getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript,installationType,null);
	}
	
	
	public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType, Connection con) throws SQLException {
				
		StringBuffer dropTablesStrBuf = new StringBuffer(); 
		int currentDdl;
		// sql "PreUnInstall" drop/delete ddl statement from meta_ddl table 
		for (currentDdl=0; currentDdl<ddls.size(); currentDdl++) {
			dropTablesStrBuf.append(ddls.elementAt(currentDdl).getDBMSSpecificDDL("PREUNINSTALL", dbms,version, delimiter, indentation, inScript, installationType));
		}
		for (int currentView=0; currentView<views.size(); currentView++) {
			dropTablesStrBuf.append(views.elementAt(currentView).getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript,installationType));
		}
		for (int currentTable=m_tables.size()-1; currentTable>=0; currentTable--) {
			Table tab= m_tables.elementAt(currentTable);
			dropTablesStrBuf.append(tab.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript,installationType, con));
		}
		
		createTechnologyList();
		for (int curTech = 0;curTech < m_technologies.size() ; curTech++){
 			dropTablesStrBuf.append( PartitionUtilitySQL2005.getPSDropStmt(dbms, version,m_technologies.elementAt(curTech), m_technologyProducts.elementAt(curTech), delimiter, indentation, inScript));
 			dropTablesStrBuf.append( PartitionUtilitySQL2005.getPFDropStmt(dbms, version,m_technologies.elementAt(curTech), m_technologyProducts.elementAt(curTech), delimiter, indentation, inScript));
		}

		// sql "UnInstall" drop/delete ddl statement from meta_ddl table 		
		for (currentDdl=0; currentDdl<ddls.size(); currentDdl++) {
			dropTablesStrBuf.append(ddls.elementAt(currentDdl).getDBMSSpecificDDL("UNINSTALL", dbms,version, delimiter, indentation, inScript, installationType));
		}

		return dropTablesStrBuf.toString();
	}
	
	public Vector<Table> getSnapshotsTables(){
		Vector<Table> snapshotTables = new Vector<Table>();
		for (int currentTable=0;currentTable<getTablesNumber();currentTable++){
			Table curr = getTable(currentTable);
			if (curr.getSource() != null || curr.getFullText() != null){
				if(curr instanceof StatisticsTable){
					StatisticsTable statTable = ((StatisticsTable)curr);
					Table[] summaryTables = (statTable).getSummaryTables();
					if (summaryTables != null){
						for (int i = 0; i < summaryTables.length; i++){
							if(summaryTables [ i ] != null)
								snapshotTables.add(summaryTables[ i ]);						
						}
					}
				}
				snapshotTables.add(curr);
			}
		}
		return snapshotTables;
	}
	   
	public Vector<Table> getSnapshotsTablesByStsTable(String pivotTabName){
		   Vector<Table> snapshotTables = new Vector<Table>();
		   Iterator<Table> iter = getStsTables().iterator();
		   while(iter.hasNext())
		   {
			Table stsTab = iter.next();
			if (stsTab.getSource() != null && stsTab.getSource().equals(pivotTabName))
				snapshotTables.add(stsTab);
		   }
		   return snapshotTables;
	   }
	
	public String substitute(String inputString){
		int index = 0;
		boolean finishedSubst = false;
		while (!finishedSubst){
			finishedSubst = true;
			for (Iterator<String> keyIter = keySet.iterator();keyIter.hasNext();){
				String lookFor = keyIter.next();
				String lookForStr = "%%"+lookFor+"%%";
				if ((index = inputString.indexOf(lookForStr)) != -1){
					finishedSubst = false;
					String replaceWith = substitutions.get(lookFor);
					inputString = inputString.substring(0,index)+replaceWith+inputString.substring(index+lookForStr.length());
					break;
				}
			}
		}
		return inputString;
	}

	/**
	 * This function will delete all tables, indices and views.
	 * @param dbms the DBMS type
	 * @param version the DBMS version
	 * @param conn the JDBC connection to use for executing the drop statements
	 * @param logger - The logger to use for debug statements. Can be null.
	 * @param installationType The installation type. Can be null.
	 * @exception SQLException
	 * @exception InvalidDbmsTypeException
	 */
	
	public void executeDBMSSpecificDropDDL(String dbms, String version, Connection conn,boolean acceptNonExistingObjects, Logger logger, String installationType) throws SqlDetailException, SQLException , InvalidDbmsTypeException {
					
		String line = null;
		
		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		String createTables= getDBMSSpecificDropDDL(dbms, version, "", "", true,installationType,conn);
		
		StringTokenizer st =new StringTokenizer(createTables,EXECUTION_DELIMITER);
		Statement stmt = conn.createStatement();
		while (st.hasMoreTokens()) {
			line=st.nextToken();		
			int index = 0;
			boolean finishedSubst = false;
			while(!finishedSubst){
				finishedSubst=true;
				for (Iterator<String> keyIter = keySet.iterator(); keyIter.hasNext();) {
					String lookFor = keyIter.next();
					String lookForStr = "%%" + lookFor + "%%";
					if ((index = line.indexOf(lookForStr)) != -1) {
						finishedSubst = false;
						String  replaceWith = substitutions.get(lookFor);
						line = line.substring(0, index) + replaceWith + line.substring(index + lookForStr.length());
						break;
					}
				}
			}
		
			try {
				if (logger != null) {
					logger.fine("Executing the following command: "+line);
				}
				stmt.executeUpdate(line);
				if (logger != null) {
					logger.fine("Successful");
				}
			}
			catch (SQLException sql) {
				ErrorCodesHolder ech = null;
				try {
					ech = ErrorCodesHolder.getInstance();
				}
				catch (Exception e) {
					//Can't get error codes, throw the original SQLException
					if (logger != null) {
						logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
					}
					throw new SqlDetailException(sql, line);
				}
				if (dbms == null) {
					if (logger != null) {
						logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
					}
					throw new SqlDetailException(sql, line);
				}
				if (acceptNonExistingObjects && ech.isObjectNotExistsSqlCode(dbms, null, sql.getErrorCode())) {
					// the reported error is acceptable, do nothing.
					if (logger != null) {
						logger.fine("Received the following code from the DBMS which is acceptable during uninstall: "+sql.getErrorCode());
					}
				}
				else {
					//The reported error is unexpected. Throw the SQLException to the caller.
					if (logger != null) {
						logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
					}
					throw new SqlDetailException(sql, line);
				}
			}
		 }		
	}

	/**
	 * This function will create all tables, indices and views.
	 * @param dbms the DBMS type
	 * @param version the DBMS version
	 * @param conn the JDBC connection to use for executing the create statements
	 * @param logger The Logger object to use for debugging statements. Can be null.
	 * @param installationType The installation Type to be used. Can be null.
	 * @exception SqlDetailException
	 * @exception SQLException
	 * @exception InvalidDbmsTypeException
	 */
	public void executeDBMSSpecificDDL(String dbms, String version,boolean usePartitions, Connection conn,boolean acceptExistingObjects,Logger logger,String installationType)  throws SqlDetailException, SQLException, InvalidDbmsTypeException {
		String line = null;
		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		String createTables= getDBMSSpecificDDL(dbms, version,usePartitions, "", "", true,installationType);
		StringTokenizer st =new StringTokenizer(createTables,EXECUTION_DELIMITER);
		Statement stmt = conn.createStatement();
		while (st.hasMoreTokens())
		{
			line=st.nextToken();		
			int index = 0;
			boolean finishedSubst = false;
			while (!finishedSubst){
				finishedSubst = true;
				// loop over all keys in hash table - overrides from other files...
				for (Iterator<String> keyIter = keySet.iterator();keyIter.hasNext();){
					String lookFor = keyIter.next();
					String lookForStr = "%%"+lookFor+"%%";
					if ((index = line.indexOf(lookForStr)) != -1){
						finishedSubst = false;
						String replaceWith = substitutions.get(lookFor);
						line = line.substring(0,index)+replaceWith+line.substring(index+lookForStr.length());
						break;
					}
				}
			}

			try		{
				if (logger != null) {
					logger.fine("Executing the following command: "+line);
				}
				stmt.executeUpdate(line);
				if (logger != null) {
					logger.fine("Successful");
				}
			}
			catch (SQLException sql) {
				ErrorCodesHolder ech = null;
				try {
					ech = ErrorCodesHolder.getInstance();
				}
				catch (Exception e) {
					// Can't get error codes, throw the original SQLException
					if (logger != null) {
						logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
					}
					throw new SqlDetailException(sql, line);
				}
					if (ErrorTypes.isInstallAcceptable(dbms, version, line, sql.getErrorCode())) {
						if (logger != null) {
							logger.fine("Received the following code from the DBMS which is acceptable during install: "+sql.getErrorCode());
						}
					}
					else {
					if (acceptExistingObjects && ech.isObjectExistsSqlCode(dbms, null, sql.getErrorCode())) {
						// the reported error is acceptable, do nothing.
						if (logger != null) {
							logger.fine("Received the following code from the DBMS which is acceptable during reinstall: "+sql.getErrorCode());
						}
					} 
					else {
						// The reported error is unexpected. Throw the SQLException to the caller.
						if (logger != null) {
							logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
						}
						throw new SqlDetailException(sql, line);
					}
				}
			} // catch
		}
	}
	public boolean isValid() {
		return valid;
	}
	/**
	 * createTechnologyList 
	 * A method that inserts all technologies names which their tables are partition principle tables 
	 */
	private void createTechnologyList(){
		for (int i = 0 ; i < m_tables.size() ; i++ ){
			Table curTable = m_tables.elementAt(i);
			if (PartitionUtilitySQL2005.isPartitionNeeded(curTable.getTableType())){
				String curTech = ((StatisticsTable)curTable).getTechnology();
				boolean listed = false;
				for (int j = 0 ; j < m_technologies.size() ; j++)
					listed |= m_technologies.elementAt(j).equals(curTech) && m_technologyProducts.elementAt(j).equals(curTable.getProduct());
				if (! listed) {
					m_technologies.add(curTech);
					m_technologyProducts.add(curTable.getProduct());
				}
			}
		}
	}
	/**
	 * set the table data type to the  default or to one that is given in the ddml file.
	 * @param elm
	 * @param tab
	 */
	public void setTableDataType(Element elm, Table tab){
    	// Check for tables data type.
    	String dataTypeAtr = elm.getAttributeValue("table-data-type");
    	int resource = m_dataTypes.getDefualtDataType();
    	if (dataTypeAtr ==null || !m_DataTypesDeffinition) {
    		dataTypeAtr = null;
    		resource = m_dataTypes.getDefualtDataType();
    	}else if (dataTypeAtr != null && m_DataTypesDeffinition ){
    			resource = Integer.parseInt(dataTypeAtr);
    			if (!m_dataTypes.isValidDataType(resource)){
    				// Add code if fail to set the Data type.
    		}
    	}
    	tab.setDataType(resource);
    	if (tab instanceof StatisticsTable || tab instanceof EnvironmentTable)
    		m_dataTypes.addTable(tab, resource);
	}
	/**
	 * 
	 * @return the products DataTypes. 
	 */
	
	public DataTypes getProductDataTypes(String tech){
		// Loopup for product by the technology.
		String product = null;
		if (m_TechProduct != null && !m_TechProduct.containsKey(tech)){
		}
		product = m_TechProduct.get(tech);
		if (m_productDataTypes == null) return null;
		return m_productDataTypes.get(product);
	}
	
	private void addTech(String product,String tech){
		if (!m_TechProduct.containsKey(tech))
			m_TechProduct.put(tech, product);
	}

	/**
	 * Return the DDL for upgrade of tables
	 * @param dbms - The DBMS type.
	 * @param version - DBMS version.
	 * @param usePartition - Add partition principle tables 
	 * @param delimiter - the end of SQL stetemnt delimiter 
	 * @param indentation - indentation 
	 * @param inScript - is for a script (sql file)
	 * @param installationType - The installation Type. Can be null.
	 * @param oldDDMLTab - The "old" tables object.
	 * @return
	 */
	public String getDBMSSpecificUpgradeDDL(String dbms, String version, boolean usePartition,String delimiter, String indentation, boolean inScript, String installationType,Tables oldDDMLTab) throws SQLException
	{
		StringBuffer upgradeTablesStrBuf = new StringBuffer();
		
		StatisticsTable.refreshSourceTables();
		if (dbms.equals("mssql")){
			createTechnologyList();
			for (int curTech = 0;curTech < m_technologies.size() ; curTech++){
				upgradeTablesStrBuf.append(PartitionUtilitySQL2005.getPFCreateStmt(dbms, version, usePartition, m_technologies.elementAt(curTech), m_technologyProducts.elementAt(curTech), delimiter, indentation, inScript));
				upgradeTablesStrBuf.append( PartitionUtilitySQL2005.getPSCreateStmt(dbms,version, usePartition,m_technologies.elementAt(curTech), m_technologyProducts.elementAt(curTech),delimiter, indentation, inScript));
			}
		}
		
		// loop over the tables and add upgrade DDL for each one
		upgradeTablesStrBuf.append(upgradeTables(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldDDMLTab));
		
		// loop over the indices and add upgrade DDL for each one
		upgradeTablesStrBuf.append(upgradeIndices(dbms, version,usePartition, delimiter, indentation, inScript, installationType,oldDDMLTab,false));
		
		// loop over the views and add upgrade DDL for each one
		upgradeTablesStrBuf.append( upgradeViews(dbms, version, usePartition, delimiter, indentation, inScript, installationType,oldDDMLTab));
		upgradeTablesStrBuf.append(getDBMSSpecificUpgradeDDLStatements(dbms, version, "UPGRADE", delimiter, indentation, inScript, false,null,installationType));
		return upgradeTablesStrBuf.toString();
	}


	private String getDBMSSpecificUpgradeDDLStatements( String dbms, String version,
			String eventUpgrade, String delimiter, String indentation,boolean inScript, boolean b, Object object,String installationType){

		StringBuffer upgradeTablesStrBuf =  new StringBuffer();
		for (int currentDdl=0; currentDdl<ddls.size(); currentDdl++) {
			String ddlStatement = ddls.elementAt(currentDdl).getDBMSSpecificDDL("UPGRADE", dbms,version, delimiter, indentation, inScript, installationType);
			upgradeTablesStrBuf.append(ddlStatement);
			}
		return upgradeTablesStrBuf.toString();
	
	}


	private String upgradeTables(String dbms, String version,boolean usePartition, String delimiter,
			String indentation, boolean inScript, String installationType,Tables oldDDMLTab) throws SQLException {
		
		StringBuffer upgradeTablesStrBuf = new StringBuffer();
		// loop over the tables and add upgrade DDL for each one
		int currentTable;
		for (currentTable=0; currentTable<m_tables.size(); currentTable++) {
			Table oldTable;
			Table newTable= m_tables.elementAt(currentTable);
			String tableName;
			
			if (newTable.isChangedName)
				tableName = newTable.getOldName();
			else
				tableName = newTable.getName();
			
			// Trying to find the correlative element in the old file. 
			// Note! in case of STS table we don't want to compare it to the old STS table but only to 
			// its predecessor -	in statistics file its summary table can be _t or _h whereas in 
			// sample file - _D or _H.
			
			if ((tableName.endsWith("_S") && newTable instanceof StsTable)){	//Handling STS tables which replaced summary tables
				oldTable = getTableBeforeSTS(oldDDMLTab,tableName);
				if (oldTable != null && !(oldTable instanceof StsTable)){		//There is a real predecessor for the STS table, create the STS table and
					upgradeTablesStrBuf.append(createSTSTableForUpgrade((StsTable)newTable,dbms,version,usePartition,delimiter,indentation,inScript,tableName,false,installationType));	// transform the old table to a lower summary level
					newTable = transformTableToLowerSummaryLevel((StatisticsTable)newTable,(StatisticsTable)oldTable);
				}
			}
			else
				oldTable = oldDDMLTab.getTable(tableName);
			
			upgradeTablesStrBuf.append(newTable.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType, false,oldTable));
			
			if (oldTable != null){
				oldTable.setOldTableToBeDroppedInUpgrade(false);
			}
		}
		
		// loop over the old tables, find those that should be dropped and add the drop statement to the result
		for (currentTable=0; currentTable<oldDDMLTab.m_tables.size(); currentTable++) {
			Table oldTable = oldDDMLTab.m_tables.elementAt(currentTable);
			if (oldTable.getOldElementToBeDroppedInUpgrade()) {
				upgradeTablesStrBuf.append(oldTable.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
			}
		}
		
		return upgradeTablesStrBuf.toString();
	}
	
	private String createSTSTableForUpgrade(StsTable newTable, String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String tableName,boolean externalTable, String installationType) {
				
		return (newTable.getTableCreationClause(dbms, version,
				usePartition, delimiter, indentation, inScript,tableName,externalTable,installationType));
		
	}

	private Table transformTableToLowerSummaryLevel(
			StatisticsTable originTabTable,
			StatisticsTable lowerSummaryLevelTab) {
			
			StatisticsTable transformTab = originTabTable;
			
			//all we need to do is to fake it...
			
			//1. set the correct ROWID prefixe.
			Column rowidColumn = lowerSummaryLevelTab.isRowidColumnExists(lowerSummaryLevelTab.getColumns());	
			transformTab.replaceRowIdColumn(rowidColumn);
			//2. set the right names, because this table is identify (as far as the names are concerned) 
			// with the table from the former version. 
			transformTab.setPrevName(transformTab.getName());
			transformTab.setName(lowerSummaryLevelTab.getName(),false);
			transformTab.clearSummaryLevelTab(lowerSummaryLevelTab);	
			//3. we want to set the tablespace size in this table to be the table space size
			// in the former file, and now make the correlative summary table
			transformTab.setTablespaceSize(lowerSummaryLevelTab.getTablespaceSize());
			transformTab.setTablespace();
			transformTab.setShortDescription(lowerSummaryLevelTab.getShortDescription());
			
			// set the indices tablespace size
			Vector<Index> origTabIndices = originTabTable.getTableIndexes();						
			for (int currentIndex=0;currentIndex<origTabIndices.size();currentIndex++){
				Index thisIndex = origTabIndices.elementAt(currentIndex);
				Index oldIndex = null;
				String indexName;
				
				if (thisIndex.isChangedName())
					indexName = thisIndex.getOldName();
				else
					indexName = thisIndex.getName();
				
				oldIndex = lowerSummaryLevelTab.getIndex(indexName,thisIndex.getDbms());				
				
				if (oldIndex != null)
				{
				thisIndex.setTablespaceSize(oldIndex.getTbsSize());
				thisIndex.setTbsAttribute(oldIndex.getTbsAttribute());
				
				}
				
			}
			transformTab.setLoadLevelTab(true);

		return (Table)transformTab;
	}


	private Table getTableBeforeSTS(Tables oldDDMLTab, String tableName) {
		
		Table oldTab=null;
		oldTab = oldDDMLTab.getTable(tableName);
		if (oldTab != null) //same name in the old file
			return oldTab;
		//This table has predecessor
		String prefixTabName = tableName.substring(0,tableName.length() - 2);
		oldTab = oldDDMLTab.getTable(prefixTabName + "_T");
		if (oldTab != null) //summary_T
			return oldTab;
		oldTab = oldDDMLTab.getTable(prefixTabName + "_H");
		if (oldTab != null)  //summary_H
			return oldTab;
		oldTab = oldDDMLTab.getTable(prefixTabName + "_D");
		if (oldTab != null)  //summary_D 
			return oldTab;
		return oldTab;
		
	}





	private String upgradeViews(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType, Tables oldDDMLTab) {
		StringBuffer upgradeViewsStrBuf = new StringBuffer();
		// loop over the views and add upgrade DDL for each one
		int currentView;
		for (currentView=0; currentView<views.size(); currentView++) {
			View newView = views.elementAt(currentView);
			View oldView = oldDDMLTab.getSameView(newView);
			if(oldView != null)
				oldView.setOldTableToBeDroppedInUpgrade(false);
			upgradeViewsStrBuf.append(newView.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType,oldView));
		}
		
		// loop over the old views, find those that should be dropped and add the drop statement to the result
		for (currentView=0; currentView<oldDDMLTab.views.size(); currentView++) {
			View oldView = oldDDMLTab.views.elementAt(currentView);
			if (oldView.getOldElementToBeDroppedInUpgrade()) {
				upgradeViewsStrBuf.append(oldView.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
			}
		}
		return upgradeViewsStrBuf.toString();
	}




	private String upgradeIndices(String dbms, String version,boolean usePartition,
			String delimiter, String indentation, boolean inScript,
			String installationType, Tables oldDDMLTab, boolean externalTable) {
		StringBuffer upgradeIndicesStrBuf = new StringBuffer();
		// loop over the indices and add upgrade DDL for each one
		int currentIndex;
		for (currentIndex=0; currentIndex<indices.size(); currentIndex++) {
			Index oldIndex = null;
			Index newIndex = indices.elementAt(currentIndex);
			if (!newIndex.isUpgraded()){
				String indexName;
				if (newIndex.isChangedName())
					indexName = newIndex.getOldName();
				else
					indexName = newIndex.getName();
			
				oldIndex = oldDDMLTab.getSameIndex(indexName, newIndex);
				upgradeIndicesStrBuf.append(newIndex.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldIndex,externalTable,null,false));
			if (oldIndex != null)
				oldIndex.setOldTableToBeDroppedInUpgrade(false);
			}
		}
		
		// loop over the old indices, find those that should be dropped and add the drop statement to the result
		for (currentIndex=0; currentIndex<oldDDMLTab.indices.size(); currentIndex++) {
			Index oldIndex = oldDDMLTab.indices.elementAt(currentIndex);
			if (!oldIndex.isUpgraded() && oldIndex.getOldElementToBeDroppedInUpgrade()) {
				upgradeIndicesStrBuf.append(oldIndex.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, installationType));
			}
		}
		
		return upgradeIndicesStrBuf.toString();
	}

	public static String getAlterPLSQLprefixString (String action)
	{
		String str = new String();
		str += "begin tran\n";    
		str += "declare @l_SQL VarChar(1000)\n";    
		str += "declare objects_cs cursor for\n";    
		str += "select distinct '" + action + "' + PWPR_PARTITION_NAME + ";
		return str;
	}
	
	public static String getAlterPLSQLpostfixString(String motherTableName)
	{
		String motherTablePattern = motherTableName.substring(0,motherTableName.length()-1);
		String str = new String();
		str += " ' as alter_statement\n";
		str += "from PS_PWPR_PARTITION_RANGE\n";    
		str += "where PWPR_PARTITION_NAME like '" + motherTablePattern + "%'\n\n";
		str += "open objects_cs\n";    
		str += "fetch objects_cs into @l_SQL\n";    
		str += "while (@@FETCH_STATUS = 0) begin\n";
		str += "exec (@l_SQL)\n";    
		str += "fetch objects_cs into @l_SQL\n";    
		str += "end\n";    
		str += "close objects_cs\n";    
		str += "deallocate objects_cs\n";    
		str += "commit\n";
		return str;
	}
	 
	/**
	 * This function upgrade all tables, indices, PF PS and  views.
	 * @param dbms the DBMS type
	 * @param version the DBMS version
	 * @param conn the JDBC connection to use for executing the upgrade statements
	 * @param logger The Logger object to use for debugging statements.
	 * @param installationType The installation Type to be used. Can be null.
	 * @exception SqlDetailException
	 * @exception SQLException
	 * @exception InvalidDbmsTypeException
	 */
	public void executeDBMSSpecificUpdateDDL(String dbms, String version,boolean usePartitions, ConnectionTimestamp conn,boolean acceptExistingObjects,Logger logger,String installationType, Tables oldDDMLTab)   throws SqlDetailException, SQLException, InvalidDbmsTypeException {
		String line = null;		
		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		String upgradeTables = getDBMSSpecificUpgradeDDL(dbms, version, usePartitions, "", "", true, installationType,oldDDMLTab);
		String logUpgradeTables = "Upgrade commands:\t\n"; 
		logUpgradeTables += upgradeTables.replace(EXECUTION_DELIMITER, "PreciseDelimiter"); 
		logger.info("2050037", "%s", new Object[] {logUpgradeTables});
		StringTokenizer st =new StringTokenizer(upgradeTables, EXECUTION_DELIMITER);
		Statement stmt = conn.createStatement();

		while (st.hasMoreTokens()) {
			line=st.nextToken();		
			int index = 0;
			boolean finishedSubst = false;
			while (!finishedSubst) {
				finishedSubst = true;

				// loop over all keys in hash table - overrides from other
				// files...
				for (Iterator<String> keyIter = keySet.iterator();keyIter.hasNext();	) {
					String lookFor = keyIter.next();
					String lookForStr = "%%" + lookFor + "%%";
					if ((index = line.indexOf(lookForStr)) != -1) {
						finishedSubst = false;
						String  replaceWith = substitutions.get(lookFor);
						line = line
								.substring(0, index) + replaceWith + line.substring(index + lookForStr.length());
						break;
					}
				}
			}

			try {
				logger.fine("Executing the following command: "+line);
				stmt.executeUpdate(line);
				logger.fine("Successful");
			}
			catch (SQLException sql) {
				ErrorCodesHolder ech = null;
				try {
					ech = ErrorCodesHolder.getInstance();
				}
				catch (Exception e) {
					//Can't get error codes, throw the original SQLException
					logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
					throw new SqlDetailException(sql, line);
				}
				if (ech.isObjectExistsSqlCode(dbms, null, sql.getErrorCode()) || ech.isObjectNotExistsSqlCode(dbms, null, sql.getErrorCode())) {
 					// the reported error is acceptable, do nothing.
					logger.info("2050037", "%s", new Object[] {"After executing the following command: \""+line+"\" Received the following code from the DBMS which is acceptable during upgrade: "+sql.getErrorCode()});
				}
				else {
					//The reported error is unexpected. Throw the SQLException to the caller.
					logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
					throw new SqlDetailException(sql, line);
				}
			}
		}
	}

	 public void executeDBMSSpecificCreateForiegnKeys(String dbms, String version,boolean usePartitions, Connection conn,boolean acceptExistingObjects,Logger logger,String installationType) throws Exception {
			String line = null;		
			Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
			String createFK = getDBMSSpecificCreateForiegnKeys(dbms, version, usePartitions, "", "", true, installationType);
			String logCreateFK = "Create FK commands:\t\n"; 
			logCreateFK += createFK.replace(EXECUTION_DELIMITER, "PreciseDelimiter"); 
			logger.info("2050037", "%s", new Object[] {logCreateFK});
			StringTokenizer st =new StringTokenizer(createFK, EXECUTION_DELIMITER);
			Statement stmt = conn.createStatement();

			while (st.hasMoreTokens()) {
				line=st.nextToken();		
				int index = 0;
				boolean finishedSubst = false;
				while (!finishedSubst) {
					finishedSubst = true;

					// loop over all keys in hash table - overrides from other
					// files...
					for (Iterator<String> keyIter = keySet.iterator();keyIter.hasNext();	) {
						String lookFor = keyIter.next();
						String lookForStr = "%%" + lookFor + "%%";
						if ((index = line.indexOf(lookForStr)) != -1) {
							finishedSubst = false;
							String  replaceWith = substitutions.get(lookFor);
							line = line
									.substring(0, index) + replaceWith + line.substring(index + lookForStr.length());
							break;
						}
					}
				}

				try {
					logger.fine("Executing the following command: "+line);
					stmt.executeUpdate(line);
					logger.fine("Successful");
				}
				catch (SQLException sql) {
					ErrorCodesHolder ech = null;
					try {
						ech = ErrorCodesHolder.getInstance();
					}
					catch (Exception e) {
						//Can't get error codes, throw the original SQLException
						logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
						throw new SqlDetailException(sql, line);
					}
					if (ech.isObjectExistsSqlCode(dbms, null, sql.getErrorCode()) || ech.isObjectNotExistsSqlCode(dbms, null, sql.getErrorCode())) {
	 					// the reported error is acceptable, do nothing.
						logger.info("2050037", "%s", new Object[] {"After executing the following command: \""+line+"\" Received the following code from the DBMS which is acceptable during upgrade: "+sql.getErrorCode()});
					}
					else {
						//The reported error is unexpected. Throw the SQLException to the caller.
						logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
						throw new SqlDetailException(sql, line);
					}
				}
			}
		}

	 /**
	     * 
	     * Return the "create FK" DDL 
	     * @param dbms - The DBMS type.
	     * @param version - DBMS version.
	     * @param usePartition - Add partition principle tables
	     * @param delimiter - the end of SQL stetemnt delimiter
	     * @param indentation - indentation
	     * @param inScript - is for a script (sql file)
	     * @param installationType - The installation Type. Can be null.
	     * @return String containing the create FK SQL statement.
	     */
	    private String getDBMSSpecificCreateForiegnKeys(String dbms, String version, boolean usePartition, String delimiter,String indentation, boolean inScript, String installationType) {
	            StringBuffer createForeignKeysDDL = new StringBuffer();
	            for (Table table : m_tables) {
	                    createForeignKeysDDL.append(table.getDBMSSpecificCreateForeignKeys(dbms, version, delimiter, indentation, inScript,installationType));
	            }

	            return createForeignKeysDDL.toString();
	    }

	    public void executeDBMSSpecificDropForiengnKeys(String dbms, String version,boolean usePartitions, Connection conn,boolean acceptExistingObjects,Logger logger,String installationType) throws Exception {
			String line = null;		
			Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
			String dropFK = getDBMSSpecificDropForiegnKeys(dbms, version, usePartitions, "", "", true, installationType);
			String logUpgradeTables = "Drop FK commands:\t\n"; 
			logUpgradeTables += dropFK.replace(EXECUTION_DELIMITER, "PreciseDelimiter"); 
			logger.info("2050037", "%s", new Object[] {logUpgradeTables});
			StringTokenizer st =new StringTokenizer(dropFK, EXECUTION_DELIMITER);
			Statement stmt = conn.createStatement();

			while (st.hasMoreTokens()) {
				line=st.nextToken();		
				int index = 0;
				boolean finishedSubst = false;
				while (!finishedSubst) {
					finishedSubst = true;

					// loop over all keys in hash table - overrides from other
					// files...
					for (Iterator<String> keyIter = keySet.iterator();keyIter.hasNext();	) {
						String lookFor = keyIter.next();
						String lookForStr = "%%" + lookFor + "%%";
						if ((index = line.indexOf(lookForStr)) != -1) {
							finishedSubst = false;
							String  replaceWith = substitutions.get(lookFor);
							line = line
									.substring(0, index) + replaceWith + line.substring(index + lookForStr.length());
							break;
						}
					}				
				}

				try {
					logger.fine("Executing the following command: "+line);
					stmt.executeUpdate(line);
					logger.fine("Successful");
				}
				catch (SQLException sql) {
					ErrorCodesHolder ech = null;
					try {
						ech = ErrorCodesHolder.getInstance();
					}
					catch (Exception e) {
						//Can't get error codes, throw the original SQLException
						logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
						throw new SqlDetailException(sql, line);
					}
					if (ech.isObjectExistsSqlCode(dbms, null, sql.getErrorCode()) || ech.isObjectNotExistsSqlCode(dbms, null, sql.getErrorCode())) {
	 					// the reported error is acceptable, do nothing.
						logger.info("2050037", "%s", new Object[] {"After executing the following command: \""+line+"\" Received the following code from the DBMS which is acceptable during upgrade: "+sql.getErrorCode()});
					}
					else {
						//The reported error is unexpected. Throw the SQLException to the caller.
						logger.log(Level.SEVERE, "2050155", null, new Object[] {new Integer(sql.getErrorCode()), line});
						throw new SqlDetailException(sql, line);
					}
				}
			}
		}  
	    
	        
	    
	    /**
	     * 
	     * Return the "Drop FK" DDL 
	     * @param dbms - The DBMS type.
	     * @param version - DBMS version.
	     * @param usePartition - Add partition principle tables
	     * @param delimiter - the end of SQL stetemnt delimiter
	     * @param indentation - indentation
	     * @param inScript - is for a script (sql file)
	     * @param installationType - The installation Type. Can be null.
	     * @return String containing the drop FK SQL statement.
	     */
	    private String getDBMSSpecificDropForiegnKeys(String dbms, String version, boolean usePartition, String delimiter,String indentation, boolean inScript, String installationType) {
	            StringBuffer dropForeignKeysDDL = new StringBuffer();
	            for (Table table : m_tables) {
	                    dropForeignKeysDDL.append(table.getDBMSSpecificDropForeignKeys(dbms, version, delimiter, indentation, inScript,installationType));
	            }

	            return dropForeignKeysDDL.toString();
	    }

}
