/*
 * A VARBINARY column that also carries statistics metadata. validate builds a StatisticsColumn
 * from the same element, runs both validations and clears valid if the helper fails; getType and
 * getLastLevelLiteral then delegate to it.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class VarbinaryStatisticsColumn extends VarbinaryColumn implements StatisticableColumn {

	StatisticsColumn statisticsColumn;
	
	public VarbinaryStatisticsColumn(Element inputColumn, Table inputMotherTable) throws JDOMException {
		super(inputColumn, inputMotherTable);
	}
	
	public void validate(Element column) throws JDOMException {
		statisticsColumn = new StatisticsColumn(column);
		super.validate(column);
		statisticsColumn.validate(column);
		if (!statisticsColumn.isValid()) {
			valid = false;
		}
	}
	
	public String getType() {
		return statisticsColumn.getType();
	}
	
	public String getLastLevelLiteral() {
		return statisticsColumn.getLastLevelLiteral();
	}
}
