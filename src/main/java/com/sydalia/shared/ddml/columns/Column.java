package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;

import java.util.List;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;
import org.jdom.JDOMException;

/*
 * This class represents a column in a DDML document
 * Each column is defined by an name, data-type, data-length, null, default, and not-logged
 */

public abstract class Column extends DatabaseEntity {

    protected Table motherTable;
    protected String source,name;	// The source of the data to populate the column
    protected String nameWithoutShortcut; // Column name without the table shortcut (i.e. ACT_A_COST -> A_COST)
    protected String dataType;
    /**
     * An Integer, so a missing length is null; the upgrade comparison treats null as unchanged.
     */
    protected Integer dataLength;
    protected String m_dataLengthUnits;
    protected int dataScale;
    protected boolean m_nullable, m_notLogged;
    protected String defaultValue; 	// This is the column's default value
    protected String normalizedValue; // if this column is a normalized reference column
    protected String baselineValue;	// baselineValue is the value to restore the column to during a reset
    protected RE columnNameRegExp;
    protected String i3other;
    protected boolean loadToPw = true;

    // Column attributes
    public static final String baselineValueS = "baseline-value";
    public static final String columnS = "column-definition";
    public static final String nameS = "name";
    public static final String dataTypeS = "data-type";
    public static final String dataLengthS = "data-length";
    public static final String dataScaleS = "data-scale";
    public static final String dataLengthUnitsS = "data-length-units";
    public static final String nullableS = "null";
    public static final String defaultValueS = "default";
    public static final String normalizedS = "normalized";
    public static final String createIndexS = "create-index";
    public static final String notLoggedS = "not-logged";
    public static final String i3otherS = "i3other";
    // Column data types
    public static final String integerS = "INTEGER";
    public static final String numberS = "NUMBER";
    public static final String identityS = "IDENTITY";
    public static final String decimalS = "DECIMAL";
    public static final String floatS = "FLOAT";
    public static final String booleanS = "BOOLEAN";
    public static final String charS = "CHAR";
    public static final String varcharS = "VARCHAR";
    public static final String clobS = "CLOB";
    public static final String blobS = "BLOB";
    public static final String uniqueIntegerS = "UNIQUE INTEGER";
    public static final String timestampS = "TIMESTAMP";
    public static final String varbinaryS = "VARBINARY";
    public static final String longVarcharS = "LONG VARCHAR";
    // Not applicable string
    public static final String notApplicableS = "N/A";

    /**
     * Column name suffix pattern: '_' followed by 2-25 of A-Z, 0-9 or '_'.
     */
    protected static final String columnNameSuffixRegExpS = "_([A-Z|0-9|_]{2,25})$";
    public static final String NULLS = "NULL";

    public static final String loadToPwS = "load-to-pw";

    public static final String changeNameS="change-name";
    public static final String oldNameS="old-name";

    protected boolean isChangedName=false; //Will be true in case the column was renamed in the new DDML file
    private String oldName; //Old name of the column before renaming.


    /*
    * Builds the column from its definition and validates it
    * @param inputColumnDef is the column definition from the DDML tree
    */
    public Column(Element inputColumnDef, Table inputMotherTable) throws JDOMException 	{
        super(inputColumnDef);
        motherTable = inputMotherTable;
        nameWithoutShortcut = null;
        // nameValidity becomes true only once setName accepts the name.
        nameValidity = false;
        dataType = null;
        dataLength = null;
        dataScale = 0;
        defaultValue = null;
        m_notLogged = false;
        m_dataLengthUnits = null;
        if (ParametersLoader.getInstance().shouldUseRE()) {
	        try {
	            // The pattern is anchored to the table shortcut. For shortcut "ACT" it is
	            // "^ACT_([A-Z|0-9|_]{2,25})$", so "ACT_A_COST" matches and group 1 is "A_COST".
	            columnNameRegExp = new RE("^" + motherTable.getShortcut() + columnNameSuffixRegExpS );
	        }
	    	catch (RESyntaxException e)
	    	 {
	        	 // On a syntax error the pattern stays null and construction continues.
	        	 e.printStackTrace();
	    	 }
        }
        // Validation runs last, because setName reads motherTable and columnNameRegExp.
        validate(inputColumnDef);
    }

    /**
     * Leaves every field at its initializer, so loadToPw is true and isChangedName is false.
     */
    public Column() {
    }

    @Override
    protected void validate(Element inputElement) throws JDOMException
    {
    	if (!inputElement.getName().equalsIgnoreCase(columnS))
        {
        	DdmlLogger.println("Error: Encountered invalid tag: <" + inputElement.getName() + ">. Expected: <" + columnS + "> tag.");
        	valid = false;
        }
    	super.validateEntity(inputElement);
    	setName(inputElement.getAttributeValue(nameS));
    	setNormalized(inputElement.getAttributeValue(normalizedS), inputElement);
    	setNullable(inputElement.getAttributeValue(nullableS));
    	setNotLogged(inputElement.getAttributeValue(notLoggedS));
    	setDataTypeAndLength(inputElement.getAttributeValue(dataTypeS), inputElement.getAttributeValue(dataLengthS), inputElement.getAttributeValue(dataScaleS));
    	setDataLengthUnits(inputElement.getAttributeValue(dataLengthUnitsS));
    	setI3other(inputElement.getAttributeValue(i3otherS));
        setDefault(inputElement.getAttributeValue(defaultValueS));
        setBaselineValue(inputElement.getAttributeValue(baselineValueS));
        setSource(inputElement.getAttributeValue("source"));
        // This must run after setName and setNormalized, because it reads name and
        // normalizedValue.
        setCreateNormalizationColumnIndex(inputElement.getAttributeValue(createIndexS));
        setIsChangedName(inputElement.getAttributeValue(changeNameS));
        // This must run after setIsChangedName, because old-name is required only when change-name
        // is true.
        setOldName(inputElement.getAttributeValue(oldNameS));
        setLoadToPW(inputElement.getAttributeValue(loadToPwS));
        // A column definition must be a leaf element.
        if (inputElement.getChildren().size() > 0) {
            DdmlLogger.println("Error: <" + columnS + "> tag should not have children.");
            valid = false;
        }
        // get the applicable DBMS type and check if oracle does not support identities...
        String dbType = dbmsTag;
        // Identity columns are rejected only when this column's dbms tag is oracle; columns
        // without a tag pass.
        if (dbType!= null && dbType.equalsIgnoreCase("oracle") && inputElement.getAttributeValue(dataTypeS).equalsIgnoreCase(identityS)) {
        	DdmlLogger.println("Error: Table " + motherTable.getName() + " of dbms type 'Oracle' cannot have an identity column");
            valid = false;
        }
    }

