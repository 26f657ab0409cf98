/*
 * Reads one index-definition element of a DDML description into an index model and renders that
 * model as DDL for oracle, mssql and udb. Each attribute is checked as it is read; errors go to
 * DdmlLogger and clear the inherited valid flag. The constructors set defaults and then call
 * validate, whose setters must run in a fixed order because later ones read fields that earlier
 * ones set. getDBMSSpecificDDL is the main entry: it filters by index scope, dbms tag,
 * installation type and version range, builds CREATE INDEX with its column, INCLUDE and storage
 * clauses, and adds the primary key statement from getDBMSSpecificPrimary. getDBMSSpecificDropDDL
 * and getDBMSSpecificUpgradeDDL build on this, and the upgrade drops and recreates an index only
 * when isChangedInUpgrade finds a difference or a rebuild is forced.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsEnvironmentTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Behaviour depends on the subclass, tested with instanceof: StandaloneIndex skips column checks
 * against a table and takes its table name from motherTableName, while StatisticsTableIndex and
 * StsTableIndex choose between partition and table names on mssql and control LOCAL on oracle.
 */
public abstract class Index extends DatabaseEntity{

	protected String name;
	/**
	 * Set only by the first constructor. Paths not guarded by instanceof StandaloneIndex read it,
	 * such as columnExists, the shortcut check in setName and the table name fallbacks in the DDL
	 * methods.
	 */
	protected Table motherTable;
	/**
	 * Set only by the second constructor. It is the table name in StandaloneIndex DDL, it is
	 * passed as the table when the old index is dropped during an upgrade, and isChangedInUpgrade
	 * compares it.
	 */
	protected String motherTableName;
	/**
	 * unique and primary come from required attributes, and a primary index must also be unique,
	 * which setPrimary checks. clustered is optional and defaults to false.
	 */
	protected boolean unique;
	protected boolean primary;
	protected boolean clustered;

	protected String oracleStorageClause;
	protected String mssqlAdditionalClause;
	protected String mssqlFillFactor;
	/**
	 * True only when the local attribute is "true" in any case. When partitioning is enabled it
	 * adds LOCAL for indexes outside the oracle statistics case.
	 */
	protected boolean isLocal;
	/**
	 * Set whenever mssql-additional-clause is present. It decides whether a WITH is emitted and
	 * whether the clause is joined to the fill factor.
	 */
	protected boolean mssqlAddtionalClasusSpecified;
	protected boolean mssqlFillFactorSpecified;

	/**
	 * Each numeric clause has a default and a matching Specified flag. A value is written to DDL
	 * only if it came from the element and passed its range check, so the defaults (pctfree 10,
	 * pctused 40, initrans 40, maxtrans 40) never appear in the output.
	 */
	protected int pctfree;
	protected boolean pctfreeSpecified;
	protected int pctused;
	protected boolean pctusedSpecified;
	protected int initrans;
	/**
	 * Upper bound of the version window, from max-version. Null means the create and drop version
	 * filters have no upper bound.
	 */
	protected String maxVersion;
	protected boolean initransSpecified;
	protected int maxtrans;
	protected boolean maxtransSpecified;
	/**
	 * Holds NO_COMPRESS (-1), AUTO_COMPRESS (0) or a positive prefix length; see setCompress.
	 */
	protected int compress;
	protected String m_tablespace; // actual tablespace name
	protected String m_tbsSize; 	 // logical tablespace size
	/**
	 * Becomes true once tablespace-size appears on the element. After that,
	 * getDBMSSpecificTablespace uses m_tablespace instead of the size the caller passes.
	 */
	protected boolean tbsAttribute = false;

	/**
	 * Key columns in their declared order, each with its sort direction. The order matters both
	 * for the DDL and for equality in isChangedInUpgrade.
	 */
	protected Vector<IndexColumn>   columns;
	/**
	 * Non-key columns for the INCLUDE clause. setAdditionalColumns rejects any name that is also a
	 * key column.
	 */
	protected Vector<String>        additionalColumns;

	/**
	 * Only listed as an accepted attribute name; no value is read from it here.
	 */
	public static final String lastLevelS 		   = "last-level";
	//Static definitions
	public static final String indexS              = "index-definition";
	protected static final String nameS              = "name";
	protected static final String localAttribS       = "local";
	public static final String stsEnabledS         = "sts-enabled";
	public static final String uniqueS             = "unique";
	public static final String primaryS            = "primary";
	public static final String clusteredS          = "clustered";
	protected static final String pctfreeS           = "pctfree";
	protected static final String pctusedS           = "pctused";
	protected static final String initransS          = "initrans";
	protected static final String maxtransS          = "maxtrans";
	protected static final String compressS          = "compress";
	protected static final String maxVersionS        = "max-version";
	protected static final String tablespaceS        = "tablespace";
	protected static final String tbsSizeS        		= "tablespace-size";
	protected static final String oracleStorageClauseS  = "oracle-storage-clause";
	public static final String mssqlAddtionalClauseS	= "mssql-additional-clause";
	protected static final String mssqlFillFactorS		= "mssql-fillfactor";
	public static final String columnsS            = "columns-order";
	public static final String ascendingS          = "ASC";
	protected static final String descendingS        = "DESC";
	protected static final String localS             = "LOCAL";
	protected static final String autoCompressS      = "AUTO";
	protected static final String additionalColumnsS = "additional-columns";
	/**
	 * Instance pattern for index names, used when regular expression checks are on. It requires an
	 * IS_ prefix, then a four-character group 1 that is compared with the table shortcut, then an
	 * underscore and one to ten more characters.
	 */
	protected String indexNameRegExpS = "^IS_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,10})$";
	public static final String changeNameS = "change-name";
	public static final String oldNameS = "old-name";
	/**
	 * This is the attribute name that setStsOnlyIndex reads, not an attribute value.
	 */
	public static final String stsOnlyIndex = "sts-only-index";
	public static final String tableNameS	= "table-name";
	
	//constants
	protected static final int NO_COMPRESS   = -1;
	/**
	 * NO_COMPRESS suppresses the clause and AUTO_COMPRESS emits a bare COMPRESS. Because 0 already
	 * means AUTO, setCompress turns an explicit numeric 0 into NO_COMPRESS.
	 */
	protected static final int AUTO_COMPRESS = 0;
	protected static final String MSSQL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/index-fg-name";
	/**
	 * Set from change-name. When it is true, setOldName requires an old-name attribute.
	 */
	private boolean isChangedName = false;
	protected String oldName;

	private static final String SUMMARY_ONLY_INDEX = "SUMMARY_ONLY";
	private static final String STS_ONLY_INDEX = "STS_ONLY";
	private static final String BOTH_INDEX = "BOTH";
	/**
	 * The table family the index targets, taken from sts-only-index. An absent attribute gives
	 * SUMMARY_ONLY, true gives STS_ONLY and false gives BOTH; checkIndexScope reads the result.
	 */
	private String indexScope = SUMMARY_ONLY_INDEX;
	
	// new index feature of upgrade mechanism
	private boolean isUpgraded = false;


	/**
	 * This constructor is called to create an Index object when the index table part
	 * of the DDML file is reached.
	 *
	 * @param      inputIndex: JDOM's Element, holding the state of the current index.
	 *                 For non valid indexes the state is also kept in order to facilitate
	 *                 error reporting.
	 * @param      inputMotherTable: the table to which the index belongs.
	 *
	 * @see        Table
	 * @see        Tables
	 *
	 */
	public Index(Element inputIndex, Table inputMotherTable) throws JDOMException
	/////////////////////////////////////////////////////////////////////
	{
		// super(inputIndex) runs first. The defaults below are then assigned, and validate later
		// replaces them with attribute values.
		super(inputIndex);
		motherTable          = inputMotherTable;
		// nameValidity is inherited and stays false until setName accepts the name.
		nameValidity         = false;
		unique               = false;
		primary              = false;
		pctfreeSpecified     = false;
		pctfree              = 10;
		pctusedSpecified     = false;
		pctused              = 40;
		initransSpecified    = false;
		initrans             = 40;
		maxtransSpecified    = false;
		isLocal            	 = false;
		maxtrans             = 40;
		compress             = NO_COMPRESS;
		m_tablespace         = null;
		// This constructor defaults the logical size to medium, while the name-only constructor
		// uses large. Either default is replaced if tablespace-size is present.
		m_tbsSize            = "medium";
		oracleStorageClause  = null;
		mssqlAdditionalClause = null;
		mssqlAddtionalClasusSpecified  = false;
		columns              = new Vector<IndexColumn>();
		additionalColumns    = new Vector<String>();
		// validate runs last so every default is in place. Because it is called from the
		// constructor, subclass overrides of validate or of the setters run before the subclass's
		// own field initializers.
		validate(inputIndex);
	}

