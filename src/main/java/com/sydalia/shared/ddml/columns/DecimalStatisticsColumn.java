package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class represents STATISTICS tables' decimal columns.
 *
 */
public class DecimalStatisticsColumn extends DecimalColumn implements StatisticableColumn {
	/**
	 * Set only in validate(); getType() and getLastLevelLiteral() dereference it, so they need
	 * validate() to have run first.
	 */
	StatisticsColumn statisticsColumn;

	/**
	 * Create a DecimalStatisticsColumn instance.
	 * @param inputColumn	An xml element object representing the column.
	 * @param inputMotherTable The mymothertable instance containing the column.
	 * @throws JDOMException
	 */
	public DecimalStatisticsColumn(final Element inputColumn, final Table inputMotherTable) throws JDOMException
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
    	// call the decimal column validate()
    	super.validate(column);
    	// call the StatisticsColumn validate()
    	statisticsColumn.validate(column);
    	//map the result of the StatisticsColumn validate().
    	if (!statisticsColumn.isValid())
    		valid = false;
    }
    
    @Override
	public String getType() {
    	// Statistics type and last level come from the StatisticsColumn built in validate().
    	return statisticsColumn.getType();
    }
    
    @Override
	public String getLastLevelLiteral() {
    	return statisticsColumn.getLastLevelLiteral();
    }
}
