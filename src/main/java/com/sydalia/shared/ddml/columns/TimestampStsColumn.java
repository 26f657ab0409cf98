/*
 * A statistics timestamp column that behaves like its parent except that it never emits the mssql
 * partition CHECK constraint.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class TimestampStsColumn extends TimestampStatisticsColumn implements StatisticableColumn {
	
	public TimestampStsColumn(Element inputColumn, Table inputMotherTable) throws JDOMException {
		super(inputColumn, inputMotherTable);
	}
	
	protected String getDBMSSpecificCheckConstraint(String dbms, String version) {
		return "";
	}

}
