/*
 * Creates a Statistics from its XML element and mother table by calling the constructor directly,
 * with no other logic.
 */
package com.sydalia.shared.ddml.statistics;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class StatisticsFactory {

	public static Statistics createStatistics(Element inputStatistics, Table inputMotherTable) throws JDOMException
	{
	    return new Statistics(inputStatistics, inputMotherTable);
	}
    
}
