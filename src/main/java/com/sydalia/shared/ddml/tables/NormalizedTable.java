/*
 * Models a normalized lookup table and generates its DDL. The table gets four fixed columns (ID,
 * hash value, string value, timestamp) and two fixed indexes. The constructor hands the element to
 * Table, then reads the sync, clean and cache-size attributes. validate builds the column and
 * index definitions in code, since the element may not contain children. getDBMSSpecificDDL
 * appends a reset of the reserved row with ID 0 to the base DDL. It then passes the whole text
 * through SyntaxParser so that embedded commands become dbms-specific SQL.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.normalize.HashCode;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.JDOMException;

public class NormalizedTable  extends Table  
{

	/**
	 * Attribute names read from the table-definition element; getValidAttributesNames also
	 * registers them as allowed.
	 */
	public static final String cleanS						= "clean";
	protected static final String syncS						= "sync";
	protected static final String initializeCacheSizeS		= "initialize-cache-size";
	protected static final String maxCacheSizeS				= "max-cache-size";
	/**
	 * Column-name suffixes; each is joined to the four-character table prefix, for example "ABCD_"
	 * + "ID".
	 */
	protected static final String idS						= "ID";
	protected static final String hashValueS				= "HASH_VALUE";
	protected static final String stringValueS				= "STRING_VALUE";
	protected static final String timeStampS				= "TIMESTAMP";
	
	/**
	 * One pair per sync token, holding the text before and after its '~'.
	 */
	protected List<String[]> syncColumns					= null;
	protected boolean clean									= false;
	/**
	 * Defaults used when the attributes are absent; setMaxCacheSize never leaves maxCacheSize
	 * below initializeCacheSize.
	 */
	protected int initializeCacheSize						= 2000;
	protected int maxCacheSize								= 10000;
    
	public NormalizedTable(Element inputTable) throws JDOMException 
	{
		super(inputTable);
		setSyncColumns(inputTable.getAttributeValue(syncS));
		setCleanFlag(inputTable.getAttributeValue(cleanS));
		// The initial size must be set before the maximum, because setMaxCacheSize raises the
		// maximum to at least the initial size.
		setInitializeCacheSize(inputTable.getAttributeValue(initializeCacheSizeS));
		setMaxCacheSize(inputTable.getAttributeValue(maxCacheSizeS));
		
	}
			
	
	@SuppressWarnings("unchecked")
	protected void validate(Element table) throws JDOMException 
	{
		// A wrong tag only marks the table invalid; validation still continues, so later errors
		// are logged too.
		if(!table.getName().equalsIgnoreCase("table-definition"))
		{
			DdmlLogger.println("Error: Encountered invalid tag: <" + table.getName() + ">. Expected: <" +  "table-definition" + "> tag.");
			valid = false;
		}
		
		super.validateEntity(table);
		setName(table.getAttributeValue("name"));
		
		// set table size
		String tSize = table.getAttributeValue("tablespace-size");
		// A missing or empty tablespace-size falls back to "medium" before setTablespace derives
		// the tablespace from it.
		if (tSize != null && tSize.length() > 0)
		{
			setTablespaceSize(tSize);
		}
		else
			setTablespaceSize("medium");

		setTablespace();
		
		// size becomes the data-length of the STRING_VALUE column. If it is missing it gives 2048,
		// and "5000" is cut to "2048" while the table stays valid. A non-numeric value marks the
		// table invalid and keeps the text as given.
		String colSize = table.getAttributeValue("size");
		if (colSize == null)
			colSize = "2048";
		else
		{
			try
			{
				int colSizeInt = Integer.parseInt(colSize);
				if (colSizeInt > 2048)
				{
					colSize = "2048";
					DdmlLogger.println("Error: Exceeded maximum size value. Truncated to 2048.");
				}
			}
			catch (Exception e)
			{			
				DdmlLogger.println("Error: Encountered invalid size value: " + colSize + ".");
				valid = false;
			}
		}
		List<Element> tableChildren = XMLUtility.getChildren(table);

		// Any child element is an error, because every column and index of this table comes from
		// the fixed definitions below.
		if(tableChildren.size() > 0)
		{
			DdmlLogger.println("Error : Normalized table has no children ");
			valid = false;
		}		
		
		// get column initials
		String columnPrefix = (table.getAttributeValue("name")).substring(3,7)+ "_";
		// add default columns
		Element id = new Element("column-definition");
		// The prefix is characters 3 to 6 of the name attribute plus "_". For "PW_ABCD_CALLS_N"
		// that gives "ABCD_", so this column is "ABCD_ID". A name shorter than 7 characters makes
		// substring throw.
		id.setAttribute("name", columnPrefix + idS);
		id.setAttribute("data-type", "INTEGER");
		// Only the table with exactly this name gets a 20-digit ID; every other normalized table
		// uses 9 digits.
		if (m_name.equalsIgnoreCase("PW_TAWH_WEB_SQL_HASH_N"))
			 id.setAttribute("data-length","20");
		else
		id.setAttribute("data-length", "9");
		id.setAttribute("null", "FALSE");
		tableChildren.add(id);
		
		Element hashValue = new Element("column-definition");
		hashValue.setAttribute("name", columnPrefix + hashValueS);
		hashValue.setAttribute("data-type", "INTEGER");
		hashValue.setAttribute("data-length", "20");
		hashValue.setAttribute("null", "FALSE");
	tableChildren.add(hashValue);

		Element string = new Element("column-definition");
		string.setAttribute( "name", columnPrefix + stringValueS);
		string.setAttribute("data-type", "VARCHAR");
		// The string column takes its length from the size attribute checked above.
		string.setAttribute("data-length", colSize);
		string.setAttribute("null", "FALSE");
		tableChildren.add(string);
		
		Element timestamp = new Element("column-definition");
		timestamp.setAttribute("name", columnPrefix + timeStampS);
		timestamp.setAttribute("data-type", "TIMESTAMP");
		timestamp.setAttribute("null", "TRUE");
		// The timestamp is the only nullable default column, and the database fills it with the
		// current time when no value is given.
		timestamp.setAttribute("default", "CURRENT TIMESTAMP");
		tableChildren.add(timestamp);
		
		
		// Each generated column definition is passed to handleChild together with the table
		// element, in the order ID, hash, string, timestamp.
		Iterator<Element> i = tableChildren.iterator();
		while (i.hasNext()) 
		{
			Element tableChild = i.next();
			handleChild(tableChild, table);
		}

		Index ind = null;
		
		// Clustered primary-key index on the ID column, carrying dbms="mssql"; the hash index
		// below carries no dbms attribute.
		Element clusterdIndex = new Element("index-definition");
		clusterdIndex.setAttribute("name", "IS_" + columnPrefix + "PK");
		clusterdIndex.setAttribute("unique","TRUE");
		clusterdIndex.setAttribute("primary", "TRUE");
		clusterdIndex.setAttribute("clustered", "TRUE");
		clusterdIndex.setAttribute("columns-order", columnPrefix + idS +" "+ "ASC");
		clusterdIndex.setAttribute( "dbms", "mssql" );
		ind = IndicesFactory.createIndex(clusterdIndex, this);
		indices.add(ind);
		
		// Unique index on the hash column, so two rows cannot share a hash value.
		Element uniqueIndex = new Element("index-definition");
		uniqueIndex.setAttribute("name", "IS_" + columnPrefix + "HASH");
		uniqueIndex.setAttribute("unique","TRUE");
		uniqueIndex.setAttribute("primary", "FALSE");
		uniqueIndex.setAttribute("clustered", "FALSE");
		uniqueIndex.setAttribute("columns-order", columnPrefix + hashValueS + " "+ "ASC" );
		ind = IndicesFactory.createIndex(uniqueIndex, this);
		indices.add(ind);
	}
	
	/**
	 * Extends the base list of allowed attribute names with those this table type reads.
	 */
	protected List<String> getValidAttributesNames() {
		List<String> addValidAttribute = super.getValidAttributesNames();
		
		addValidAttribute.add("name");
		addValidAttribute.add("type");
		
		
		addValidAttribute.add(cleanS);
		addValidAttribute.add(syncS);
		addValidAttribute.add("size");
		
		addValidAttribute.add(initializeCacheSizeS);
		addValidAttribute.add(maxCacheSizeS);
		
		return addValidAttribute;
	}
	
	/**
	 * The name must start with P and a letter from the class [W|S], then "_" and four upper-case
	 * letters or digits. It continues with "_" and 2 to 20 letters, digits or underscores, and
	 * ends in "_N", for example "PW_ABCD_CALLS_N".
	 */
	private final static String normalizedTableNameRegExpS 		="^P[W|S]_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_[N]$";
	protected void setName(String inputName) 
	{
			// Puts the normalized-name pattern in the inherited field, then hands the name to the
			// base setName.
			tableNameRegExpS = normalizedTableNameRegExpS;
			super.setName(inputName);
	}
	protected void setCleanFlag(String cleanFlag) 
	{
		// Only a case-insensitive "TRUE" sets the flag; null or any other text gives false.
		clean = ((cleanFlag != null) && (cleanFlag.equalsIgnoreCase("TRUE")));
	}
	
	protected void setSyncColumns(String columnsList) 
	{
		// The list is always created, so getSyncColumns returns an empty list rather than null
		// when the attribute is missing.
		syncColumns = new ArrayList<String[]> ();
		if(columnsList!=null)
		{
			// Space-separated tokens are split at their first '~', so "A~B C~D" gives [A,B] and
			// [C,D]. A token without '~' makes indexOf return -1, and substring then throws.
			StringTokenizer st = new StringTokenizer(columnsList," ");
			while (st.hasMoreTokens())
			{
				String currTableColumn = st.nextToken();
				int seperator = currTableColumn.indexOf('~');
				syncColumns.add(new String[]{currTableColumn.substring(0,seperator),currTableColumn.substring(seperator+1,currTableColumn.length())});
			}
		}
	}
	
	private void setMaxCacheSize(String attributeValue) 
	{
		if(attributeValue!=null)
		{
			// parseInt throws NumberFormatException on non-numeric text, and that exception leaves
			// the constructor.
			maxCacheSize = Integer.parseInt(attributeValue);
		}
		// For example, an initial size of 20000 with no max attribute raises the max from 10000 to
		// 20000.
		if(maxCacheSize < initializeCacheSize)
		{
			maxCacheSize = initializeCacheSize;
		}
	}
	private void setInitializeCacheSize(String attributeValue) 
	{
		if(attributeValue!=null)
		{
			initializeCacheSize = Integer.parseInt(attributeValue);
		}
	}
	
	public List<String[]> getSyncColumns() {
		return syncColumns;
	}
	
	public boolean getCleanFlag() {
		return clean;
	}
	
	public String getTableType()
	{
		return "NORMALIZED";
	}

	public String getDBMSSpecificDDL(String iDbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String tableName, boolean externalTable, String installationType) {
			
		StringBuffer createTablesStrBuf = new StringBuffer();
		createTablesStrBuf.append(super.getDBMSSpecificDDL(iDbms, version, usePartition, delimiter,indentation, inScript, tableName, externalTable,installationType));
		// The row with ID 0 is removed before it is inserted again, so the insert below cannot
		// collide with an existing ID 0 under the primary-key index.
		createTablesStrBuf.append("DELETE FROM " + m_name + " WHERE " + getShortcut()+ "_"+ idS+ " = 0");
		
		// The end-of-statement indicator is added only in script mode; the delimiter follows every
		// statement.
		if(inScript)
			createTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms, version));
		createTablesStrBuf.append(delimiter);
		
		 // The positional VALUES follow the column order built in validate: ID, hash of the
		 // reserved string, the string itself, and a {pss getdate()} command that SyntaxParser
		 // replaces per dbms.
		 createTablesStrBuf.append("INSERT INTO " + m_name + " VALUES( 0," + HashCode.CalculateHash("_I3OTHER_") +",'_I3OTHER_',{pss getdate()})");
		
		if(inScript)
			createTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms, version));
		createTablesStrBuf.append(delimiter);
		
		// Any parser failure is logged with the full text, and the method returns null instead of
		// unsubstituted DDL.
		try
		{
			SyntaxParser parser = new SyntaxParser();
			return (parser.substitutePresCommands(createTablesStrBuf.toString(),iDbms,version));
		}
		catch(Throwable th)
		{
			DdmlLogger.println("Error : unable to run the PRES parser for command " + createTablesStrBuf.toString());
			th.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Oracle declares the primary key inline as a constraint; mssql and any other dbms add no
	 * clause here.
	 */
	protected String addPrimaryKey(String dbms, String version)
	{
		if(dbms.equals("oracle"))
			return (" ,constraint IS_" + getShortcut() + "_PK "
					+"primary key (" + getShortcut()+ "_"+ idS + ")");
		if(dbms.equals("mssql"))
			return "";
		
		return  ("");
	}
	
	protected String addOrganizationIndex(String dbms, String version)
	{
		// On Oracle the table is made index-organized.
		if(dbms.equals("oracle"))
			return (" organization index ");
		if(dbms.equals("mssql"))
			return "";
		
		return  ("");
	}
	
	public String getDBMSSpecificTablespace(String dbms, String version, boolean usePartitioning)
	{
		// Oracle repeats the base tablespace clause after "overflow" for the overflow segment;
		// mssql uses the base clause unchanged; any other dbms gets no clause.
		if(dbms.equals("oracle"))
		{
			String result = super.getDBMSSpecificTablespace(dbms, version, usePartitioning);
			result += " overflow " + super.getDBMSSpecificTablespace(dbms, version, usePartitioning) + " ";
			return result;
		}
		
		if(dbms.equals("mssql"))
			return super.getDBMSSpecificTablespace(dbms, version, usePartitioning);
		
		return  ("");
	}
	
	public int getInitializeCacheSize() 
	{
		return initializeCacheSize;
	}
	
	public int getMaxCacheSize() 
	{
		return maxCacheSize;
	}
	
	/**
	 * Element name this table type supplies to the base class.
	 */
	protected String getTableTypeElementName() 
	{
		return "normalized-fg-name";
	}
	
}