	private void setOldName(String oldName) {
		// A missing old-name keeps the current oldName and is an error only when the column is
		// marked as renamed.
		if(oldName==null){
			if (isChangedName){
				DdmlLogger.println("Must supply old-name attribute if you change column name");
	            valid = false;
				}
				return;
			}
		this.oldName = oldName;
	}

	private void setIsChangedName(String attributeValue) {
		// A missing change-name leaves isChangedName false.
		if(attributeValue!=null)
			isChangedName=BooleanUtil.convertBooleanStringToBoolean(attributeValue);
	}

	@Override
	protected List<String> getValidAttributesNames() {
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add(nameS);
		addValidAttribute.add(dataTypeS);
		addValidAttribute.add(dataLengthS);
		addValidAttribute.add(dataScaleS);
		addValidAttribute.add(nullableS);
		addValidAttribute.add(defaultValueS);
		addValidAttribute.add(baselineValueS);
		addValidAttribute.add("source");
		addValidAttribute.add(normalizedS);
		addValidAttribute.add(createIndexS);
		addValidAttribute.add(i3otherS);
		addValidAttribute.add(changeNameS);
		addValidAttribute.add(oldNameS);
		addValidAttribute.add(loadToPwS);
		// type and last-level are accepted only on a StatisticableColumn.
		if (this instanceof StatisticableColumn) {
			addValidAttribute.add("type");
			addValidAttribute.add("last-level");
		}
		return addValidAttribute;

	}

    /**
    * This method sets the name class data member of the column <br>
    * It checks for validity of column's name: the column's name must be the table shortcut <br>
    * followed by '_' and an identifier
    * @param namePassed is the column's name from the attribute of the DDML column. Can be null
    */
    private void setName(String namePassed) {
        // If it's missing, report an error and return.
        if (namePassed == null) {
        	DdmlLogger.println("Error: Missing name attribute in <" + columnS + "> tag.");
            valid = false;
            return;
        }
        name = namePassed;
        // If it's limited validation, don't bother checking anything else about it
        if (!motherTable.isLimitedValidation()) {
	        if (ParametersLoader.getInstance().shouldUseRE()) {
		        // When the table has no shortcut, the name is not matched at all.
		        if (motherTable.getShortcut() != null && (!columnNameRegExp.match(name))) {
		            DdmlLogger.println("Error: Column name " + name + " is invalid.");
		            valid = false;
		            return;
		        }
		        nameWithoutShortcut = columnNameRegExp.getParen(1);
		    } else {
                // Without the regular expression, the first five characters are dropped. This fits
                // a four-character shortcut plus '_': "ACTS_A_COST" becomes "A_COST". A name
                // shorter than five characters throws StringIndexOutOfBoundsException.
                nameWithoutShortcut = name.substring(5);
		    }
        }
        // The pattern is needed only for this one check; no other shown code reads it.
        columnNameRegExp = null;	// Cheapo. Just mark it null so GC can eliminate it.
        // Every earlier return leaves nameValidity false.
        nameValidity = true;
    }

	/*
	* This method called from the validate method
	* @param normalizedPassed is the normalized table name from the attribute of the DDML column. Can be null
    */
	private void setNormalized(String normalizedPassed, Element column) throws JDOMException
	{
		// If it's null, set it to null and return.
		if (normalizedPassed == null) {
			normalizedValue = null;
			return;
		}
		//if the dataType is not integer-9 or the normalized table is not the same type as the regular table => return error
		if(column.getAttributeValue(Column.dataTypeS).equalsIgnoreCase(integerS) &&		column.getAttributeValue(Column.dataLengthS).equalsIgnoreCase("9")) {
			// The first two characters of the mother table and of the normalized table must match,
			// ignoring case. For example, "RT_SALES" with "RT_REGION_N" passes. Either name
			// shorter than two characters throws.
			if(!motherTable.getName().substring(0,2).equalsIgnoreCase(normalizedPassed.substring(0,2))){
				DdmlLogger.println("Error: The normalized column attribute  isn't define in the same table type as the mother table");
	            valid = false;
			}
			else if (!column.getAttributeValue(Column.normalizedS).endsWith("_N")){
				DdmlLogger.println("Error : Normalized attribute name " + column.getAttributeValue(Column.normalizedS) + "  must  be applied to valid normalized table name");
	            valid = false;
			}
			else {
				normalizedValue = normalizedPassed;
		    }
		}
		else {
		    DdmlLogger.println("Error : Normalized attribute cann't be applied to column different than integer with length 9");
	        valid = false;
		}
	}//end of setNormalized

