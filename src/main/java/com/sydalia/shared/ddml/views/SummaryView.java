package com.sydalia.shared.ddml.views;

import com.sydalia.shared.util.StringUtil;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A SummaryView is a view created with type="STATISTICS".See View for usage examples.
 * 
 */
public class SummaryView extends View
{
	/**
	 * Constructor for the SummaryView class
	 * @param inputView The Element for this SummaryView from the XML file
	 * @throws JDOMException Error happened with XML generation
	 */
	public SummaryView(Element inputView) throws JDOMException
	{
		super(inputView);
	}
	
	/**
	 * Setting the Summary level of the StatisticsView for this SummaryView
	 * @param inputLevelLiteral
     */

	void setSummaryLevel(String inputLevelLiteral)
	{
		 
		 // The suffix is read before renaming. It is the parent's last character, because this
		 // view was built from the parent's Element.
		 String currentSuffix = getName().substring(getName().length()-1) ;
		 
		 setName(StringUtil.replaceSuffix(getName(),inputLevelLiteral));
		 
		 // Now replacing the _HDTM suffix in the query text
		 
		 int        currLocation =0;
		 int        patternLocation ;
		 
		 String     currentAsQuery = getAsQuery();
		 String     lookForString = "_"+currentSuffix;
		 
		 // Each "_<old suffix>" that is not followed by a letter or digit is replaced with the
		 // level literal, including one at the very end. With old suffix H and level D, "from
		 // CALLS_H where" becomes "from CALLS_D where", while "CALLS_HOUR" is kept.
		 while (currLocation < currentAsQuery.length() && (patternLocation = currentAsQuery.indexOf(lookForString,currLocation)) >= 0 )
		 {
	        if ((patternLocation + lookForString.length() ) < currentAsQuery.length())
	        {
	        	// Only replace when the suffix is not followed by an alphanumeric character
	        	if (!Character.isLetterOrDigit(currentAsQuery.charAt(patternLocation + lookForString.length())))
	        		currentAsQuery = currentAsQuery.substring(0, patternLocation + "_".length()) + inputLevelLiteral +
	        			currentAsQuery.substring(patternLocation + lookForString.length());
	        }
	        else
	        	currentAsQuery = currentAsQuery.substring(0, patternLocation + "_".length()) + inputLevelLiteral;
	        // Later positions stay aligned only while the literal has the same length as the
	        // one-character old suffix.
	        currLocation = patternLocation + lookForString.length();
		 }
		 
		 setAsQuery(currentAsQuery);
		 
	}
	
}