	// constructor for an index known only by its mother table's name
	public Index(Element inputIndex, String inputMotherTableName) throws JDOMException
	/////////////////////////////////////////////////////////////////////
	{
		super(inputIndex);
		// motherTable stays null here, and isLocal keeps its Java default of false. The
		// StandaloneIndex branches in the setters and DDL methods take the table name from
		// motherTableName instead of the table.
		motherTableName      = inputMotherTableName;
		nameValidity         = false;
		unique               = false;
		primary              = false;
		pctfreeSpecified     = false;
		pctfree              = 10;
		pctusedSpecified     = false;
		pctused              = 40;
		initransSpecified    = false;
		initrans             = 40;
		maxtransSpecified    = false;
		maxtrans             = 40;
		compress             = NO_COMPRESS;
		m_tablespace         = null;
		// The default logical size for this form is large.
		m_tbsSize            = "large";
		oracleStorageClause  = null;
		mssqlAdditionalClause  = null;
		mssqlAddtionalClasusSpecified  = false;
		columns              = new Vector<IndexColumn>();
		additionalColumns    = new Vector<String>();

		validate(inputIndex);
	}
	/**
	 * This method is called by the class constructor.
	 * It validates all of the index's attributes.
	 *
	 * @see         Index
	 */
	protected void validate(Element index)  throws JDOMException
	///////////////////////////////
	{
		// A wrong tag is logged and marks the index invalid, but parsing goes on, so every later
		// error in the element is reported as well.
		if (!index.getName().equalsIgnoreCase(indexS)) {
			DdmlLogger.println("Error: Encountered invalid tag: <" + index.getName() + ">. Expected: <" + indexS + "> tag.");
			valid = false;
		}

		// The inherited entity checks run before the index attributes. The setters below only ever
		// clear valid; none of them sets it back to true.
		super.validateEntity(index);

		// The order of these calls matters. setPrimary reads unique and getName, setTablespace
		// reads the size set just before it, setAdditionalColumns compares against the key columns
		// from setColumns, and setOldName reads the flag from setIsChangedName.
		setName(index.getAttributeValue(nameS));
		setUniqueness(index.getAttributeValue(uniqueS));
		setPrimary(index.getAttributeValue(primaryS));
		setClustered(index.getAttributeValue(clusteredS));
		setPctfree(index.getAttributeValue(pctfreeS));
		setPctused(index.getAttributeValue(pctusedS));
		setInitrans(index.getAttributeValue(initransS));
		setMaxtrans(index.getAttributeValue(maxtransS));
		setCompress(index.getAttributeValue(compressS));
		setTablespaceSize(index.getAttributeValue(tbsSizeS));
		setTablespace();
		setOracleStorageClause(index.getAttributeValue(oracleStorageClauseS));
		setMssqlAdditionalClause(index.getAttributeValue(mssqlAddtionalClauseS));
		setMssqlFillFactor(index.getAttributeValue(mssqlFillFactorS));
		setColumns(index.getAttributeValue(columnsS));
		setAdditionalColumns(index.getAttributeValue(additionalColumnsS));
		setVersion(index.getAttributeValue("version"));
		this.setMaxVersion(index.getAttributeValue(maxVersionS));
		setIsLocal(index.getAttributeValue(localAttribS));
		setIsChangedName(index.getAttributeValue(changeNameS));
		setOldName(index.getAttributeValue(oldNameS));
		setStsOnlyIndex(index.getAttributeValue(stsOnlyIndex));

		//check children validity, it should not have any (it must be the last level)
		if (index.getChildren().size() > 0) {
			DdmlLogger.println("Error: <"+indexS+"> tag should not have children.");
			valid = false;
		}
	}
	/**
	 * Maps sts-only-index to indexScope. An absent attribute gives SUMMARY_ONLY, true gives
	 * STS_ONLY and false gives BOTH, so an explicit false widens the scope instead of leaving it
	 * at summary only.
	 */
	private void setStsOnlyIndex(String attributeValue) {
		boolean stsLocalOnlyIndex = false;
		if(attributeValue != null){
			stsLocalOnlyIndex = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
			if(stsLocalOnlyIndex){
				indexScope = STS_ONLY_INDEX;
			}else{
				indexScope = BOTH_INDEX;
			}
		}else{
			indexScope = SUMMARY_ONLY_INDEX;
		}
	}
	/**
	 * Adds to the list returned by the superclass and returns that same list, so the superclass
	 * must return a list that can be modified.
	 */
	protected List<String> getValidAttributesNames(){
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add(indexS);
		addValidAttribute.add(nameS);
		addValidAttribute.add(localAttribS);
		addValidAttribute.add(stsEnabledS);
		addValidAttribute.add(uniqueS);
		addValidAttribute.add(primaryS);
		addValidAttribute.add(clusteredS);
		addValidAttribute.add(pctfreeS);
		addValidAttribute.add(pctusedS);
		addValidAttribute.add(initransS);
		addValidAttribute.add(maxtransS);
		addValidAttribute.add(compressS);
		addValidAttribute.add("version");
		addValidAttribute.add(maxVersionS);
		addValidAttribute.add(tablespaceS);
		addValidAttribute.add(oracleStorageClauseS);
		addValidAttribute.add(mssqlAddtionalClauseS);
		addValidAttribute.add(mssqlFillFactorS);
		addValidAttribute.add(columnsS);
		addValidAttribute.add(additionalColumnsS);
		addValidAttribute.add(tbsSizeS);
		addValidAttribute.add(lastLevelS);
		addValidAttribute.add(changeNameS);
		addValidAttribute.add(oldNameS);
		addValidAttribute.add(stsOnlyIndex);


		return addValidAttribute;
	}

	//setters, called by the validate method
	protected void setName(String inputName)
	////////////////////////////////////////
	{
		RE indexNameRegExp = null;
		// A missing name logs an error, makes the index invalid and leaves name null, so later
		// messages that call getName print null.
		if (inputName == null) {
			DdmlLogger.println("Error: Missing "+nameS+" attribute in <"+indexS+"> tag.");
			valid=false;
			return;
		}

		name = inputName;
		// The pattern check runs only when the loader enables regular expressions and the mother
		// table is either absent or not under limited validation.
		if (ParametersLoader.getInstance().shouldUseRE() &&
			     (motherTable == null ||
			       (motherTable != null && !motherTable.isLimitedValidation()))) 			{
			try {
				indexNameRegExp = new RE(indexNameRegExpS);
				if (!indexNameRegExp.match(name)) {
					DdmlLogger.println("Error: Index name "+name+" is invalid.");
					valid=false;
					indexNameRegExp = null;
					return;
				}
				else {
					// Group 1 of the match must equal the table shortcut for indexes bound to a
					// table. For example, IS_AB12_CUST passes on a table with shortcut AB12 and
					// fails on one with shortcut XY34. A null table shortcut skips this check.
					if (!(this instanceof StandaloneIndex)) {
						if (motherTable.getShortcut()!=null) {
							if (!(motherTable.getShortcut().equals(indexNameRegExp.getParen(1)))) {
								DdmlLogger.println("Error: Index shortcut \""+indexNameRegExp.getParen(1)+
										"\" is different from table shortcut \""+motherTable.getShortcut()+"\".");
								valid=false;
								indexNameRegExp = null;
								return;
							}
						}
					}
				}

			}
			catch (RESyntaxException e) {
				// A pattern syntax error is only printed. Execution then falls through, and the
				// name is still marked valid.
				e.printStackTrace();
			}
		}

		indexNameRegExp = null;
		// Reached only when the name has passed every check that applied to it.
		nameValidity=true;
	}

	private void setUniqueness(String inputUnique)
	////////////////////////////////////////////////
	{
		// unique is required. A missing or unreadable value logs an error, invalidates the index
		// and leaves unique false.
		if (inputUnique == null) {
			DdmlLogger.println("Error: Missing "+uniqueS+" attribute in <"+indexS+"> tag.");
			valid=false;
			return;
		}

		try{
			unique = BooleanUtil.convertBooleanStringToBoolean(inputUnique);
		}
		catch(java.lang.IllegalArgumentException e){
			DdmlLogger.println("Error: Encountered invalid unique value: " + inputUnique + ". Expected: TRUE or FALSE.");
			valid = false;
		}
	}

