package com.sydalia.shared.ddml.views;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The View class represents a view to be created in a repository
 * <p>
 * Usage:
 * <ul>
 * <li> 6 - View(3)						// A repository view.
 *     <ul> 
 *     <li> 7 - lastclose				// View name.
 *     <li> 51 - acct,status			// View columns (optional). 
 *     <li> 65 - select acct, status 	// As query (view select statement).
 *                   from acctlast
 *                   where status=2
 *     <li> 66 - FALSE 					// 'check option' flag, FALSE=default.
 *    </ul>
 * </ul>
 * <p> 
 * Note: Any "(number)" represents the line number of the "XML document".
 * <p>
 * The sections:
 * <ul>
 * <li>1 - Numbering for this document only, not part of the XML View format.
 * <li>2 - View name string.
 * <li>3 - Optional list of columns. Elements are separated by one space character.
 * <li>4 - 'As query' string. Must be in the correct Oracle syntax (view must be valid) else it is rejected.
 * <li>5 - Optional "check option" flag. This flag might be omitted from XML.
 * </ul>
 */
public class View extends DatabaseEntity
{
	/**
	 * View name string
	 */
	protected String name;

	/**
	 * List of view columns (columns in parenthesis)
	 */
	protected Vector<String> columns;

	/**
	 * As query (view select statement)
	 */
	protected String asQuery;
	
	/**
	 * Holds the columns list string (view columns) as it came from XML 
	 */
	protected String columnsStringInFile;

	/**
	 * 'check option' flag, FALSE=default
	 */
	protected boolean checkOption;
	
	/**
	 * Indicates that regular validation is not needed
	 */
	protected boolean limitedValidation;
	
	/**
	 * View tag in DDML file
	 */
	public static final String viewS            = "view-definition";
	/**
	 * Name parameter of view tag in DDML file
	 */
	protected static final String nameS         = "name";
	/**
	 * Type parameter of view tag in DDML file
	 */
	protected static final String typeS         = "type";
	/**
	 * Column parameter of view tag in DDML file
	 */
	protected static final String viewColumnsS  = "view-columns";
	/**
	 * As-query parameter of view tag in DDML file
	 */
	protected static final String asQueryS      = "as-query";
	/**
	 * Check-option parameter of view tag in DDML file
	 */
	protected static final String checkOptionS  = "check-option";
	

	/**
	 * Reg. Exp. for the view name  
	 */
	protected String viewNameRegExpS            = "^([A-Z]|([A-Z][A-Z|0-9|_]{1,29}))$"; //max length of 30 chars.

	/**
	 * Constructor for theView class
	 * @param inputView The Element for this View from the XML file
	 * @throws JDOMException Error happened with XML generation
	 */
	public View(Element inputView) throws JDOMException
	{
		// validate runs from this constructor, before subclass field initializers. Any value a
		// subclass stores during validate in a field with an initializer is replaced once that
		// initializer runs.
		super(inputView);
		name = null;
		nameValidity = false;
		asQuery = null;
		checkOption = false;
		limitedValidation = false;
		// columns must exist before validate, because setViewColumns adds to it.
		columns = new Vector<String>();        
		validate(inputView);
	}
	
	/**
	 * This function return true only if limited validation is used when creating table
	 * @return the limitedValidation field
	 */
	public boolean isLimitedValidation()
	{
		return limitedValidation;
	}


	/**
	 * Process the elements of the view in the XML file
	 * @param view The JDOM Element of the view
	 * @throws JDOMException Error happened with XML generation
	 */
	@SuppressWarnings("unchecked")
	protected void validate(Element view) throws JDOMException
    {
    	
    	// A wrong tag only marks the view invalid. Validation continues so that every error is
    	// logged in one pass.
    	if (!view.getName().equalsIgnoreCase("view-definition"))
    	{
    		DdmlLogger.println("Error: Encountered invalid tag: <" +
    						   view.getName() + ">. Expected: <" +
							   viewS + "> tag.");
    		valid = false;
    	}
    	
       	super.validateEntity(view);

        // The name is set first. Subclasses rely on it when super.validate returns.
        setName(view.getAttributeValue(nameS));
        setViewColumns(view.getAttributeValue(viewColumnsS));
        setAsQuery(view.getAttributeValue(asQueryS));
        setCheckOption(view.getAttributeValue(checkOptionS));
        setVersion(view.getAttributeValue("version"),
        	   	   view.getAttributeValue("version-greater"),
               	   view.getAttributeValue("version-less"),
               	   view.getAttributeValue("version-greater-equal"));
    }
	
	

