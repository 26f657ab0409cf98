package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * StatisticsView is a view to be used with tables of type="STATISTICS" (see StatisticsTable)
 * <p>
 */
public class StatisticsView extends View 
{
	/**
	 * Reg. Exp. for the statistics view name  
	 */	
	public static final String statisticsViewNameRegExpS = "^([A-Z|0-9|_]{1,28})_[H|T|D]$"; //max length of 28 chars,
																						   //and ends with _H, _T or _D.
	/**
	 * Array to hold all the summary levels views of this StatisticsView
	 */
	private View[] summaryLevelViews;
	
	/**
	 * Index of this view's own level in summaryLevelViews
	 */
	private int firstLevel;

	/**
	 * Constructor for the StatisticsView class
	 * @param inputView The Element for this StatisticsView from the XML file
	 * @throws JDOMException Error happened with XML generation
	 */
	public StatisticsView(Element inputView) throws JDOMException
	{
		super(inputView);
	}
	 
	/**
	 * Process the elements of the view in the XML file
	 * @param view The JDOM Element of the view
	 * @throws JDOMException Error happened with XML generation
	 */
	@SuppressWarnings("unchecked")
	protected void validate(Element view) throws JDOMException
	{
		super.validate(view);
		List<Element> viewChildren = XMLUtility.getChildren(view);
		Iterator<Element> i = viewChildren.iterator();
		while(i.hasNext())
		{
			Element viewChild = i.next();
			handleChild(viewChild, view);
		}
	}

	/**
	 * Sets the name of the view.
	 * @param inputName The input name
	 */
	protected void setName(String inputName)
	{
		// The statistics pattern must be in place before super.setName, which matches the name
		// against viewNameRegExpS.
		viewNameRegExpS = statisticsViewNameRegExpS;
		super.setName(inputName);
		
		// summaryLevelViews is only allocated when the view is still valid here. This method runs
		// from the View constructor, and the two fields have no initializers, so the values set
		// now survive construction.
		if(valid)
		{
			initializeSummaryLevels();
			// The view registers itself at the level given by its own suffix. firstLevel is -1
			// when the suffix matches no literal.
			firstLevel =setSummaryLevelView(this);
		}
	}
	
	/**
	 * Initializes the summaryLevels, setting all views to null
	 */
	private void initializeSummaryLevels()
	{
		summaryLevelViews = new View[StatisticsTable.summaryLevelLiterals.length];
		for (int i =0; i< summaryLevelViews.length; i++)
			summaryLevelViews[i] = null;
	}
	
