package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class represents STATISTICS tables' float columns.
 *
 */
public class FloatStatisticsColumn extends FloatColumn implements StatisticableColumn {
	/**
	 * Set only in validate(); getType() and getLastLevelLiteral() dereference it, so validate()
	 * must run before either is called.
	 */
	StatisticsColumn statisticsColumn;

	/**
	 * Create a FloatStatisticsColumn instance.
	 * @param inputColumn	An xml element object representing the column.
	 * @param inputMotherTable The mymothertable instance containing the column.
	 * @throws JDOMException
	 */
	public FloatStatisticsColumn(final Element inputColumn, final Table inputMotherTable) throws JDOMException
	{
		super(inputColumn, inputMotherTable);
	}
	
    /**
     * Check the validity of the XML column definition 'column' element.
     */
    @Override
	public void validate(Element column) throws JDOMException
    {
    	// create a StatisticsColumn to handle the statistics-specific tags
    	statisticsColumn = new StatisticsColumn(column);
    	// call the float column validate()
    	super.validate(column);
    	// call the StatisticsColumn validate()
    	statisticsColumn.validate(column);
    	//map the result of the StatisticsColumn validate().
    	if (!statisticsColumn.isValid())
    		valid = false;
    }
    
    /**
     * Return the statistics column type.
     */
    @Override
	public String getType() {
    	// Delegates to the StatisticsColumn created in validate().
    	return statisticsColumn.getType();
    }
    
    /**
     * Return the literal of the last summary level of the column.
     */
    @Override
	public String getLastLevelLiteral() {
    	// The literal comes from the StatisticsColumn, which read the statistics-specific tags.
    	return statisticsColumn.getLastLevelLiteral();
    }
}