	private void setPrimary(String inputPrimary)
	///////////////////////////////////////////////
	{
		if (inputPrimary == null) {
			DdmlLogger.println("Error: Missing "+primaryS+" attribute in <"+indexS+"> tag.");
			valid=false;
			return;
		}

		try{
			primary = BooleanUtil.convertBooleanStringToBoolean(inputPrimary);
		}
		catch(java.lang.IllegalArgumentException e){
			DdmlLogger.println("Error: Encountered invalid primary value: " + inputPrimary + ". Expected: TRUE or FALSE.");
			valid=false;
		}

		// Depends on setUniqueness having run first. After a parse error primary is still false,
		// so only a successfully parsed true value on a non-unique index reaches this error.
		if (primary && !unique) {
			DdmlLogger.println("Error: Primary index \""+getName()+"\" must be unique.");
			valid = false;
		}
	}

	private void setClustered(String inputClustered)
	//////////////////////////////////////////////////
	{
		// clustered is optional, and an absent attribute means false without any error.
		if (inputClustered == null) {
			clustered = false;
			return;
		}

		try{
			clustered = BooleanUtil.convertBooleanStringToBoolean(inputClustered);
		}
		catch(java.lang.IllegalArgumentException e){
			DdmlLogger.println("Error: Encountered invalid clustered value: " + inputClustered + ". Expected: TRUE or FALSE.");
			valid=false;
		}
	}



	/**
	 * Optional; when absent, pctfree stays at 10 and pctfreeSpecified stays false. An out-of-range
	 * value such as 120 is still stored in pctfree, but the flag stays false, so the value is
	 * never emitted.
	 */
	protected void setPctfree(String inputPctfree)
	/////////////////////////////////////////////////
	{
		if (inputPctfree == null)
			return;

		try {
			pctfree = Integer.parseInt(inputPctfree);
		}
		catch (java.lang.NumberFormatException e) {
			DdmlLogger.println("Error: Encountered non numeric or non integer "+pctfreeS+" value: \""+inputPctfree+"\".");
			valid=false;
			return;
		}

		if ((pctfree>=0) && (pctfree<=99))
			pctfreeSpecified=true;
		else {
			DdmlLogger.println("Error: "+pctfreeS+" value must be between 0 and 99.");
			valid=false;
		}
	}

	/**
	 * Follows the same pattern as setPctfree, with range 0 to 99. Only oracle output uses this
	 * value.
	 */
	protected void setPctused(String inputPctused)
	{
		if (inputPctused == null)
			return;

		try {
			pctused = Integer.parseInt(inputPctused);
		}
		catch (java.lang.NumberFormatException e) {
			DdmlLogger.println("Error: Encountered non numeric or non integer "+pctusedS+" value: \""+inputPctused+"\".");
			valid=false;
			return;
		}

		if ((pctused>=0) && (pctused<=99))
			pctusedSpecified=true;
		else {
			DdmlLogger.println("Error: "+pctusedS+" value must be between 0 and 99.");
			valid=false;
		}
	}


	/**
	 * Same pattern, with range 1 to 255. A value of 0 or 256 is stored in the field but is not
	 * flagged as specified.
	 */
	protected void setInitrans(String inputInitrans)
	{
		if (inputInitrans == null)
			return;

		try {
			initrans = Integer.parseInt(inputInitrans);
		}
		catch (java.lang.NumberFormatException e) {
			DdmlLogger.println("Error: Encountered non numeric or non integer "+initransS+" value: \""+inputInitrans+"\".");
			valid=false;
			return;
		}

		if ((initrans>=1) && (initrans<=255))
			initransSpecified=true;
		else {
			DdmlLogger.println("Error: "+initransS+" value must be between 1 and 255.");
			valid=false;
		}




	}

	/**
	 * Same pattern and 1 to 255 range as setInitrans.
	 */
	protected void setMaxtrans(String inputMaxtrans)
	{
		if (inputMaxtrans == null)
			return;

		try {
			maxtrans = Integer.parseInt(inputMaxtrans);
		}
		catch (java.lang.NumberFormatException e) {
			DdmlLogger.println("Error: Encountered non numeric or non integer "+maxtransS+" value: \""+inputMaxtrans+"\".");
			valid=false;
			return;
		}

		if ((maxtrans>=1) && (maxtrans<=255))
			maxtransSpecified=true;
		else {
			DdmlLogger.println("Error: "+maxtransS+" value must be between 1 and 255.");
			valid=false;
		}

	}

	/**
	 * Accepted forms: an absent attribute gives NO_COMPRESS, AUTO in any case gives AUTO_COMPRESS,
	 * and a positive integer is kept, so 2 later renders COMPRESS 2 on oracle.
	 */
	protected void setCompress(String inputCompress)
	{
		if (inputCompress == null) {
			compress=NO_COMPRESS;
			return;
		}

		if (inputCompress.equalsIgnoreCase(autoCompressS)) {
			compress=AUTO_COMPRESS;
			return;
		}

		try {
			compress = Integer.parseInt(inputCompress);
		}
		catch (java.lang.NumberFormatException e) {
			DdmlLogger.println("Error: Encountered non numeric or non integer "+compressS+" value: \""+inputCompress+
					"\". Valid values are the string \""+autoCompressS+"\" or a non-negative integer.");
			valid=false;
			return;
		}

		// A literal 0 would equal AUTO_COMPRESS and render a bare COMPRESS, so it is turned into
		// NO_COMPRESS instead.
		if (compress == AUTO_COMPRESS) {
			compress=NO_COMPRESS;
			return;
		}

		// Negative values are rejected, but compress still holds the parsed value, for example -3.
		if (compress<0) {
			DdmlLogger.println("Error: negative "+compressS+" value is not allowed.");
			valid=false;
			return;
		}
	}

	/**
	 * Maps the logical size in m_tbsSize to a %%...%% token, ignoring case. Any unrecognised size
	 * falls back to the large index token. It must run after setTablespaceSize.
	 */
	protected void setTablespace()
	{
		// set tablespace
		if (m_tbsSize == null) return;

		if (m_tbsSize.equalsIgnoreCase("large"))
		{
			m_tablespace = "%%ind_large_tbs_name%%";
		}
		else if (m_tbsSize.equalsIgnoreCase("medium"))
		{
			m_tablespace = "%%ind_medium_tbs_name%%";
		}
		else if (m_tbsSize.equalsIgnoreCase("small"))
		{
			m_tablespace = "%%ind_small_tbs_name%%";
		}
		else if (m_tbsSize.equalsIgnoreCase("sts"))
		{
			m_tablespace = "%%tab_sts_tbs_name%%";
		}
		else  // default logical tablespace size
		{
			m_tablespace = "%%ind_large_tbs_name%%";
		}
	}

	/**
	 * Uses the same mapping as setTablespace, but for a size the caller supplies, and it changes
	 * no fields. A null size yields an empty string, and "Small" yields the small index token.
	 */
	protected String getTablespace(String tbsSize)
	{
		// set tablespace
		String tablespace = "";
		if (tbsSize == null) return tablespace;

		if (tbsSize.equalsIgnoreCase("large"))
		{
			tablespace = "%%ind_large_tbs_name%%";
		}
		else if (tbsSize.equalsIgnoreCase("medium"))
		{
			tablespace = "%%ind_medium_tbs_name%%";
		}
		else if (tbsSize.equalsIgnoreCase("small"))
		{
			tablespace = "%%ind_small_tbs_name%%";
		}
		else if (tbsSize.equalsIgnoreCase("sts"))
		{
			tablespace = "%%tab_sts_tbs_name%%";
		}
		else  // default logical tablespace size
		{
			tablespace = "%%ind_large_tbs_name%%";
		}

		return tablespace;
	}


	/**
	 * validate calls this before setTablespace. The value is not checked here, so an unknown size
	 * later maps to the large token. Calling it after construction changes m_tbsSize without
	 * recomputing m_tablespace.
	 */
	public void setTablespaceSize(String inputTbsSize)
	{
		if (inputTbsSize != null)
		{
			m_tbsSize  = inputTbsSize;
			tbsAttribute = true;
		}
	}