	/**
	 * This function sets a SummaryView to one of the matching levels of this StatisticsView, and returns
	 * that level
	 * @param inputView
	 * @return the corresponding level of this view
	 */
	private int setSummaryLevelView(View inputView)
	{
		// The level is the last character of the name, so "CALLS_H" gives "H".
		String levelLiteral = getLevelLiteral(inputView.getName());
		for (int i =0; i< StatisticsTable.summaryLevelLiterals.length; i++)
		{
			if(StatisticsTable.summaryLevelLiterals[i].equalsIgnoreCase(levelLiteral))
			{
				// A second view at the same level marks this view invalid. The first view stays
				// registered, and the index is still returned.
				if(summaryLevelViews[i]!= null)
				{
					DdmlLogger.println("Error: Duplicate summary view \"" + inputView.getName() + "\".");
					valid = false;
				}
				else
					summaryLevelViews[i] = inputView;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Handle the views tags from the XML file
	 * @param inputChild The child to process
	 * @param view The JDOM Element of the view
	 * @return boolean
	 * @throws JDOMException
	 */
	protected boolean handleChild(Element inputChild, Element view) throws JDOMException
	{
		// Only these four tags are summary levels. Any other child is ignored and false is
		// returned.
		if (inputChild.getName().equals("summary-day") || inputChild.getName().equals("summary-week") ||
		    inputChild.getName().equals("summary-month") || inputChild.getName().equals("summary-hour") )
		{
			if (checkSummaryViewName(inputChild.getAttributeValue("name"), inputChild.getName()))
			{
				// The summary view is built from the parent's Element, so it starts with the
				// parent's name and query. setSummaryLevel then rewrites their suffix.
				SummaryView summaryView = new SummaryView(view);
				summaryView.setSummaryLevel(getLevelLiteral(inputChild.getAttributeValue("name")));
				// The returned level is not needed here. A duplicate has already marked this view
				// invalid.
				setSummaryLevelView(summaryView);
				return true;
			}
			else
				return false;
		}
		return false;
	}
	
	public static String getLevelLiteral(String viewName)
	{
		// Expects a non-null, non-empty name.
		return viewName.substring(viewName.length()-1);
	}
	/**
	 * Check if a summary view name is valid
	 * @param summaryViewName
	 * @param inputTag
	 * @return boolean
	 * @throws JDOMException
	 */
	protected boolean checkSummaryViewName(String summaryViewName, String inputTag) throws JDOMException
	{
		if (summaryViewName == null)
		{
			DdmlLogger.println("Error: Missing name attribute in <" + inputTag + "> tag.");
			valid = false;
			return false;
		}
		
		// The search starts at index 1, so the tag at index 0 never matches here.
		for (int i=1; i<StatisticsTable.summaryLevelTags.length;i++)
		{
			if (StatisticsTable.summaryLevelTags[i] != null && StatisticsTable.summaryLevelTags[i].equalsIgnoreCase(inputTag))
			{
				// The expected name is the base name with its trailing literal replaced. For
				// example, base CALLS_H with a one-character literal D accepts only CALLS_D.
				if (summaryViewName.equals(name.substring(0, name.length()-StatisticsTable.summaryLevelLiterals[i].length()) +
						                                     StatisticsTable.summaryLevelLiterals[i]))
					return true;
				else
				{
					DdmlLogger.println("Error: Summary view name: " + summaryViewName + " does not match base view name.");
					valid = false;
					return false;
				}
			}
		}
		// This is reached only when the tag matches no summaryLevelTags entry from index 1 on.
		DdmlLogger.println("Internal Error: Unknown summary tag: \"" + inputTag + "\".");
		valid = false;
		return false;
	}

	
	/**
	 * This function gets the running-DBMS specific string databases
	 * @param dbms The running DBMS
	 * @param version The running DBMS version
	 * @param usePartition A boolean that indicates whether the partition should be used
	 * @param delimiter The statement delimiter
	 * @param indentation the required indentation
	 * @param inScript A boolean that indicates whether this string is part of a script or not
	 * @param installationType The running installation type
	 * @return the running-DBMS specific string databases
	 */
	public String getDBMSSpecificDDL(String dbms, String version, 
									 boolean usePartition, String delimiter,
									 String indentation, boolean inScript,
									 String installationType) 
	{
		StringBuffer createViewsStrBuf = new StringBuffer();
		
		createViewsStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter,
				                                          indentation, inScript, installationType));
		
		// The base view comes first, then each registered level after firstLevel, each preceded by
		// the delimiter. When firstLevel is -1 the scan starts at 0.
		for(int i=firstLevel+1; i < summaryLevelViews.length;i++)
		{
			if(summaryLevelViews[i]!=null)
			{
				createViewsStrBuf.append(delimiter);
				createViewsStrBuf.append(summaryLevelViews[i].
						getDBMSSpecificDDL(dbms, version, usePartition, delimiter,
		                                   indentation, inScript, installationType));            
			}
		}
	    return createViewsStrBuf.toString();
	}
	

	/**
	 * This function creates the  Drop View ddl for the current environment.
	 * @param dbms The running DBMS
	 * @param version The running DBMS version
	 * @param delimiter The statement delimiter
	 * @param indentation the required indentation
	 * @param inScript A boolean that indicates whether this string is part of a script or not
	 * @param installationType The running installation type
	 * @return the created Drop Views ddl
	 */
	public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation,
			boolean inScript, String installationType)
	{
		StringBuffer dropView = new StringBuffer("DROP VIEW "+name);
		if (inScript)
			dropView.append( Table.getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
		
		
		// The same level range as the create statement, so the drop output mirrors the created
		// summary views.
		for (int i=firstLevel+1; i < summaryLevelViews.length;i++)
		{
			if(summaryLevelViews[i]!=null)
			{
				dropView.append("DROP VIEW "+ summaryLevelViews[i].getName());
				if (inScript)
					dropView.append( Table.getDBMSSpecificEndOfStatementIndicator(dbms, version)+delimiter);
			}
		}
		
		return dropView.toString();
	}
}