	/**
	 * @return list of valid attributes for a view
     **/
	protected List<String> getValidAttributesNames() 
	{
		// Subclasses append their own names to this list, so an attribute missing here is rejected
		// for all view types.
		List<String> validAttributeName = super.getValidAttributesNames();

		validAttributeName.add("dbms");
		validAttributeName.add("version");
		validAttributeName.add("version-greater");
		validAttributeName.add("version-less");
		validAttributeName.add("version-greater-equal");
		validAttributeName.add("type");
		validAttributeName.add(viewS);
		validAttributeName.add(nameS);
		validAttributeName.add(viewColumnsS);
		validAttributeName.add(asQueryS);
		validAttributeName.add(checkOptionS);

		return validAttributeName;
	}

	/**
	 * Sets the name of the view.
	 * @param inputName The input name
	 */
	protected void setName(String inputName)
	{
		RE viewNameRegExp = null;
		if (inputName == null)
		{
			DdmlLogger.println("Error: Missing name attribute in <view-definition> tag.");
			valid = false;
			return;
		}
		name = inputName;
		// The 30-character limit applies even when the pattern check is off or validation is
		// limited.
		if(name.length() > 30)
		{
			DdmlLogger.println("Error: View name " + name + " exceeds 30 characters.");
			valid = false;
			return;
		}

		// The pattern is checked only when ParametersLoader enables it and limited validation is
		// off.
		if (ParametersLoader.getInstance().shouldUseRE() && !isLimitedValidation())
		{
			try
			{
			    // The default pattern accepts only uppercase names that start with a letter, so
			    // lowercase names fail.
			    viewNameRegExp = new RE(viewNameRegExpS);
				if(!viewNameRegExp.match(name))
				{
					DdmlLogger.println("Error: View name " + name + " is invalid.");
					valid = false;
					viewNameRegExp = null;
					return;
				}
			}
			catch (RESyntaxException e)
			{
				// A pattern syntax error is only printed, and the name is then accepted.
				e.printStackTrace();
			}
		}
		viewNameRegExp = null;
		// nameValidity becomes true only after every check above has passed.
		nameValidity = true;
	}

	
	/**
	 * Process the list of columns names
	 * @param inputViewColumns
	 */
	protected void setViewColumns(String inputViewColumns)
    {
        // For a plain view the view-columns attribute is required. FreeView overrides this.
        if (inputViewColumns == null)
        {
        	DdmlLogger.println("Error: Missing view-columns attribute in <view-definition> tag.");
			valid = false;
			return;
        }
        
        columnsStringInFile = inputViewColumns;
        // Columns are separated by whitespace.
        StringTokenizer st = new StringTokenizer(inputViewColumns);
		while (st.hasMoreTokens()) 
		{
			String columnName = st.nextToken();
			columns.add(columnName);
		}
    }

	
	/**
	 * Set an as query
	 * @param inputAsQuery The as query
	 */
	protected void setAsQuery(String inputAsQuery)
    {
        if (inputAsQuery == null)
        {
        	DdmlLogger.println("Error: Missing as-query attribute in <view-definition> tag.");
			valid = false;
			return;
        } 
        asQuery = inputAsQuery;
    }

	/**
	 * @return The asQuery field
	 */
	public String getAsQuery()
	{
		return asQuery;
	}
	
	/**
	 * Sets the present check option to the input check option
	 * @param inputCheckOption
	 */
	protected void setCheckOption(String inputCheckOption)
    {
        // A missing check-option means false. An unparsable value marks the view invalid and
        // leaves checkOption false.
        if (inputCheckOption == null)
        {
        	checkOption = false;        	
        }
        else 
        {	
            try 
			{
				checkOption = BooleanUtil.convertBooleanStringToBoolean(inputCheckOption);
			}
			catch (IllegalArgumentException e) 
			{
				DdmlLogger.println("Error: Encountered invalid check-option value: " +
								   inputCheckOption + ". Expected: TRUE or FALSE.");
				valid = false;
			}
        }
    }

	
	/**
	 * @return The name of the view
	 */
	public String getName()
    {
        return name;
    }
	

	
	/**
	 * @return The number of columns in the view
	 */
	public int getColumnsNumber()
	{
		return columns.size();
	}
	
	
	/**
	 * @param index The column index
	 * @return The name of the column in the index 
	 */
	public String getColumn(int index)
	{
		return columns.elementAt(index);
	}
	