	public String getTbsSize()
	{
		return m_tbsSize;
	}


	protected void setMaxVersion(String inputVersion)
	{
		maxVersion = inputVersion;
	}
	/**
	 * Unlike the other boolean attributes, this one does not use BooleanUtil. Only "true" in any
	 * case sets the flag; any other text, including an invalid value, means false without an
	 * error.
	 */
	protected void setIsLocal(String localString)
	{
		if(localString==null)
		{
			isLocal=false;
		}
		else if(localString.equalsIgnoreCase("true")) {
			isLocal=true;
		}
		else
			isLocal=false;
	}

	/**
	 * Stored as written, and later wrapped in STORAGE (...) for oracle only.
	 */
	protected void setOracleStorageClause(String inputOracleStorageClause)
	{
		if (inputOracleStorageClause == null)
			return;

		oracleStorageClause=inputOracleStorageClause;


	}

	/**
	 * Stored as written. The CREATE path appends it after WITH, while the primary key path splits
	 * it on commas and appends = ON to each item.
	 */
	protected void setMssqlAdditionalClause(String inputMssqlAdditionalClause)
	{
		if (inputMssqlAdditionalClause == null)
			return;

		mssqlAddtionalClasusSpecified=true;
		mssqlAdditionalClause = inputMssqlAdditionalClause;


	}

	/**
	 * Kept as text and not parsed. Only the mssql primary key path writes it, as FILLFACTOR =
	 * value.
	 */
	protected void setMssqlFillFactor(String inputMssqlFillFactor)
	{
		if (inputMssqlFillFactor == null)
			return;
		mssqlFillFactorSpecified = true;
		mssqlFillFactor = inputMssqlFillFactor;

	}

	/**
	 * Parses whitespace-separated pairs of name and order; for example, "CUST_ID ASC ORD_DATE
	 * DESC" gives two IndexColumn entries. A missing attribute is an error. The first bad pair
	 * logs an error, invalidates the index and stops parsing, leaving the pairs read so far in
	 * columns.
	 */
	private void setColumns(String inputColumns)
	/////////////////////////////////////////////
	{
		String columnName, columnOrder;

		if (inputColumns == null) {
			DdmlLogger.println("Error: Missing "+columnsS+" attribute in <"+indexS+"> tag.");
			valid = false;
			return;
		}

		StringTokenizer st = new StringTokenizer(inputColumns);

		while(st.hasMoreTokens()) {

			columnName = st.nextToken();

			// test if the column exists in the table signature.
			// Columns don't exist in the table definition if the index is standalone.
			if (!(this instanceof StandaloneIndex) && !columnExists(columnName)) {

				DdmlLogger.println("Error: The column "+columnName+" of index "+name+" does not exist in the table.");
				valid=false;
				return;
			}

			// Verify that the column order correctly follows.
			if (st.hasMoreTokens())
				columnOrder = st.nextToken();
			else {
				DdmlLogger.println("Error: Reached the end of the "+columnsS+" attribute value while expecting: "+
						ascendingS+" or "+descendingS+".");
				valid=false;
				return;
			}

			// Verify that the format is: name order
			if (!(columnOrder.equalsIgnoreCase(ascendingS) || columnOrder.equalsIgnoreCase(descendingS))) {

				DdmlLogger.println("Error: Encountered an invalid column order: "+columnOrder+". Expected: "+ascendingS+
						" or "+descendingS+".");
				valid=false;
				return;
			}

			// The order token is stored as written, so "asc" and "ASC" both pass here but compare
			// unequal in isChangedInUpgrade.
			columns.add(new IndexColumn(columnName,columnOrder));
		}
	}

	/**
	 * Optional attribute of whitespace-separated names. Each name must exist in the table, unless
	 * the index is standalone, and must not be a key column. With key CUST_ID and additional
	 * "CUST_ID NAME", parsing fails on CUST_ID and NAME is never added.
	 */
	private void setAdditionalColumns(String inputAdditionalColumns)
	////////////////////////////////////////////////////////////////
	{
		String columnName;
		Vector<String> indexColumns;

		if (inputAdditionalColumns == null)
			return;

		StringTokenizer st = new StringTokenizer(inputAdditionalColumns);

		// getColumns builds a new list of key names on each call, so it is fetched once before the
		// loop; setColumns must already have filled columns.
		indexColumns = getColumns();

		while(st.hasMoreTokens()) {

			columnName = st.nextToken();
			// test if the column exists in the table signature.
			// Additional columns don't exist in the table definition if the index is standalone.
			if (!(this instanceof StandaloneIndex) &&!columnExists(columnName)) {

				DdmlLogger.println("Error: The additional column "+columnName+" of index "+name+" does not exist in the table.");
				valid=false;
				return;
			}

			// Verify that the column does not appear in the index as key column.
			if (indexColumns.contains(columnName)) {

				DdmlLogger.println("Error: The additional column "+columnName+" of index "+name+" cannot be used " +
						"simultaneously as both key and non-key column.");
				valid=false;
				return;
			}

			additionalColumns.add(columnName);
		}
	}

	/**
	 * A linear, case-sensitive search of the mother table's columns by name. It requires
	 * motherTable to be non-null.
	 */
	private boolean columnExists(String inputColumnName)
	///////////////////////////////////////////////////
	{
		int currentColumn;

		for (currentColumn=0; currentColumn<motherTable.getColumnsNumber(); currentColumn++) {
			if (motherTable.getColumn(currentColumn).getName().equals(inputColumnName))
				return true;
		}
		return false;
	}

//	 getters
	public String getName()
	{
		return name;
	}

    public String getMaxVersion(){
    	return maxVersion;
    }

	/**
	 * Returns a fresh list of key column names in index order, without sort directions. Changing
	 * the returned list does not affect the index.
	 */
	public Vector<String> getColumns()
	{
		Vector<String> result=new Vector<String>();

		for(int counter=0; counter < columns.size(); counter++){
			result.add(columns.get(counter).getName());
		}
		return result;
	}
	//getters
	public boolean isUnique() {
		return unique;
	}

	// DDL generation
	protected String getDBMSSpecificUniqueness(String dbms, String pVersion)
	//////////////////////////////////////////////////////////////////
	{
		// The leading space lets callers join this straight after CREATE; the dbms and version
		// arguments are not used.
		if(unique)
			return " UNIQUE";

		return "";
	}

	protected String getDBMSSpecificFirstClustered(String dbms, String pVersion)
	//////////////////////////////////////////////////////////////////////
	{
		// Only mssql states clustering at this position, and always explicitly, so a unique
		// non-clustered mssql index reads CREATE UNIQUE NONCLUSTERED INDEX.
		if(dbms.equalsIgnoreCase("mssql")) {

			if (clustered)
				return " CLUSTERED";
			else
				return " NONCLUSTERED";
		}

		return "";
	}

	protected String getDBMSSpecificSecondClustered(String dbms, String pVersion)
	///////////////////////////////////////////////////////
	{
		// udb puts CLUSTER after the column list instead, and other dbms get nothing.
		if(clustered && dbms.equalsIgnoreCase("udb"))
			return " CLUSTER";

		return "";
	}

