package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DdmlLogger;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * ViewsFactory creates a View depending on the Type attribute
 * <p> 
 */
public class ViewsFactory
{
	/**
	 * Creates a View from one of the appropriate view sub-class depending on the Type attribute
	 * @param inputView The Element to create the View from
	 * @return The created View or null if an error is encountered.
	 * @throws JDOMException Error happened with XML generation
	 */
	static public View createView(Element inputView) throws JDOMException
	{
		String type = inputView.getAttributeValue("type");
		// Unlike tables, a missing type is not an error here. It builds a plain View, the same as
		// INTERNAL.
		if ((type == null) ||
		    type.equalsIgnoreCase("INTERNAL"))
			return new View(inputView);
		else if (type.equalsIgnoreCase("STATISTICS"))
			return new StatisticsView(inputView);
		else if (type.equalsIgnoreCase("FREE"))
			return new FreeView(inputView);
		else if (type.equalsIgnoreCase("MATERIALIZED"))
			return new MaterializedView(inputView);
		else 
		{
			//unknown type
			DdmlLogger.println("Error: Encountered invalid view type: " +
				   	   type + ". Expected: STATISTICS, " + 
				   	   			   "INTERNAL, MATERIALIZED or " + 
				       			   "FREE.");
			// An unknown type is logged and yields null, which callers must check for.
			return null;
		}
	}
}
