package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.tables.Table;

import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The MaterializedView class represents a materialized view to be created in a repository
 * 
 */
public class MaterializedView extends View
{
    protected String m_buildClause = null;
    protected String m_refreshClause = null;
    
    protected static final String m_buildS = "build";
    protected static final String m_refrashS = "refresh";
    /**
     * Constructor for the Materialized class
     * @param inputView The Element for this Materialized from the XML file
     * @throws JDOMException Error happened with XML generation
     */
    public MaterializedView(Element inputView) throws JDOMException
	{
    	super(inputView);
	}
    
    /**
     * @return list of valid attributes for a materialized view
     **/
    protected List<String> getValidAttributesNames() 
    {
		// The parent's list is extended so that build and refresh pass attribute validation.
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add(m_buildS);
		addValidAttribute.add(m_refrashS);
		return addValidAttribute;
	}
    /**
     * Process the elements of the view in the XML file
     * @param view The JDOM Element of the view
     * @throws JDOMException Error happened with XML generation
     */
    protected void validate(Element view) throws JDOMException
    {
    	// View.validate calls this class's setViewColumns, so view-columns is ignored and its
    	// absence does not mark the view invalid.
    	super.validate(view);
	    setBuildClause(view.getAttributeValue(m_buildS));
	    setRefrashClause(view.getAttributeValue(m_refrashS));
    }

    /**
     * Process the list of columns names
     * @param inputViewColumns
     * MaterializedView does not support View Columns Clause , it is overrided so do nothing
     */
    protected void setViewColumns(String inputViewColumns)
    {
    	
    }
    
    private void setBuildClause(String inputBuildClause) 
    {
		// A missing attribute leaves the current value in place.
		if(inputBuildClause == null)
			return;
		m_buildClause = inputBuildClause;
	}
    
    private void setRefrashClause(String inputRefrashClause) 
    {
		if(inputRefrashClause == null)
			return;
		m_refreshClause = inputRefrashClause;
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
		
		StringBuffer createMatViewStrBuf = new StringBuffer();
		// The view is emitted only for a matching dbms tag, installation type and version.
		// Otherwise the empty string is returned.
		if (dbmsTag != null && !dbms.equalsIgnoreCase(dbmsTag))
			return "";
	    if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType))
	    	return "";
	    
	    if (!checkVersion(version))
	        return "";
	    	
	    // With delimiter "\n" and no clauses set, this gives "CREATE MATERIALIZED VIEW MV1\n BUILD
	    // IMMEDIATE\n REFRESH ON COMMIT\n AS <query>", then the end indicator and "\n". The
	    // leading spaces come from the clause getters.
	    createMatViewStrBuf.append("CREATE ");
	    createMatViewStrBuf.append("MATERIALIZED VIEW " + getName());
	    createMatViewStrBuf.append(delimiter);
	    createMatViewStrBuf.append(getBuildClause());
	    createMatViewStrBuf.append(delimiter);
	    createMatViewStrBuf.append(getRefreshClause());
	    createMatViewStrBuf.append(delimiter);
	    createMatViewStrBuf.append(" AS ");
	    createMatViewStrBuf.append(getAsQuery());
	    // The end-of-statement indicator is added only in script mode. The delimiter is always
	    // appended.
	    if (inScript)
	    	createMatViewStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
	    createMatViewStrBuf.append(delimiter);
		
	    return createMatViewStrBuf.toString();
	}
    
    private String getRefreshClause() { 
		// An empty string counts as absent and falls back to ON COMMIT.
		if(m_refreshClause != null && !m_refreshClause.equals(""))
			return " REFRESH " + m_refreshClause;
		return " REFRESH ON COMMIT";
	}

	private String getBuildClause() {
		// An empty string counts as absent and falls back to IMMEDIATE.
		if(m_buildClause != null && !m_buildClause.equals(""))
			return " BUILD " + m_buildClause;
		return " BUILD IMMEDIATE";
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
    	if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms))
    		return "";
		if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType))
			return "";
		if (!checkVersion(version))
	        return "";
		
    	// Outside script mode the drop statement gets neither an end indicator nor a delimiter.
    	String dropView = "DROP MATERIALIZED VIEW " + name;
    	if (inScript)
    		dropView += (Table.getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
    	
    	return dropView;
    }
}