	/*
	* This method called from the validate method
	* @param indexPassed is the column' name from the attribute of the DDML column "create-index"="MY_COL_NAME". Can be null
	*/
	private void setCreateNormalizationColumnIndex(String indexPassed) {
		// An index is produced only for an accepted normalized column that also has a create-index
		// value.
		if ((normalizedValue == null) || (indexPassed == null))
			return;
		Element idIndex = new Element("index-definition");
		// The name is at most the first 28 characters of create-index, followed by the last two
		// characters of the mother table name. For example, "MY_COL_IDX" on table "RT_SALES_AB"
		// gives "MY_COL_IDXAB"; the longest result is 30 characters.
		idIndex.setAttribute ("name", indexPassed.substring(0, Math.min(indexPassed.length(), 28)) + motherTable.m_name.substring(motherTable.m_name.length() - 2)); //NORMALIZED_NAME + table(2 chars)
		idIndex.setAttribute ("unique", "FALSE");
		idIndex.setAttribute ("primary", "FALSE");
		idIndex.setAttribute ("clustered", "FALSE");
		idIndex.setAttribute ("columns-order", name + " " + "ASC");
		// The element is only added to the mother table's indexElements list; this method emits no
		// DDL.
		motherTable.indexElements.add( idIndex );
		return;
	}

	/**
    * This method called from the validate method
    * @param baselineValuePassed is the baseline value from the attribute of the DDML column. Can be null
    */
	private void setBaselineValue(String baselineValuePassed) {
        if (baselineValuePassed == null)
        {
            baselineValue = null;
            return;
        }
        baselineValue = baselineValuePassed;
    }

    public String getBaselineValue()
    {
    	return baselineValue;
    }

	public String getNormalizedValue()
	{
		return normalizedValue;
	}

    protected void setNullable(String nullablePassed)
    {
        // The null attribute is mandatory. If it is missing, the column is marked invalid and
        // m_nullable keeps its previous value.
        if (nullablePassed == null)
        {
        	DdmlLogger.println("Error: Missing null attribute in <" + columnS + "> tag.");
            valid = false;
            return;
        }
        try
        {
            // A value that the converter rejects with IllegalArgumentException marks the column
            // invalid instead of stopping validation.
            m_nullable = BooleanUtil.convertBooleanStringToBoolean(nullablePassed);
        }
        catch (IllegalArgumentException iae)
        {
        	DdmlLogger.println("Error: Encounter invalid null value: " + nullablePassed + ". Expected: TRUE or FALSE.");
            valid = false;
        }
    }

    public void setNullable (boolean nullable) {
    	m_nullable = nullable;
    }
    
    protected void setNotLogged(String l_notLogged) {
    }
    
    protected void setNotLogged(boolean l_notLogged) {
		
	}

    protected void setDataLengthUnits(String dataLengthUnits) {
    	
    }

    public boolean isNullable() {
        return (m_nullable);
    }
    
    protected void setDataTypeAndLength(String dataTypePassed, String dataLengthPassed, String dataScalePassed) {        
    }

    /***
     * @param i3other the kind of i3other row
     */
    protected void setI3other(String i3other) {
    	// If it's null, keep the current value and return.
        if (i3other == null)
        {
            return;
        }
        this.i3other = i3other;
    }

    protected void setLoadToPW(String s) {
        if (s==null) {
            // A missing load-to-pw resets the flag to true instead of keeping its current value.
            loadToPw = true;
        } else {
            loadToPw = BooleanUtil.convertBooleanStringToBoolean(s);
        }
    }

    protected void setLoadToPW(boolean inputLoadToPW) {
        this.loadToPw = inputLoadToPW;
    }

    public boolean shouldLoadToPw() {
        return this.loadToPw;
    }

    /***
     * @return the i3other
     */
    public String getI3other() {
        return i3other;
    }

    public void setDefault(String defaultPassed)
    {
    }

    public String getName()
    {
        return (name);
    }

	public String getNameWithoutShortcut() {
		return nameWithoutShortcut;
	}

    void setNameValidity(boolean validityValue)
    {
        nameValidity = validityValue;
    }

    boolean getNameValidity()
    {
        return nameValidity;
    }

    public void setSource(String sourcePassed)
    {
        // A null source keeps the current value.
        if (sourcePassed != null)
        {
            source = sourcePassed;
        }
    }
    public Integer getDataLength() {
        return dataLength;
    }

    public int getDataScale() {
        return dataScale;
    }

    public String getDefault()
    {
        return defaultValue;
    }

    public abstract String getDataType();
    public abstract boolean requiresDataLength();
    public abstract String getDBMSSpecificOnlyDataType(String dbms, String version);
    public abstract String getDBMSSpecificDataType(String dbms, String version);

    /**
     * A nullable column on udb gets no keyword. Other DBMSs get " NULL", and a non-nullable column
     * gets " NOT NULL". The leading space joins these onto the data type.
     */
    protected String getDBMSSpecificNullability(String dbms, String version) {
        if (m_nullable) {
            if (dbms.equalsIgnoreCase("udb")) {
                return "";
            } else {
                return " NULL";
            }
        } else {
            return " NOT NULL";
        }
    }

    protected String getDBMSSpecificNotLoggedAttr(String dbms, String version) {
        return ""; // Only implemented in special classes
    }

    /**
     * @return the source for this column
     */
    public String getSource() {
        return source;
    }

    public abstract String getDBMSSpecificDefault(String dbms, String version);

