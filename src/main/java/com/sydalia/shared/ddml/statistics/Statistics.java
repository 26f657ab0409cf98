/*
 * Turns one statistics-definition XML element into a statistics object and renders it as a
 * create-statistics statement. The constructor reads sample-percent and norecompute. validate then
 * checks the tag, fills the name and column list, and sets the version conditions, logging each
 * failure and clearing valid instead of throwing. getDBMSSpecificDDL later combines that state
 * with the mother table, or returns an empty string when the DBMS, installation type or version
 * does not apply.
 */
package com.sydalia.shared.ddml.statistics;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class Statistics extends DatabaseEntity {
    protected String name = null;
    /**
     * Column names in the order they appear in the statistics-columns attribute; empty until
     * validate runs, and duplicates are kept.
     */
    protected Vector<String> columns;

    public Statistics(Element inputStatistics, Table inpuMotherTable) throws JDOMException {
        super(inputStatistics);
        nameValidity = false;
        limitedValidation = false;
        columns = new Vector <String> ();
        motherTable = inpuMotherTable;
        samplePercent = inputStatistics.getAttributeValue(samplePercentS);
        norecompute = inputStatistics.getAttributeValue(norecomputeS);
        // Runs last so the attribute fields and the empty column list exist before validation
        // fills them.
        validate(inputStatistics);
    }
    
    public static final String tableNameS = "table-name";
    public static final String statisticsS = "statistics-definition";
    public static final String nameS = "name";
    public static final String samplePercentS = "sample-percent";
    public static final String statisticsColumnsS = "statistics-columns";
    public static final String norecomputeS = "norecompute";
    protected static final String typeS = "type";
    protected Table motherTable = null;
    protected String motherTableName = null;
    protected String samplePercent = null;
    /**
     * Raw attribute text; only the exact, case-sensitive string "true" switches on NORECOMPUTE.
     */
    protected String norecompute = null;

    protected void validate( Element statistics) throws JDOMException {
	    
	    // check tag name
	    if (!statistics.getName().equalsIgnoreCase(statisticsS)) {
		// error
		DdmlLogger.println("Error: Encountered invalid tag: <" + statistics.getName() + ">. Expected: <" + statisticsS + "> tag.");
		// A wrong tag is logged but validation still continues, so every other problem in the
		// element is reported too.
		valid = false;
    }
	    
        super.validateEntity(statistics);
        setName(statistics.getAttributeValue(nameS));
        setStatisticsNameRegExpSColumns(statistics.getAttributeValue(statisticsColumnsS));
        setVersion(statistics.getAttributeValue("version"),
                  statistics.getAttributeValue("version-greater"),
                  statistics.getAttributeValue("version-less"),
                  statistics.getAttributeValue("version-greater-equal"));
    }
    
    protected void validateEntity( Element databaseEntity) throws JDOMException
    {
        checkValidAttributeNames(databaseEntity);  
    }
    
    /**
     * Every attribute not in getValidAttributesNames is logged and clears valid; the loop does not
     * stop at the first one, and names are compared case-sensitively.
     */
    protected void checkValidAttributeNames(Element databaseEntity) {
        // get valid attribute names
        final List<String> validAttributeNames =  getValidAttributesNames();
        
        // check for valid attribute names
        final List<Attribute> list =  XMLUtility.getAttributeList(databaseEntity);
        
        // use an iterator to iterat through the list
        final Iterator<Attribute> itor = list.iterator();
        while( itor.hasNext() ) {            
            final String currAttrStr =  itor.next().getName();
            
            // check for valid attr name
            if( !isValidAttributeName(currAttrStr, validAttributeNames) ) {
                DdmlLogger.println("Error: Invalid attribute name \""  + currAttrStr    + "\" found in <"  + databaseEntity.getName() + "> tag.");               
                valid = false;
            }            
        }
    }
    
    private boolean isValidAttributeName( String attributeName, final List<String> validAttributeNames) {
        return validAttributeNames.contains( attributeName );
    }    
    
    protected List<String> getValidAttributesNames() 
    {
        final List<String> validAttributeNames = new ArrayList<String>();
        validAttributeNames.add( norecomputeS );
        validAttributeNames.add( samplePercentS );
        validAttributeNames.add( statisticsColumnsS );        
        validAttributeNames.add( nameS );                
        
        return validAttributeNames;
    }
    
    public boolean isLimitedValidation()
    {
         return limitedValidation;
    }
    
    protected void setName(String inputName) {
        if (inputName == null) {
            DdmlLogger.println("Error: Missing " + nameS + " attribute in <" + statisticsS + "> tag.");
            valid = false;
            return;
	    }
	    
	    this.name = inputName;
	    RE viewNameRegExp = null;
	    final ParametersLoader parametersLoader = ParametersLoader.getInstance();
	    // The pattern check runs only when the loaded parameters enable regular expressions and
	    // limited validation is off; otherwise any non-null name is accepted.
	    if (parametersLoader.shouldUseRE() && !isLimitedValidation())
	    {
	        try
	        {
                viewNameRegExp = new RE(statisticsNameRegExpS);
                if (!viewNameRegExp.match(this.name)) {
                            DdmlLogger.println("Error: statisticsNameRegExpS " + nameS + " " + this.name + " is invalid.");
                    valid = false;
                    // The pattern is dropped after its single use, on this failure path and on the
                    // success path below alike.
                    statisticsNameRegExpS = null;
                    return;
                }
            } 
            catch (RESyntaxException e)
            {
                // A bad pattern is only printed; the name then still counts as valid.
                e.printStackTrace();
            } 
	    }
	    statisticsNameRegExpS = null;
	    nameValidity = true;
        
    }

    /**
     * Needs an uppercase letter first, then nothing or 1 to 128 more characters from uppercase
     * letters, digits, underscore and the literal bar; for example ST_1 matches, while st1 and 1ST
     * do not.
     */
    protected String statisticsNameRegExpS = "^([A-Z]|([A-Z][A-Z|0-9|_]{1,128}))$";
    protected boolean limitedValidation = false;

    protected String columnsStringInFile;
    
    protected void setStatisticsNameRegExpSColumns(String inputStatisticsColumns) {
        if (inputStatisticsColumns == null) {
            DdmlLogger.println("Error: Missing statistics-columns attribute in <" + statisticsS + "> tag.");
            valid = false;
       	    return;
        }
        
        columnsStringInFile = inputStatisticsColumns;
        
        // Splits on whitespace only, so "A B" gives A and B, while "A,B" stays one column named
        // A,B.
        StringTokenizer st = new StringTokenizer(inputStatisticsColumns);
        while (st.hasMoreTokens()) {
            String columnName = st.nextToken();
            columns.add(columnName);
        }
    }

    public String getDBMSSpecificDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType, String tableName) {
	    StringBuffer createStatStrBuf = new StringBuffer();

    	// Each early return yields an empty string, so an entity that does not apply adds nothing
    	// to the generated output.
    	if (dbmsTag!=null && !dbms.equalsIgnoreCase(dbmsTag)) {
    	    return "";
	    }
	
	    if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType)) {
	        return "";
	    }
	
    	if (!checkVersion(version)){
	        return "";
	    }
	    
	    if (motherTable instanceof SummaryTable) {
	        // For summary tables the statement targets the partition name; the cast assumes the
	        // SummaryTable is also a StatisticsTable.
	        motherTableName = ((StatisticsTable)motherTable).getPartitionName();
	    }
	    else {
	        motherTableName = motherTable.getName();
	    }
	    
	    // A caller-supplied table name takes precedence over the mother table's name.
	    if (tableName == null) {
	    	tableName = motherTableName;
	    }
               
        // The existence test against sys.stats skips creation when statistics of that name already
        // exist.
        createStatStrBuf.append("IF NOT EXISTS (SELECT name FROM sys.stats WHERE name = '" + getName() + "') CREATE ");
	    createStatStrBuf.append("STATISTICS " + getName() + " ON " + tableName);
	    if (columns.size() > 0) {
	        createStatStrBuf.append(" (");
	        for (int currentColumn = 0; currentColumn < columns.size(); currentColumn++) {
	            if (currentColumn > 0) {
		        createStatStrBuf.append(",");
		    }
		    createStatStrBuf.append(columns.elementAt(currentColumn));
	        }
	        createStatStrBuf.append(")");
    	}
    	if (samplePercent != null) {
    	    createStatStrBuf.append(" WITH SAMPLE " + samplePercent + " PERCENT ");
    	}
    	if ("true".equals(norecompute)) {
    	    // When the sample clause already opened WITH, NORECOMPUTE joins it after a comma; for
    	    // ST1 on table T with columns A B, sample 50 and norecompute true the text is IF NOT
    	    // EXISTS (SELECT name FROM sys.stats WHERE name = 'ST1') CREATE STATISTICS ST1 ON T
    	    // (A,B) WITH SAMPLE 50 PERCENT  ,NORECOMPUTE, followed by the end marker and
    	    // delimiter.
    	    createStatStrBuf.append(samplePercent != null ? " ,NORECOMPUTE " : " WITH NORECOMPUTE ");
    	}
    	    	
        // The end-of-statement marker is added only inside a script, while the delimiter is always
        // appended.
        if (inScript) {
    	    createStatStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
    	}
	    createStatStrBuf.append(delimiter);
	    return createStatStrBuf.toString();
    }
    
    public String getName()
    {
      return name;
    }


}