    /**
     * Generates the ALTER TABLE statement that adds the primary key constraint
     * of this index.
     */
    protected String getDBMSSpecificPrimary(String dbms, String pVersion, String tableName, String indexName)
    {
        String tableNameToCreate = null;
        if (!this.primary)
            return "";
        // A null tableName means the table is derived: motherTableName for StandaloneIndex,
        // otherwise the mother table's name. For mssql statistics indexes that are not
        // StsTableIndex, the partition name replaces it.
        if (tableName == null)
        {
            if (this instanceof StandaloneIndex)
            {
                tableNameToCreate = this.motherTableName;
            }
            else {
                tableNameToCreate = motherTable.getName();
            }
            // update primary index for MSSQL in WS statistics tables
            if (dbms.equalsIgnoreCase("mssql") && !(this instanceof StsTableIndex) && this instanceof StatisticsTableIndex)
            {
                tableNameToCreate = ((StatisticsTable)motherTable).getPartitionName();
            }

        }
        else tableNameToCreate = tableName;

        // Key columns are listed without a direction. For example, columns A ASC and B DESC on
        // table T with index IS_X give ALTER TABLE T ADD CONSTRAINT IS_X PRIMARY KEY (A,B) on
        // oracle; mssql also inserts NONCLUSTERED or CLUSTERED after PRIMARY KEY.
        StringBuffer alterTableStrBuf = new StringBuffer().append("ALTER TABLE "+tableNameToCreate+" ADD CONSTRAINT "
				+indexName + " PRIMARY KEY" + getDBMSSpecificFirstClustered(dbms, version)+" (");


		for (int currentColumn=0; currentColumn<columns.size(); currentColumn++)
        {
			if (currentColumn>0)
                alterTableStrBuf.append(",");
			alterTableStrBuf.append( columns.elementAt(currentColumn).getName());
		}

		alterTableStrBuf.append(")");
        // For oracle below version 9, the storage clauses follow USING INDEX directly, matching
        // the case where getDBMSSpecificDDL generates no separate CREATE INDEX. Otherwise,
        // including when no version is set, the constraint names the index created just before it.
        if (dbms.equalsIgnoreCase("oracle"))
        {
			MultiLevelVersion version9=null , currentVersion=null;

            try
            {
				version9 = new MultiLevelVersion("9");
				if (this.version != null)
					currentVersion = new MultiLevelVersion(this.version);
			}
            catch (InvalidVersionException e)
            {
				e.printStackTrace();
				// An unreadable version makes this method return null, not an empty string.
				return null;
			}
			if (this.version != null && currentVersion.compareTo(version9) < 0)
            {
				alterTableStrBuf.append(" USING INDEX");

				// clauses
				alterTableStrBuf.append(getDBMSSpecificPctfree(dbms, this.version));
				alterTableStrBuf.append(getDBMSSpecificPctused(dbms, this.version));
				alterTableStrBuf.append(getDBMSSpecificInitrans(dbms, this.version));
				alterTableStrBuf.append(getDBMSSpecificMaxtrans(dbms, this.version));
				// The tablespace size passed here is null, so the oracle tablespace clause comes
				// out empty in this statement.
				alterTableStrBuf.append(getDBMSSpecificTablespace(dbms, this.version, null));
				alterTableStrBuf.append(getDBMSSpecificCompress(dbms, this.version));
				alterTableStrBuf.append(getDBMSSpecificOracleStorageClause(dbms, this.version));
			}
			else
            {
				alterTableStrBuf.append(" USING INDEX "+indexName);
			}
        }
            if (dbms.equalsIgnoreCase("mssql"))
            {
				alterTableStrBuf.append(getDBMSSpecificTablespace(dbms, this.version, null));
			}

		return (alterTableStrBuf.toString());
	}

	/**
	 * Oracle and udb emit PCTFREE n, while mssql reuses the same value as FILLFACTOR, so pctfree
	 * 20 gives " FILLFACTOR = 20". Nothing is emitted unless pctfree was specified and in range.
	 */
	public String getDBMSSpecificPctfree(String dbms, String pVersion)
	//////////////////////////////////////////////////////////////////////
	{
		if ((dbms.equalsIgnoreCase("oracle") ||
			 dbms.equalsIgnoreCase("udb") ) && pctfreeSpecified )
		{
			return " PCTFREE "+pctfree;
		}
		if (dbms.equalsIgnoreCase("mssql") && pctfreeSpecified)
		{
			return " FILLFACTOR = "+pctfree;
		}
		else
			return "";
	}

	/**
	 * Oracle-only clause, empty unless the value was specified and passed its range check.
	 */
	public String getDBMSSpecificPctused(String dbms, String pVersion)
	///////////////////////////////////////////////////////////////////////
	{
		if (dbms.equalsIgnoreCase("oracle") && pctusedSpecified)
			return " PCTUSED "+pctused;

		return "";
	}

	/**
	 * INITRANS and MAXTRANS follow the same oracle-only rule, each within its 1 to 255 range.
	 */
	public String getDBMSSpecificInitrans(String dbms, String pVersion)
	////////////////////////////////////////////////////////////////////
	{
		if (dbms.equalsIgnoreCase("oracle") && initransSpecified)
			return " INITRANS "+initrans;

		return "";
	}

	public String getDBMSSpecificMaxtrans(String dbms, String pVersion)
	////////////////////////////////////////////////////////////////////
	{
		if (dbms.equalsIgnoreCase("oracle") && maxtransSpecified)
			return " MAXTRANS "+maxtrans;

		return "";
	}

	/**
	 * A positive n gives COMPRESS n, AUTO_COMPRESS gives a bare COMPRESS and NO_COMPRESS gives
	 * nothing; the clause is for oracle only.
	 */
	public String getDBMSSpecificCompress(String dbms, String pVersion)
	////////////////////////////////////////////////////////////////////
	{
		if (dbms.equalsIgnoreCase("oracle") && (compress>0))
			return " COMPRESS "+compress;
		else if (dbms.equalsIgnoreCase("oracle") && (compress==AUTO_COMPRESS))
			return " COMPRESS";

		return "";
	}

	public String getDBMSSpecificTablespace(String dbms, String pVersion, String tbsSize)
	////////////////////////////////////////////////////////////////////
	{
		// Oracle only, and only when the caller passes a size. If the element had no
		// tablespace-size, the caller's size picks the token through getTablespace; otherwise the
		// element's size wins through m_tablespace. A null tbsSize yields nothing even when the
		// element set a size.
		if (dbms.equalsIgnoreCase("oracle"))
		{
			if (tbsSize == null) return "";

			if (!tbsAttribute)
				return " TABLESPACE "+ getTablespace(tbsSize);
			else
				return " TABLESPACE "+m_tablespace;
		}
		return "";
	}

	public String getDBMSSpecificOracleStorageClause(String dbms, String pVersion)
	///////////////////////////////////////////////////////////////////////////
	{
		// A null clause gives an empty string for every dbms before the dbms is even checked.
		if (oracleStorageClause == null)
			return "";
		else if (dbms.equalsIgnoreCase("oracle"))
			return " STORAGE ("+oracleStorageClause+")";
		return "";
	}