    /**
     * Returns "" when the column is limited to another dbms or installation type. The parts after
     * the name are joined with no separator, so each part must bring its own leading space, as the
     * nullability part does.
     */
    public String getDBMSSpecificDDL(String dbms, String version, String productType)
    {
        if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms))
        {
            return ("");
        }

        if (m_installationType != null && !m_installationType.equalsIgnoreCase(productType))
        {
            return ("");
        }

        return (getName() + " " + getDBMSSpecificDataType(dbms, version) + getDBMSSpecificDefault(dbms, version) + getDBMSSpecificNullability(dbms, version) + getDBMSSpecificNotLoggedAttr(dbms, version));
    }

    /**
     * This always returns an empty string.
     */
    public String getDBMSSpecificDropDDL(final String dbms, final String version, final String dropString, final String indentString, final boolean enableI3Extensions, final String installationType)
    {
        StringBuffer dropStringBuffer = new StringBuffer ();
        //No need to printout the create column statement, it is printed on creating a table.
        return dropStringBuffer.toString();
    }

    public String getDBMSSpecificDropDDLForUpgrade(final String dbms, final String version, final String dropString, final String indentString, final boolean enableI3Extensions, final String installationType, String tableName)
    {
        StringBuffer dropStringBuffer = new StringBuffer ();
        if (!shouldBeAutomaticallyUpgraded())
			return "";
        // Oracle drops the column whatever the table type. It uses the tableName argument, not the
        // mother table name.
        if (dbms.equalsIgnoreCase("oracle")) {
            dropStringBuffer.append("ALTER TABLE " + tableName + " DROP COLUMN " + getName());
            if ( enableI3Extensions ) {
                dropStringBuffer.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
                dropStringBuffer.append(dropString);
            }
        } else if ( dbms.equalsIgnoreCase("mssql")) {
        	// Load-level statistics tables are wrapped by the Tables prefix and postfix on the
        	// mother table name. Other statistics tables get no drop statement.
        	if(motherTable instanceof StatisticsTable && motherTable.getIsLoadLevelTab()){

        		dropStringBuffer.append(Tables.getAlterPLSQLprefixString("ALTER TABLE ")+"' DROP COLUMN " + getName()+Tables.getAlterPLSQLpostfixString(motherTable.getName()));

        		if (enableI3Extensions) {
                    dropStringBuffer.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
                    dropStringBuffer.append(dropString);
                }
        	}else if(!(motherTable instanceof StatisticsTable)){
            dropStringBuffer.append("ALTER TABLE " + tableName + " DROP COLUMN " + getName());
	            if ( enableI3Extensions ) {
	                dropStringBuffer.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	                dropStringBuffer.append(dropString);
	            }
        	}
	    }
        return dropStringBuffer.toString();
    }

    /*
     * getOldDefaultExistsPostfix : This function generates the end of the cursor script: it selects the default constraints of the column
     * on the statistical tables (except the 'B' table) and executes the collected statements.
     * */
    private String getOldDefaultExistsPostfix() {
		// The LIKE prefix is the mother table name up to its last '_', so "RT_SALES_E" gives
		// "RT_SALES%", which reaches the sibling tables; names ending in "_B" are excluded. The
		// mother table name must contain '_', otherwise substring throws.
		return new StringBuilder()
			.append("from sys.default_constraints d,\n")
			.append("sys.columns c,\n")
			.append("sys.objects o\n")
			.append("where c.column_id = d.parent_column_id\n")
			.append("and c.name = '")
			.append(this.name)
			.append("'\n")
			.append("and c.object_id = d.parent_object_id\n")
			.append("and d.parent_object_id = o.object_id\n")
			.append("and o.name like '")
			.append(this.motherTable.m_name.substring(0, motherTable.m_name.lastIndexOf("_")))
			.append("%'\n")
			.append("and o.name not like '%_B'\n")
			.append("and o.type_desc = 'USER_TABLE'\n")
			.append("and o.object_id = c.object_id\n")
			.append("open objects_cs\n")
			.append("fetch objects_cs into @l_SQL\n")
			.append("while (@@FETCH_STATUS = 0) begin\n")
			.append("exec (@l_SQL)\n")
			.append("fetch objects_cs into @l_SQL\n")
			.append("end\n")
			.append("close objects_cs\n")
			.append("deallocate objects_cs\n")
			.append("commit\n")
			.toString();
	}


    /*
     * getOldDefaultNotExistsPostfix : This function generates the end of the cursor script that runs the collected statements on all the partitions of the statistical table.
     * */
    private Object getOldDefaultNotExistsPostfix() {

        // This uses the same prefix rule as getOldDefaultExistsPostfix, applied to partition
        // names.
        return new StringBuilder()
                .append("as alter_statement\n")
                .append("from PS_PWPR_PARTITION_RANGE\n")
                .append("where PWPR_PARTITION_NAME like '")
                .append(this.motherTable.m_name.substring(0,motherTable.m_name.lastIndexOf("_")))
                .append("%'\n\n")
                .append("open objects_cs\n")
                .append("fetch objects_cs into @l_SQL\n")
                .append("while (@@FETCH_STATUS = 0) begin\n")
                .append("exec (@l_SQL)\n")
                .append("fetch objects_cs into @l_SQL\n")
                .append("end\n")
                .append("close objects_cs\n")
                .append("deallocate objects_cs\n")
                .append("commit\n").toString();
    }

    /*
     * getDropOldConstraint : This function drop a default constraint not from the table but from the statistics tables that the constraint exists on them
     * */

    private String getDropOldConstraint(){
        // d refers to the alias in getOldDefaultExistsPostfix, so this part works only in front of
        // that postfix.
        return new StringBuilder()
                .append("' alter table ' + object_name(d.parent_object_id) + ' drop constraint ' + d.name ")
                .toString();
    }

    /*
     * getAlterColumnForExistOldDefaultConstraint : This function returns a SQL string that alters the column on the statistical tables
     * that have a default constraint for it.
     * */
	private String getAlterColumnForExistOldDefaultConstraint(String alterDataTypeS, String alterNullS,String alterNoLogS){
        // This also depends on the d alias from getOldDefaultExistsPostfix.
        return new StringBuilder()
                .append(" ' alter table '+ object_name(d.parent_object_id) + ' alter column ")
                .append(name)
                .append(" ")
                .append(alterDataTypeS)
                .append(alterNullS)
                .append(alterNoLogS)
                .append(" '").toString();
    }
    
    private String getAlterColumnForNotExistsOldConstarint(String alterDataTypeS, String alterNullS,String alterNoLogS){
        // PWPR_PARTITION_NAME comes from getOldDefaultNotExistsPostfix, so this part works only in
        // front of that postfix.
        return new StringBuilder()
                 .append(" ' alter table '+ PWPR_PARTITION_NAME + ' alter column ")
                 .append(name)
                 .append(" ")
                 .append(alterDataTypeS)
                 .append(alterNullS)
                 .append(alterNoLogS)
                 .append(" '").toString();
                 
    }	

    /*
     * getAddConstraintOldExists : This function returns a SQL string that adds the new default constraint under the old constraint's name.
     * this function is for statistical tables that the column exists on them
     * */

    private String getAddConstraintOldExists(String dbms, String version){
        return new StringBuilder()
                .append("' alter table ' + object_name(d.parent_object_id) + ' add constraint '  + d.name + ' ")
                .append(this.getDBMSSpecificDefault(dbms, version))
                .append(" for ")
                .append(name)
                .append("'\n")
                .toString();
    }

    /*
     * getAddConstraintOldNotExists : This function adds a default constraint on the partitions when the old column had no default
     * */
    
    private Object getAddConstraintOldNotExists(String dbms, String version){
    	 // The new constraint name is "default_", then the column name, then the mother table's
    	 // string form.
    	 return new StringBuilder()
                 .append("' alter table ' + PWPR_PARTITION_NAME + ' add constraint '  + ' default_")
                 .append(name)
                 .append(motherTable)
                 .append(" ' + ' ")
                 .append(this.getDBMSSpecificDefault(dbms, version))
                 .append(" for ")
                 .append(name)
                 .append("'\n")
                 .toString();
    }

    /*
     * getDropOldConstraintNotStatistic : This function drop a DEFAULT_ CONSTRAINT not from the statistical table.
     * */
    private Object getDropOldConstraintNotStatistic(){
        // This is a complete standalone cursor script. The LIKE has no wildcard, so it matches
        // only the mother table's own name.
        return new StringBuilder()
                .append("begin tran\n")
                .append("declare @l_SQL VarChar(1000)\n")
                .append("declare objects_cs cursor for\n")
                .append("select \n")
                .append("     'alter table ' + object_name(d.parent_object_id) + ' drop constraint ' + d.name ")
                .append("from sys.default_constraints d,\n")
                .append("    sys.columns c,\n")
                .append("       sys.objects o\n")
                .append("where c.column_id = d.parent_column_id\n")
                .append("      and c.name = '")
                .append(name)
                .append("'\n")
                .append("     and c.object_id = d.parent_object_id \n")
                .append("      and d.parent_object_id = o.object_id\n")
                .append("      and o.name like '")
                .append(motherTable.getName())
                .append("'\n")
                .append("        and o.type_desc = 'USER_TABLE'\n")
                .append("      and o.object_id = c.object_id\n")
                .append("open objects_cs\n")
                .append("fetch objects_cs into @l_SQL\n")
                .append("while (@@FETCH_STATUS = 0) begin\n")
                .append("exec (@l_SQL)\n")
                .append("fetch objects_cs into @l_SQL\n")
                .append("end\n")
                .append("close objects_cs\n")
                .append("deallocate objects_cs\n")
                .append("commit\n")
                .toString();
    }

    /**
     * Returns "" when the column is not upgraded automatically, or when it is limited to another
     * dbms or installation type. A null oldColumn produces an ADD. Otherwise the result is a
     * rename if the name changed, followed by any type, nullability or default change. Only oracle
     * and mssql produce text.
     */
    public Object getDBMSSpecificUpgradeDDL(String dbms, String version, boolean usingPartition, String dropString, String indentString, boolean enableI3Extensions, String productType, boolean addColumnFlag, Column oldColumn)
     {
         if (!shouldBeAutomaticallyUpgraded())
             return "";
        StringBuffer upgradeColumnsStrBuf = new StringBuffer();
        if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms)) {
        	return "";
        }
        if (m_installationType != null && !m_installationType.equalsIgnoreCase(productType)) {
        	return "";
        }

        //This code is for the case where the column is new (or the old column is null)
        //Compare newColumn to null indicates the column is new and was not exist in the old DDML version,
        //so this method will return an Alter command for new column
        if(oldColumn == null){
        	upgradeColumnsStrBuf.append(getDbmsSpecificAlterAddColumn(dbms, version, usingPartition, dropString, indentString, enableI3Extensions, productType, addColumnFlag, oldColumn));
        	return upgradeColumnsStrBuf.toString();
        }

        //This code is for the case where the column name has been changed between the old DDML and the new DDML
        if(!getName().equals(oldColumn.getName())){
        	upgradeColumnsStrBuf.append(getDbmsSpecificAlterName(dbms, version, usingPartition, dropString, indentString, enableI3Extensions, productType, addColumnFlag, oldColumn));
        }

        //check if the data type has changed its value ( ie from preText to text)
        boolean notSameDataType = (this.dataType != null && !this.dataType.equals(oldColumn.dataType));

        //check if the data length has changed its value ( ie from 35 to 60)
        boolean notSameDataLength = (this.dataLength != null && oldColumn.dataLength != null && this.dataLength.intValue() != oldColumn.dataLength.intValue());

        //check if the data length units has changed its value ( ie from byte to char)
        boolean notSameDataLengthUnits = (this.m_dataLengthUnits != null &&!this.m_dataLengthUnits.equals(oldColumn.m_dataLengthUnits));

        //check if the data scale has changed its value ( ie from 2 to 3)
        boolean notSameDataScale = (this.dataScale != oldColumn.dataScale);

		//if even if one of thos scenarios happen execute getDBMSSpecificDataType() (for getting the right data type and data length according to the type of database (oracle or mssql))
        //else return empty string
        String alterDataTypeS = ((notSameDataType || notSameDataLength || notSameDataLengthUnits || notSameDataScale) ? this.getDBMSSpecificDataType(dbms, version) : "");

        //call getDBMSSpecificNullability() for (null / not null) decleration
        //check if the nullabilty value has changed
        boolean notSameNullable = (oldColumn.m_nullable != this.m_nullable);

        // The checks above treat these as unchanged: a null new data type, a length missing on
        // either side, and null new length units. dataScale starts at 0 in the constructor, so a
        // missing scale compares as 0. On MSSQL alterNullS always restates the current
        // nullability; on Oracle it is written only when nullability changed.
        String alterNullS = null;

        //Oracle nullabilty syntax : 'alter table TABLENAME modify(COLNAME NULL)' (for change nullabilty)
        //'alter table TABLENAME modify(COLNAME NOT NULL)'
        //so if the change is between constraint to noConstraint
        //we need to take the command without the NULL/NOT NULL decleration
        //(if we will not take it will give error - 'ORA-01451: column to be modified to NULL cannot be modified to NULL')
        //because for oracle modifying from constraint to 'no constraint' or(?) from 'no constraint' to constraint require 
        //just only retype the tag again 
        if(dbms.equalsIgnoreCase("oracle"))
        	alterNullS = (notSameNullable ? this.getDBMSSpecificNullability(dbms, version) : "");

        //for mssql nullabilty syntax : 'alter table TABLENAME alter column COLNAME 'data type' ('not)/(empty) null'
        else
        	alterNullS = this.getDBMSSpecificNullability(dbms, version);

        //compare old and new Column only if the old column is not null
        boolean notSameNoLogged =(this.m_notLogged != oldColumn.m_notLogged);

        String alterNoLogS = (notSameNoLogged ? this.getDBMSSpecificNotLoggedAttr(dbms, version) : "");

        // A default that exists only on the old column does not count as a change, so removing a
        // default on its own produces no upgrade statement.
        boolean notSameDefaultValue = (this.defaultValue != null && !this.defaultValue.equals(oldColumn.defaultValue));


        // check if a Column value was changed by compaering old column and new column attribute
        boolean isChangedSchema = (notSameDataType || notSameDataLength || notSameDataLengthUnits || notSameDataScale || notSameNullable || notSameNoLogged);
      
        if (dbms.equalsIgnoreCase("oracle")) {//oracle        	
        	if (isChangedSchema || notSameDefaultValue) {
	        	// The Oracle MODIFY always restates the default, even when only the type,
	        	// nullability or not-logged flag changed.
	        	upgradeColumnsStrBuf.append("ALTER TABLE " + motherTable.getName() + " MODIFY (" + getName() + " " + alterDataTypeS + "" + this.getDBMSSpecificDefault(dbms, version) + alterNullS + alterNoLogS + ")" );
	            if ( enableI3Extensions ) {
	                upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	                upgradeColumnsStrBuf.append(dropString);
	            }
        	}
        } else if ( dbms.equalsIgnoreCase("mssql")) {        
        	// On MSSQL, a statistics table that is not a load-level table gets no upgrade
        	// statement.
        	if(motherTable instanceof StatisticsTable && motherTable.getIsLoadLevelTab()){
        		
        		 // Only when the old column had a default. For each matching statistics table, the
        		 // cursor yields one string that drops the old constraint, may alter the column,
        		 // and re-adds the default under the old constraint name; exec then runs that
        		 // string. The parts are joined with "+" into one @l_SQL value, which is declared
        		 // VarChar(1000).
        		 if (oldColumn.defaultValue != null && (isChangedSchema || notSameDefaultValue)) {
        			 /*
        			  * This part of code is for Statistics tables columns (from type B,E,G,V,T)
        			  * for example: if RT_TEST_COL has a default value='test' and we want to change the default value from 'test' to 'test2',
        			  *  and the column has existed before (column exists on B,E,G,V,T tables), there is a problem in alter this column because in mssql we cannot 
        			  *  change the data type of column and/or Non Null/Null of column and/or default value -
        			  *   so if we want to change one of the above we need to drop the default constraint first and then alter the column,
        			  *    before we create a new default constraint for this column.
        			  * */
        			 	   upgradeColumnsStrBuf.append("begin tran\n");
        			       upgradeColumnsStrBuf.append("declare @l_SQL VarChar(1000)\n");
        			       upgradeColumnsStrBuf.append("declare objects_cs cursor for\n");
        			       upgradeColumnsStrBuf.append("select distinct\n");         			        			     
        				   upgradeColumnsStrBuf.append(this.getDropOldConstraint());//drop old default constraint
     			           if(isChangedSchema){
     			        	   upgradeColumnsStrBuf.append("+\n ");
     			        	   upgradeColumnsStrBuf.append(this.getAlterColumnForExistOldDefaultConstraint(alterDataTypeS,alterNullS,alterNoLogS));//change data type
     			           }
     			           if(this.defaultValue != null){
     			        	   upgradeColumnsStrBuf.append("+\n ");
     			        	   upgradeColumnsStrBuf.append(this.getAddConstraintOldExists(dbms, version));
     			           }
     			           // The postfix holds the from/where clause and the cursor loop. It must
     			           // come after every select part because those parts use the d alias it
     			           // defines.
     			           upgradeColumnsStrBuf.append(this.getOldDefaultExistsPostfix());
	        		       
	                       
	        			   if ( enableI3Extensions ) {
	    	                    upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	    	                    upgradeColumnsStrBuf.append(dropString);
	    	                }

        		 }// end  if
        		 else if(oldColumn.defaultValue == null && (isChangedSchema || notSameDefaultValue)){

        			 /*
        			  * This part of code is for Statistics tables (from type B,E,G,V,T) columns whose old column had no default value.
        			  * */
        			 
        			 upgradeColumnsStrBuf.append("begin tran\n");
 			       	 upgradeColumnsStrBuf.append("declare @l_SQL VarChar(1000)\n");
 			         upgradeColumnsStrBuf.append("declare objects_cs cursor for\n");
 			         upgradeColumnsStrBuf.append("select distinct\n");  
 			         // The old column had no default, so there is nothing to drop. The cursor
 			         // reads partition names from PS_PWPR_PARTITION_RANGE instead of
 			         // sys.default_constraints.
 			         if(isChangedSchema)
 			        	 upgradeColumnsStrBuf.append(this.getAlterColumnForNotExistsOldConstarint(alterDataTypeS,alterNullS,alterNoLogS));
 			         if(notSameDefaultValue){                                          // add the new default constraint
 			        	 upgradeColumnsStrBuf.append("+\n ");
 			        	 upgradeColumnsStrBuf.append(this.getAddConstraintOldNotExists(dbms, version));
 			         }
 			        upgradeColumnsStrBuf.append(this.getOldDefaultNotExistsPostfix());
        			
                    if ( enableI3Extensions ) {
	                    upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	                    upgradeColumnsStrBuf.append(dropString);
        		 }

        		}//end else if
        	
        	}
        	else if(!(motherTable instanceof StatisticsTable) && (isChangedSchema || notSameDefaultValue)){
        		
        		 /*This part of code is for NOT Statistics tables ( dimension table and main fact table)
        		  * for example if XX_DIM_COL with data type int, default value 5, column is NULL and we want to change it to
        		  * data type smallint, default value 6, column is NOT NULL. 
        		  * In MSSQL we cannot alter the column for this scenario, in case when data type changed - datatype = smallint, or
        		  * case when constraint value changed - default = 6.
        		  * so we need to drop the old default constraint and create a new one.
        		  * We cannot do this with one statement because for MSSQL to change the default constraint of a column we need to do 2 steps: 
        		  * 1) drop the exist one, 2) create new default constraint. We cannot combine this two steps togather.
        		  * */ 
        		 
	        	 if (oldColumn.defaultValue != null){//find the user's default constraint name and call sys_drop set of instructions
	        		 // Order matters here: the old default constraint is dropped first, then the
	        		 // column is altered, then the new default is added.
	        		 upgradeColumnsStrBuf.append(this.getDropOldConstraintNotStatistic());
	        	 }
	        	 if(isChangedSchema){
	        		 upgradeColumnsStrBuf.append("alter table "+motherTable.getName() + " alter column "+this.getName()+" " + alterDataTypeS + alterNullS + alterNoLogS + "\n");
	        	 }
	             if (this.defaultValue != null){
	            	 upgradeColumnsStrBuf.append("alter table " + motherTable.getName() + " add " + this.getDBMSSpecificDefault(dbms, version) + " for " + name + "\n");
	             }
	             if ( enableI3Extensions ) {
	                 upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	                 upgradeColumnsStrBuf.append(dropString);
	             }
 		}
        }
        return upgradeColumnsStrBuf.toString();
	}

    /**
     * This method manages upgrade changes in column name
     */
    private Object getDbmsSpecificAlterName(String dbms, String version, boolean usingPartition, String dropString, String indentString, boolean enableI3Extensions, String productType, boolean addColumnFlag, Column oldColumn) {
		StringBuffer upgradeColumnsStrBuf = new StringBuffer();
		if (dbms.equalsIgnoreCase("oracle")) {
			upgradeColumnsStrBuf.append("alter table " +motherTable .getName() + " RENAME COLUMN "+oldColumn.getName()+" TO "+ this.getName());
			upgradeColumnsStrBuf.append(dropString);
			if ( enableI3Extensions ) {
	            upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	            upgradeColumnsStrBuf.append(dropString);
	        }
		}else if ( dbms.equalsIgnoreCase("mssql")) {
			if(motherTable instanceof StatisticsTable && motherTable.getIsLoadLevelTab()){
				// Quotes are doubled because this text is wrapped by the Tables prefix and postfix
				// strings. The plain sp_rename below uses single quotes.
				upgradeColumnsStrBuf.append(Tables.getAlterPLSQLprefixString("sp_rename ''")+"'."+oldColumn.getName()+"'', ''"+this.getName()+"'' ,''COLUMN''"+Tables.getAlterPLSQLpostfixString(this.motherTable.getName()));

	            if ( enableI3Extensions ) {
	                upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	                upgradeColumnsStrBuf.append(dropString);
	            }
			}else if(!(motherTable instanceof StatisticsTable)){
				upgradeColumnsStrBuf.append("sp_rename '" +motherTable.getName() + "." + oldColumn.getName() + "', '" + this.getName() + "'"+" ,'COLUMN'");
					if ( enableI3Extensions ) {
		                upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
		                upgradeColumnsStrBuf.append(dropString);
		            }

			}
		}
		return upgradeColumnsStrBuf.toString();
	}

    /**
     * This method manages adding new column during upgrade
     */
    private String getDbmsSpecificAlterAddColumn(String dbms, String version, boolean usingPartition, String dropString, String indentString, boolean enableI3Extensions, String productType, boolean addColumnFlag, Column oldColumn){
    	 StringBuffer upgradeColumnsStrBuf = new StringBuffer();
         if (dbms.equalsIgnoreCase("oracle")) {
             upgradeColumnsStrBuf.append("alter table " +motherTable .getName() + " add (" + this.getDBMSSpecificDDL(dbms, version, productType) + ")");

             if ( enableI3Extensions ) {
                 upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
                 upgradeColumnsStrBuf.append(dropString);
             }

         } else if ( dbms.equalsIgnoreCase("mssql")) {
        	 // Only a StatisticableColumn on a load-level table takes this path. Any other column
        	 // of a statistics table gets no ADD.
        	 if(this instanceof StatisticableColumn && this.motherTable.getIsLoadLevelTab()){

        		 String literal = ((StatisticableColumn)this).getLastLevelLiteral();
        		 
        		 // With no last-level literal the generic Tables postfix is used; otherwise the
        		 // StatisticsTable postfix carries the literal.
        		 if (literal == null) {
        			 upgradeColumnsStrBuf.append(Tables.getAlterPLSQLprefixString("alter table ")+"' add " + this.getDBMSSpecificDDL(dbms, version, productType)+Tables.getAlterPLSQLpostfixString(this.motherTable.getName()));
        		 } else {
        			 upgradeColumnsStrBuf.append(Tables.getAlterPLSQLprefixString("alter table ")+"' add " + this.getDBMSSpecificDDL(dbms, version, productType)+StatisticsTable.getAlterAddLastLiteralpostfixString(this.motherTable.getName(),literal));
        		 }

	             if ( enableI3Extensions ) {
	            	 upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	            	 upgradeColumnsStrBuf.append(dropString);
	             }

        	 }
        	 else if(!(motherTable instanceof StatisticsTable)){
	             // Only tables that are not statistics tables reach this branch.
	             upgradeColumnsStrBuf.append("alter table " + motherTable.getName() +" add "+this.getDBMSSpecificDDL(dbms, version, productType));
		         if ( enableI3Extensions ) {
		        	 upgradeColumnsStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
		        	 upgradeColumnsStrBuf.append(dropString);
		         }
        	 }
       }
		return upgradeColumnsStrBuf.toString();
	}

	public boolean getIsChangedName(){
    	return this.isChangedName;
    }

    public String getOldName(){
    	return this.oldName;
    }
    
    /**
     * This is the same default test that getDBMSSpecificUpgradeDDL uses.
     */
    private boolean checkIfNotSameDefaultValue(Column oldColumn){
    	return this.defaultValue != null && !this.defaultValue.equals(oldColumn.defaultValue);
    }
    /**
	 * This method detects whether the column differs from the old column
	 * @param oldColumn - the old column (before upgrade)
	 * @param dbmsTag - the applissue/dbms-type for relevant column (e.g. mssql, oracle...) that is set in the new ddml
	 * @param dbms - the tested DBMS (e.g. Oracle, MSSQL)
	 * @param productType - the installation type in order to determine if a column was changed
	 * @param version - DDML version
	 * @return true if the installation-type/applissue match and the column is new or differs from the old column
	 *         (by name, data type, data length, data length units, data scale, nullability, not-logged or default value)
	 */
    public boolean checkIfColumnChanged(Column oldColumn,String dbmsTag, String dbms,String productType, String version){
    	// This mirrors the comparisons in getDBMSSpecificUpgradeDDL, so keep both in step. The
    	// dbmsTag parameter shadows the field. Unlike the upgrade method, this one does not check
    	// shouldBeAutomaticallyUpgraded.
    	boolean isChanged=false;
    	if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms)) {
        	return false;
        }
        if (m_installationType != null && !m_installationType.equalsIgnoreCase(productType)) {
        	return false;
        }
        if (oldColumn == null)
        	return true;
        if(!getName().equals(oldColumn.getName()))
        	return true;
        boolean notSameDataType = (this.dataType != null && !this.dataType.equals(oldColumn.dataType));
        boolean notSameDataLength = (this.dataLength != null && oldColumn.dataLength != null && this.dataLength.intValue() != oldColumn.dataLength.intValue());
        boolean notSameDataLengthUnits = (this.m_dataLengthUnits != null &&!this.m_dataLengthUnits.equals(oldColumn.m_dataLengthUnits));
        boolean notSameDataScale = (this.dataScale != oldColumn.dataScale);
        boolean notSameNullable = (oldColumn.m_nullable != this.m_nullable);
        boolean notSameNoLogged =(this.m_notLogged != oldColumn.m_notLogged);
        boolean notSameDefaultValue = checkIfNotSameDefaultValue(oldColumn);
        isChanged = (notSameDataType || notSameDataLength || notSameDataLengthUnits || notSameDataScale || notSameNullable || notSameNoLogged||notSameDefaultValue);
        return isChanged;
    }
}
