package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DdmlLogger;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * TablesFactory creates a Table depending on the table type tag
 * <p> 
 */
public class TablesFactory
{
	/**
	 * Creates a Table from the appropriate sub-class depending on the Type attribute
	 * @param inputTable The Element to create the Table from
	 * @return The created Table or null if an error is encountered.
	 * @throws JDOMException Error happened with XML generation
	 */
	static public Table createTable(Element inputTable) throws JDOMException
	{
		// The type is matched ignoring case. A missing type attribute is logged and yields null
		// rather than an exception, so callers must check for null.
		String type = inputTable.getAttributeValue("type");
		if (type == null)
		{
			DdmlLogger.println("Error: Missing type attribute in <table-definition> tag.");
			return null;
		}
		else if (type.equalsIgnoreCase("STATISTICS"))
		{
		    // A table name ending in _S selects the Sts variant of the statistics table. The name
		    // attribute must be present at this point.
		    if (inputTable.getAttributeValue("name").endsWith("_S"))
		    	return new StsTable(inputTable);
		    else
		    	return new StatisticsTable(inputTable);
		}
		else if (type.equalsIgnoreCase("ENVIRONMENT"))
		{
		    if (inputTable.getAttributeValue("name").endsWith("_S"))
		    	return new StsEnvironmentTable(inputTable);
		    else
				return new EnvironmentTable(inputTable);
		}
		else if (type.equalsIgnoreCase("AVAILABILITY"))
			return new AvailabilityTable(inputTable);
		else if (type.equalsIgnoreCase("EVENTS") ||
				 type.equalsIgnoreCase("PWOTHER"))	// PWOTHER is created as an EVENTS table
			return new EventsTable(inputTable);
		else if (type.equalsIgnoreCase("INTERNAL") ||
				 type.equalsIgnoreCase("TUNER") || 
				 type.equalsIgnoreCase("HISTORY"))	//history will be internal table
			return new InternalTable(inputTable);
		else if (type.equalsIgnoreCase("NORMALIZED"))
			return new NormalizedTable(inputTable);
		else if (type.equalsIgnoreCase("FREE"))	
			return new FreeTable(inputTable);	
		else if (type.equalsIgnoreCase("DIMENSION"))
			return new DimensionTable(inputTable);
		else 
		{
			// An unknown type is handled like a missing one: it is logged and null is returned.
			DdmlLogger.println("Error: Encountered invalid table type: " + type + 
						   ". Expected: STATISTICS, ENVIRONMENT, AVAILABILITY, EVENTS, DIMENSION, PWOTHER or INTERNAL.");
			return null;
		}
	}
}