	/**
	 * This function receives a running-DBMS and version and returns
	 * the 'check option' string based on the view 'check option'
	 * @return the 'check option' string based on the view 'check option'
	 */
	protected String getDBMSSpecificCheckOption(String dbms, String version)
	{
		if (checkOption)
			return " WITH CHECK OPTION";
		
		return "";
	}
	

	/**
	 * Gets the Running-DBMS specific string for the SQL DDL statement used to create this view
	 * @param dbms The running DBMS name
	 * @param version The running DBMS version
	 * @param usePartition A boolean thet indicates whether the partition should be created
	 * @param delimiter The statements delimiter
	 * @param indentation The statement indentation
	 * @param inScript The boolean that indicates whether this string is part of a script or not
	 * @param installationType The running installation type
	 * @return A DBMS specific string for the SQL DDL statement used to create this view
	 */
	public String getDBMSSpecificDDL(String dbms, String version, 
									 boolean usePartition, String delimiter, 
									 String indentation, boolean inScript, 
									 String installationType)
	{
		StringBuffer createViewStrBuf = new StringBuffer();
			
		if (dbmsTag != null && !dbms.equalsIgnoreCase(dbmsTag))
			return "";
	    if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType))
	    	return "";
	    
	    if (!checkVersion(version))
	        return "";
	    	
	    createViewStrBuf.append("CREATE ");
	    // OR REPLACE is added only when dbms is "oracle", in any case.
	    if (dbms.equalsIgnoreCase("oracle"))
	    	createViewStrBuf.append("OR REPLACE ");
	    createViewStrBuf.append("VIEW " + getName());
	    // Columns ACCT and STATUS give " (ACCT\n,STATUS\n)".
	    if (columns.size() > 0)
	    {
	    	createViewStrBuf.append(" (");
	    	for (int currentColumn = 0; currentColumn < columns.size(); currentColumn++)
	    	{
	    	    if (currentColumn > 0)
	    	    	createViewStrBuf.append(",");
	    	    createViewStrBuf.append(columns.elementAt(currentColumn));
	    	    createViewStrBuf.append("\n");
	    	}
	        createViewStrBuf.append(")");
	    }
	    createViewStrBuf.append(delimiter);
	    createViewStrBuf.append(indentation);
	    createViewStrBuf.append(" AS ");
	    createViewStrBuf.append(asQuery);
	    createViewStrBuf.append(getDBMSSpecificCheckOption(dbms, version));
	    if (inScript)
	    	createViewStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	    createViewStrBuf.append(delimiter);
		
	    return createViewStrBuf.toString();
	}
	
	/**
	 * Gets the Running-DBMS specific string for the SQL DDL statement used to drop this view
	 * @param dbms The running DBMS name
	 * @param version The running DBMS version
	 * @param delimiter The statements delimiter
	 * @param indentation The statement indentation
	 * @param inScript The boolean that indicates whether this string is part of a script or not
	 * @param installationType The running installation type
	 * @return A DBMS specific string for the SQL DDL statement used to drop this view
	 */
    public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType)
    {
    	// The comparison is reversed from the create statement, so a null dbms does not throw
    	// here.
    	if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms))
    		return "";
		if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType))
			return "";
		if (!checkVersion(version))
	        return "";
		
    	String dropView = "DROP VIEW " + name;
    	if (inScript)
    		dropView += (Table.getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
    	
    	return dropView;
    }

    public Object getDBMSSpecificUpgradeDDL(String dbms, String version, 
			 boolean usePartition, String delimiter, 
			 String indentation, boolean inScript, 
			 String installationType, View oldView)
    {
    	StringBuffer upgradeView = new StringBuffer();

    	// The view is rebuilt only when it changed. The old view is dropped before the new one is
    	// created.
    	if(isChangedForUpgrade(oldView))
    	{
    		// A null oldView is a new view, so only the create statement is produced.
    		if(oldView != null)
    			upgradeView.append(oldView.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
    		upgradeView.append(getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType));
    	}
    	return upgradeView.toString();	
    }
    
	public boolean isChangedForUpgrade(View oldView) 
	{
		if(oldView == null)
			return true;
		// Only the query, check option and raw column string are compared. The name and filters
		// are not compared, and asQuery must be non-null.
		if(!asQuery.equals(oldView.asQuery))
			return true;
		if(checkOption != oldView.checkOption)
			return true;
		// The raw column text is compared with null handled, so a whitespace-only difference still
		// counts as a change.
		if((columnsStringInFile != null && !columnsStringInFile.equals(oldView.columnsStringInFile))
		   || (columnsStringInFile == null && oldView.columnsStringInFile != null))
			return true;

	    return false;	
	}
}