	/**
	 * Overload method, contains attribute externalTable
	 **/
	public String getDBMSSpecificDDL(String dbms, String pVersion, String delimiter, String indentation, boolean inScript, String tableName,
										boolean externalTable, String installationType, String tbsSize)
	{
		// Passes a null event, which the full method treats like an install: mssql statistics
		// indexes go on the partition table and statements end normally.
		return getDBMSSpecificDDL(dbms, pVersion, delimiter, indentation, inScript, tableName,externalTable,installationType,tbsSize,null);
	}
	/**
	 * Renders the create index DDL for this index, followed by the primary key constraint
	 * when the index is primary. This method is reused to generate indices for
	 * the loader and stats partitions as well.
	 *
	 * @param inScript - whether statements are terminated with the end of statement indicator.
	 * @param tableName - if null, the mother table is used. If not null, it is the table to create the index on;
	 * for Oracle the index name is then built from the hashcodes of the table name and the index name.
	 * @param externalTable  - specifies that the index to be created is on an external table
	 * @param event - specifies at what event the index is invoked (e.g install or upgrade script). Possible values are 'INSTALL' and 'UPGRADE'
	 */
	public String getDBMSSpecificDDL(String dbms, String pVersion, String delimiter,
			String indentation, boolean inScript, String tableName, boolean externalTable,
			String installationType, String tbsSize, String event)
	{
		// Filters run first: the index scope against the mother table family, then the optional
		// dbms tag and installation type from the entity. Any mismatch yields an empty string.
		if (!checkIndexScope()) return "";
		if (dbmsTag!=null && !dbmsTag.equalsIgnoreCase(dbms))
			return "";
		if (m_installationType!=null && !m_installationType.equalsIgnoreCase(installationType))
			return "";

		StringBuffer createIndexStrBuf = new StringBuffer();
		String tableNameToCreate = null;
		String indexName = null;
		boolean createIndexRequired = true;
		MultiLevelVersion version9=null , currentVersion=null;

		// The version window applies when the index has a version and the caller passes a target
		// version. The target must lie within version and max-version, as
		// MultiLevelVersion.isBetween decides, or at least reach version when there is no
		// max-version; version 8 with target 7.3 skips the index. version9 is always built for the
		// oracle primary test below.
		try
		{
			version9 = new MultiLevelVersion("9");
			if (this.version != null)
			{
				currentVersion = new MultiLevelVersion(this.version);
				if (this.getVersion() != null && pVersion != null)
				{
					MultiLevelVersion targetVersion = new MultiLevelVersion(pVersion);
					MultiLevelVersion minDdlVersion = new MultiLevelVersion(this.getVersion());
					if (this.getMaxVersion() != null)
					{
						MultiLevelVersion maxDdlVersion = new MultiLevelVersion(this.getMaxVersion());

						boolean res;
						res = targetVersion.isBetween(minDdlVersion, maxDdlVersion);
						if (!res)
							return "";
					}
					else
					{
						if (targetVersion.compareTo(minDdlVersion)<0)
							return "";
					}

				}
			}
		}
		catch (InvalidVersionException e)
		{
			e.printStackTrace();
			// An unreadable version returns null instead of DDL, so callers that append the result
			// must allow for null.
			return null;
		}
		// if primary create alter table as a separate statement
		if(this.primary &&  (dbms.equalsIgnoreCase("mssql") ||
						(dbms.equalsIgnoreCase("oracle") && this.version != null && currentVersion.compareTo(version9)<0)))
		{
			// For a primary index on mssql, or on oracle below version 9, no CREATE INDEX is built
			// and only the constraint statement follows. tableName, possibly null, is handed on to
			// getDBMSSpecificPrimary, which resolves it.
			createIndexRequired = false;
			tableNameToCreate = tableName;
		}
		else
		{
			// support for general partitioned index generation
			if (tableName == null)
			{
				if (this instanceof StandaloneIndex) {

					tableNameToCreate = this.motherTableName;
				}
				else
				{
					tableNameToCreate = motherTable.getName();
				}

				// for the install script, continue to generate the appropriate partitioned indices
				if (( event == null && dbms.equalsIgnoreCase("mssql") && this instanceof StatisticsTableIndex) ||
					 (event != null && !event.equals("UPGRADE") && dbms.equalsIgnoreCase("mssql") && this instanceof StatisticsTableIndex))
				{
					// mssql partition indices
					if( this instanceof StsTableIndex)
					{
						// Any event other than UPGRADE, including null, moves an mssql
						// StatisticsTableIndex onto its statistics table's partition name. The
						// exception is StsTableIndex, which keeps the mother table name.
						tableNameToCreate = motherTable.getName();
					}
					else
						tableNameToCreate = ((StatisticsTable)motherTable).getPartitionName();
				}
				// Without an explicit table, the index keeps its own name.
				indexName = this.getName();
			}
			else
			{
				tableNameToCreate = tableName;
				if (dbms.equalsIgnoreCase("oracle"))
				{
					// For oracle, each target table gets its own index name built from both hash
					// codes: table "AB" (hash 2081) and index "C" (hash 67) give T2081_67. Other
					// dbms reuse the index name.
					indexName = "T"+Math.abs(tableNameToCreate.hashCode())+"_"+Math.abs(this.getName().hashCode());

				}
				else
					indexName = this.getName();
			}




			// On an mssql upgrade of a statistics table, the CREATE text is wrapped by
			// Tables.getAlterPLSQLprefixString instead of naming a table.
			// getAlterIndexPLSQLpostfixString is appended near the end of this method to finish
			// it.
			if (event != null && event.equals("UPGRADE") && dbms.equalsIgnoreCase("mssql") && motherTable instanceof StatisticsTable) // if UPGRADE
			{
				String prefix = "CREATE" + this.getDBMSSpecificUniqueness(dbms,this.version)+
						this.getDBMSSpecificFirstClustered(dbms, this.version)+
						" INDEX "+indexName+" ON ";
				createIndexStrBuf.append(Tables.getAlterPLSQLprefixString(prefix)+"' ("+delimiter);
			}
			else
				createIndexStrBuf.append("CREATE" + this.getDBMSSpecificUniqueness(dbms,this.version)+
						this.getDBMSSpecificFirstClustered(dbms, this.version)+
						" INDEX "+indexName+" ON "+tableNameToCreate+" ("+delimiter);

			// Columns are joined by a comma plus the delimiter, each indented, with the direction
			// supplied by IndexColumn for the index's own version.
			for (int currentColumn=0; currentColumn<columns.size(); currentColumn++)
			{
				if (currentColumn > 0) 	{
					createIndexStrBuf.append(",");
					createIndexStrBuf.append(delimiter);
				}
				createIndexStrBuf.append(indentation);
				createIndexStrBuf.append(columns.elementAt(currentColumn).getDBMSSpecificDDL(dbms, this.version));
			}

			createIndexStrBuf.append(")");

			//additional columns
			createIndexStrBuf.append(appendAdditionalColumns2CreateIndexCmd(dbms,this.version,delimiter,indentation));
			createIndexStrBuf.append(this.getDBMSSpecificSecondClustered(dbms, this.version));


			// On mssql, pctfree and the additional clause share one WITH: pctfree 80 and clause
			// PAD_INDEX = ON yield " WITH  FILLFACTOR = 80 , PAD_INDEX = ON ". The oracle-only
			// clauses that follow add nothing on mssql.
			if((pctfreeSpecified || mssqlAddtionalClasusSpecified ) && dbms.equals("mssql"))
				createIndexStrBuf.append(" WITH ");
			// clauses
			createIndexStrBuf.append(this.getDBMSSpecificPctfree(dbms, this.version));
			if(dbms.equals("mssql") && mssqlAddtionalClasusSpecified)
			{
				if(pctfreeSpecified)
					createIndexStrBuf.append(" , ");
				createIndexStrBuf.append(mssqlAdditionalClause+" ");
			}
			createIndexStrBuf.append(this.getDBMSSpecificPctused(dbms, this.version));
			createIndexStrBuf.append(this.getDBMSSpecificInitrans(dbms, this.version));
			createIndexStrBuf.append(this.getDBMSSpecificMaxtrans(dbms, this.version));
			createIndexStrBuf.append(this.getDBMSSpecificTablespace(dbms, this.version, tbsSize));
			createIndexStrBuf.append(this.getDBMSSpecificCompress(dbms, this.version));
			createIndexStrBuf.append(this.getDBMSSpecificOracleStorageClause(dbms, this.version));

			// for oracle loader and stats partitions use LOCAL when appropriate
			if (dbms.equalsIgnoreCase("oracle") && (this instanceof StatisticsTableIndex))
			{
				// Oracle statistics indexes get LOCAL whenever partitioning is enabled and the
				// table is not external. Every other index also needs its own local attribute, and
				// that branch is not limited to oracle.
				if (DdmlFileReader.partitionEnabled)
				{
					if(!externalTable)
						createIndexStrBuf.append(" " + Index.localS);
				}
			}
			else if(this.isLocal && DdmlFileReader.partitionEnabled)
			{
				if(!externalTable)
					createIndexStrBuf.append(" " + Index.localS);
			}
			// support for indices on partitions ends here
			if (inScript && (event == null || event.equals("INSTALL")|| !(event.equals("UPGRADE") && dbms.equalsIgnoreCase("mssql") && motherTable instanceof StatisticsTable)))
			{
				// The terminator is held back only for an mssql UPGRADE on a statistics table,
				// where it is added after the postfix further down.
				createIndexStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, this.version));
			}
		}

		// A primary index adds its constraint as a separate statement, preceded by the delimiter
		// only when a CREATE INDEX came first. indexName is null when CREATE was skipped, so the
		// index's own name is used.
		if (this.primary)
		{
			if (createIndexRequired)
				createIndexStrBuf.append(delimiter);
			createIndexStrBuf.append(getDBMSSpecificPrimary(dbms, this.version,tableNameToCreate, indexName != null ? indexName : this.getName()));
			// mssql constraint options: each comma-separated item of the additional clause gets =
			// ON. Fill factor 90 with clause "PAD_INDEX,SORT_IN_TEMPDB" gives " WITH (FILLFACTOR =
			// 90  , PAD_INDEX = ON , SORT_IN_TEMPDB = ON ) ". Without a fill factor, the list
			// opens with " WITH ( ".
			if(dbms.equals("mssql"))
			{
				if(mssqlFillFactorSpecified)
				{
					createIndexStrBuf.append(" WITH (FILLFACTOR = ");
					createIndexStrBuf.append(mssqlFillFactor+" ");
					if(mssqlAddtionalClasusSpecified)
					{
						createIndexStrBuf.append(" , ");
						if (mssqlAdditionalClause.indexOf(",") == -1)

							createIndexStrBuf.append(mssqlAdditionalClause+" = ON )");

						else
						{
							String[] result = mssqlAdditionalClause.split(",");
							for (int i=0; i<result.length; i++)
							{
								if(i==result.length - 1)
									createIndexStrBuf.append(result[i]+ " = ON ) ");
								else
									createIndexStrBuf.append(result[i]+ " = ON , ");
							}
						}
					}
					else
						createIndexStrBuf.append(") ");
				}
				else if(mssqlAddtionalClasusSpecified)
				{
					createIndexStrBuf.append(" WITH ( ");
					if (mssqlAdditionalClause.indexOf(",") == -1)
						createIndexStrBuf.append(mssqlAdditionalClause +" = ON )");
					else{
						String[] result = mssqlAdditionalClause.split(",");
						for (int i=0; i<result.length; i++)
						{
							if(i==result.length - 1)
								createIndexStrBuf.append(result[i] + " = ON ) ");
							else
								createIndexStrBuf.append(result[i] + " = ON , ");
						}
					}
				}
			}
			if (inScript)
				createIndexStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, this.version));
		}

		// Finishes the wrapped CREATE begun above. The table name gains the mother table suffix
		// before it goes into the postfix, and the terminator follows when inScript is set.
		if (createIndexRequired && event != null && event.equals("UPGRADE") && dbms.equalsIgnoreCase("mssql") && motherTable instanceof StatisticsTable ) // if UPGRADE
		{
			tableNameToCreate = tableNameToCreate+motherTable.getSuffix();
			createIndexStrBuf.append(getAlterIndexPLSQLpostfixString(tableNameToCreate,indexName));
			if (inScript)
				createIndexStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, this.version)+delimiter);

		}
		return (createIndexStrBuf.toString());
	}

	/**
	 * Builds the T-SQL tail that closes the quoted CREATE text and selects it as alter_statement
	 * for each row of PS_PWPR_PARTITION_RANGE. A row qualifies when its name starts with the table
	 * name minus its last character and it has no index of this name. Each row then runs through
	 * cursor objects_cs with exec, followed by a commit. PS_ABC_1 gives the pattern 'PS_ABC_%'.
	 * The name must not be empty.
	 */
	public static String getAlterIndexPLSQLpostfixString(String motherTableName,String indexName)
	{
		String motherTablePattern = motherTableName.substring(0,motherTableName.length()-1);

		String str =  " ' as alter_statement\n"+
		"from PS_PWPR_PARTITION_RANGE\n"+
		"where PWPR_PARTITION_NAME like '"+motherTablePattern+"%'\n"+
		"and not exists (select 1 from sysindexes ind , sysobjects obj\n"+
				"where ind.id = obj.id and ind.name = '"+indexName+"' and obj.name like PWPR_PARTITION_NAME)" +"\n\n"+
	"open objects_cs\n"+
	"fetch objects_cs into @l_SQL\n"+
	"while (@@FETCH_STATUS = 0) begin\n"+
	"exec (@l_SQL)\n"+
	"fetch objects_cs into @l_SQL\n"+
	"end\n"+
	"close objects_cs\n"+
	"deallocate objects_cs\n"+
	"commit\n";
		return str;
	}

	protected boolean checkIndexScope(){
		// Sts tables are tested first, so a table that also belongs to the summary family follows
		// the sts rule. Tables of neither family accept every scope.
		if ((motherTable instanceof StsTable) || (motherTable instanceof StsEnvironmentTable)){
			if (indexScope.equals(STS_ONLY_INDEX) || indexScope.equals(BOTH_INDEX)){
				return true;
			}else return false;
		}else {
			if ((motherTable instanceof StatisticsTable) || (motherTable instanceof EnvironmentTable)){
				if (indexScope.equals(SUMMARY_ONLY_INDEX) || indexScope.equals(BOTH_INDEX)){
					return true;
				}else return false;
			}else return true;
		}
	}

	/**
	 * Builds the INCLUDE clause for the additional columns.
	 * For Oracle no clause is generated,
	 * for UDB it is generated for unique indices,
	 * for MSSQL it is generated for non-clustered indices.
	 */
	private String appendAdditionalColumns2CreateIndexCmd(String dbms, String pVersion,String delimiter,
			String indentation)
	{
		StringBuffer additionalColumnsCmd = new StringBuffer();

		if(dbms.equalsIgnoreCase("oracle"))
			return "";

		else if (dbms.equalsIgnoreCase("udb") && unique && additionalColumns.size() > 0 || (dbms.equalsIgnoreCase("mssql") && additionalColumns.size() > 0 && !clustered))
		{
			// Because && binds tighter than ||, the udb unique test and the mssql non-clustered
			// test are separate alternatives, and both need at least one additional column. The
			// output is the delimiter, INCLUDE (, the delimiter, then the names indented and
			// joined by a comma plus the delimiter, then ).
			additionalColumnsCmd.append(delimiter);
			additionalColumnsCmd.append("INCLUDE (");

			additionalColumnsCmd.append(delimiter);
			for (int currentColumn=0; currentColumn<additionalColumns.size(); currentColumn++)
			{
				if (currentColumn > 0)
				{
					additionalColumnsCmd.append(",");
					additionalColumnsCmd.append(delimiter);
				}
				additionalColumnsCmd.append(indentation);
				additionalColumnsCmd.append(additionalColumns.elementAt(currentColumn));
			}

			additionalColumnsCmd.append(")");

		}
		return additionalColumnsCmd.toString();
	}

	public String getDBMSSpecificDropDDL(String dbms, String pVersion,
			String delimiter, String indentation, boolean inScript, String installationType ,String tableName)
	{
		// Uses the same dbms tag, installation type and version window filters as creation, except
		// that the window is skipped when pVersion is null. An unreadable version returns null,
		// and index scope is not checked here.
		if (dbmsTag!=null && !dbmsTag.equalsIgnoreCase(dbms))
			return "";
		if (m_installationType!=null && !m_installationType.equalsIgnoreCase(installationType))
			return "";

		MultiLevelVersion currentVersion=null;

		try
		{
			if (pVersion != null)
			{
				currentVersion = new MultiLevelVersion(pVersion);
				if (this.getVersion()!=null)
				{
					MultiLevelVersion minDdlVersion = new MultiLevelVersion(this.getVersion());

					if (this.getMaxVersion()!=null) {
						MultiLevelVersion maxDdlVersion = new MultiLevelVersion(this.getMaxVersion());
						boolean res;
						res = currentVersion.isBetween(minDdlVersion, maxDdlVersion);
						if (!res) return "";
					}
					else {
						if (currentVersion.compareTo(minDdlVersion)<0) return "";
					}
				}
			}
		}
		catch (InvalidVersionException e)
		{
			e.printStackTrace();
			return null;
		}

		StringBuffer dropIndex = new StringBuffer();

		// On mssql, statistics tables get the drop wrapped in the Tables prefix and postfix for
		// onTableName plus the mother table suffix. Other tables get a plain DROP CONSTRAINT for
		// primary indexes or DROP INDEX table.index otherwise.
		if (dbms.equalsIgnoreCase("mssql")) {
			String onTableName = null;
			if (tableName!= null) {
				onTableName = tableName;
			}
			else {
				onTableName = motherTable.getName();
			}
			if (motherTable instanceof StatisticsTable) {
				String motherTablePostfix = motherTable.getSuffix();
				if (primary)
					dropIndex.append(Tables.getAlterPLSQLprefixString("ALTER TABLE ")+"' DROP CONSTRAINT "+getName()+Tables.getAlterPLSQLpostfixString(onTableName+motherTablePostfix));
				else
					dropIndex.append(Tables.getAlterPLSQLprefixString("DROP INDEX ")+"'."+getName()+Tables.getAlterPLSQLpostfixString(onTableName+motherTablePostfix));
				if (inScript) {
					dropIndex.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, pVersion));
					dropIndex.append(delimiter);
				}
			}
			else if (!(motherTable instanceof StatisticsTable)) {
				if (primary)
					dropIndex.append("ALTER TABLE "+onTableName+" DROP CONSTRAINT "+getName());
				else
					dropIndex.append("DROP INDEX "+onTableName+"."+getName());
				if (inScript) {
					dropIndex.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, pVersion)+delimiter);
				}
			}
		}
		else if (dbms.equalsIgnoreCase("oracle")) {
			// Oracle drops the primary constraint first and then always drops the index by name.
			// Any other dbms, udb included, yields an empty string.
			if (primary) {
				String onTableName;
				if (tableName!= null) {
					onTableName = tableName;
				}
				else {
					onTableName = motherTable.getName();
				}
				dropIndex.append("ALTER TABLE "+onTableName+" DROP CONSTRAINT ");
				dropIndex.append(getName());
				if (inScript) {
					dropIndex.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, pVersion)+delimiter);
				}
			}
			dropIndex.append("DROP INDEX ");
			dropIndex.append(getName());
			if (inScript) {
				dropIndex.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, pVersion)+delimiter);
			}
		}

		return dropIndex.toString();
	}

	/**
	 * One key column together with its direction token as written. Equality and hashing use both,
	 * so the same name with a different order, or the same order in a different case, counts as a
	 * change.
	 */
	class IndexColumn
	{
		private String m_name;
		String    order;

		public IndexColumn(String iName, String iOrder)
		{
			m_name=iName;
			order=iOrder;
		}

		public String getName() { return m_name; }

		protected String getDBMSSpecificOrder(String dbms, String pVersion)
		{

			// mssql below version 8 gets no direction. An unreadable version is printed and the
			// direction is still emitted. Any order other than ASC in any case renders DESC, and
			// setColumns only admits ASC or DESC.
			if (dbms.equalsIgnoreCase("mssql") && pVersion != null)
			{
				try
				{
					MultiLevelVersion dbmsVersion = new MultiLevelVersion(pVersion);
					if (dbmsVersion.compareTo(new MultiLevelVersion("8")) < 0)
						return "";
				}
				catch (InvalidVersionException e)
                {
					e.printStackTrace();
				}
			}
			if (order.equalsIgnoreCase(ascendingS))
				return " ASC";

			return " DESC";
		}

		public String getDBMSSpecificDDL(String dbms, String pVersion)
		{
			// For example, name CUST_ID with order asc gives CUST_ID ASC.
			return (getName()+getDBMSSpecificOrder(dbms, pVersion));
		}

		public boolean equals(Object o)
		{
			if (o instanceof IndexColumn)
			{
				if (m_name.equals(((IndexColumn)o).m_name) && order.equals(((IndexColumn)o).order))
				{
					return true;
				}
				else
					return false;
			}
			else
				return false;
		}
		public int hashCode()
		{
			// Matches equals, since both use the name and the order token exactly as stored.
			return (m_name + " " + order).hashCode();
		}
	}

	private void setIsChangedName(String attributeValue)
	{
		// An absent attribute leaves the flag false. This must run before setOldName.
		if(attributeValue!=null)
			isChangedName = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
	}

	private void setOldName(String pOldName)
	{
		// old-name is stored whenever it is given, even without change-name. Its absence is an
		// error only when change-name is true.
		if(pOldName==null)
		{
			if(isChangedName)
			{
				DdmlLogger.println("Must supply old-name attribute if you change index name");
				valid=false;
			}
			return;
		}
		oldName = pOldName;

	}

	public boolean isChangedName()
	{
		return isChangedName;
	}

	public String getOldName()
	{
		return oldName;
	}

	/**
	 * Generates the upgrade DDL for index creation/drop.
	 * => if new index
	 *     => create the index
	 * => if the old index differs, or indices must be rebuilt
	 *     => drop old index according to old definitions
	 *     => create the new index
	 */
	public String getDBMSSpecificUpgradeDDL(String dbms, String pVersion,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType, Index oldIndex, boolean externalTable,
			String tbsSize,boolean needRebuildIndices)
	{
		// shouldBeAutomaticallyUpgraded comes from the entity, and false yields nothing. A new
		// index gets its CREATE DDL with event UPGRADE and no table override.
		if(!shouldBeAutomaticallyUpgraded())
			return "";

		StringBuffer upgradeIndex = new StringBuffer("");

		if (oldIndex == null) // new index
			return getDBMSSpecificDDL(dbms, pVersion,delimiter,indentation, inScript, null, false, installationType,tbsSize, "UPGRADE");
		else
		{
			// The drop is built from the old definition. The table passed is this index's
			// motherTableName, which is null for table-bound indexes, so the old index falls back
			// to its own mother table. With no change and no forced rebuild the result is empty.
			if(needRebuildIndices || isChangedInUpgrade(oldIndex)){
				upgradeIndex.append(oldIndex.getDBMSSpecificDropDDL(dbms,pVersion,delimiter,indentation,inScript, installationType, this.motherTableName));
				upgradeIndex.append(getDBMSSpecificDDL(dbms, pVersion,delimiter,indentation, inScript, null, false, installationType,tbsSize, "UPGRADE"));
			}
		}

		return upgradeIndex.toString();
	}

	public boolean isChangedInUpgrade(Index oldIndex)
	{
		// Compares field by field and returns true at the first difference; for the text fields,
		// null equals null. Stored values and Specified flags are both compared, so an
		// out-of-range pctfree that was never emitted still counts as a change. isChangedName,
		// oldName and indexScope are not compared.
		if((motherTableName!=null && !motherTableName.equals(oldIndex.motherTableName)) || (motherTableName==null && oldIndex.motherTableName!=null))
			return true;
		if((name!=null && !name.equals(oldIndex.name)) || (name==null && oldIndex.name!=null))
			return true;

		if(unique!=oldIndex.unique)
			return true;

		if(primary!=oldIndex.primary)
			return true;

		if(clustered!=oldIndex.clustered)
			return true;

		if((oracleStorageClause!=null && !oracleStorageClause.equals(oldIndex.oracleStorageClause)) || (oracleStorageClause==null && oldIndex.oracleStorageClause!=null))
			return true;

		if(mssqlAddtionalClasusSpecified!= oldIndex.mssqlAddtionalClasusSpecified)
			return true;

		if((mssqlAdditionalClause!=null && !mssqlAdditionalClause.equals(oldIndex.mssqlAdditionalClause)) || (mssqlAdditionalClause==null && oldIndex.mssqlAdditionalClause!=null))
			return true;

		if(mssqlFillFactorSpecified != oldIndex.mssqlFillFactorSpecified)
			return true;

		if((mssqlFillFactor!=null && !mssqlFillFactor.equals(oldIndex.mssqlFillFactor)) || (mssqlFillFactor==null && oldIndex.mssqlFillFactor!=null))
			return true;

		if(isLocal!=oldIndex.isLocal)
			return true;

		if(pctfreeSpecified!=oldIndex.pctfreeSpecified)
			return true;

		if(pctfree!=oldIndex.pctfree)
			return true;

		if(pctusedSpecified!=oldIndex.pctusedSpecified)
			return true;

		if(pctused!=oldIndex.pctused)
			return true;

		if(initransSpecified!=oldIndex.initransSpecified)
			return true;

		if(initrans!=oldIndex.initrans)
			return true;

		if((getVersion()!=null && !getVersion().equals(oldIndex.getVersion())) || (getVersion()==null && oldIndex.getVersion()!=null))
			return true;

		if((maxVersion!=null && !maxVersion.equals(oldIndex.maxVersion)) || (maxVersion==null && oldIndex.maxVersion!=null))
			return true;

		if(maxtrans!=oldIndex.maxtrans)
			return true;


		if(maxtransSpecified!=oldIndex.maxtransSpecified)
			return true;

		if(compress!=oldIndex.compress)
			return true;

		if((m_tablespace!=null && !m_tablespace.equals(oldIndex.m_tablespace)) || (m_tablespace==null && oldIndex.m_tablespace!=null))
			return true;

		if((m_tbsSize!=null && !m_tbsSize.equals(oldIndex.m_tbsSize)) || (m_tbsSize==null && oldIndex.m_tbsSize!=null))
			return true;

		if(tbsAttribute!=oldIndex.tbsAttribute)
			return true;

		// Vector.equals compares the columns in order through IndexColumn.equals, so swapping two
		// key columns counts as a change.
		if(!columns.equals(oldIndex.columns))
			return true;

		if(!additionalColumns.equals(oldIndex.additionalColumns))
			return true;

		return false;
	}

	public Table getMotherTable(){
		return this.motherTable;
	}
	public boolean getTbsAttribute()
	{
		return
		tbsAttribute;
	}
	
	/**
	 * Changes which size getDBMSSpecificTablespace uses, without recomputing m_tablespace.
	 */
	public void setTbsAttribute(boolean attribute)
	{
		tbsAttribute = attribute;
	}

	public boolean isUpgraded() {
		return isUpgraded;
	}

	public void setIsUpgraded(boolean flag) {
		isUpgraded = flag;
	}

}
