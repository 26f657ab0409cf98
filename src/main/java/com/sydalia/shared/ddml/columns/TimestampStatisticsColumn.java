/*
 * Extends the timestamp column with statistics metadata that a StatisticsColumn helper reads from
 * the same element. For mssql with partition views enabled, it also appends a CHECK constraint
 * that limits a column named TIMESTAMP to a start/end time range. The range is copied from
 * StatisticsTable's static fields at construction and can be replaced per column through the two
 * setters.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;

import java.sql.Timestamp;

import org.jdom.Element;
import org.jdom.JDOMException;

public class TimestampStatisticsColumn extends TimestampColumn implements StatisticableColumn {

	/**
	 * Assigned in validate; getType and getLastLevelLiteral delegate to it.
	 */
	StatisticsColumn statisticsColumn;
	
	/**
	 * These field initializers run after the superclass constructor, and the constructor then
	 * overwrites them with the StatisticsTable values.
	 */
	Timestamp startTime = null;
	Timestamp endTime = null;
	
	public TimestampStatisticsColumn(Element inputColumn, Table inputMotherTable) throws JDOMException {
		super(inputColumn, inputMotherTable);
		startTime = StatisticsTable.startTimeS;
		endTime = StatisticsTable.endTimeS;
	}
	
	public void validate(Element column) throws JDOMException {
		// Builds the helper from the same element and ANDs its validity into this column's flag;
		// valid is only ever cleared here, never set back to true.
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
	
	protected String getDBMSSpecificCheckConstraint(String dbms, String version) {
		//check constraints are added to the column only in partitioned mode, for the use of the partition view feature
		if (dbms.equals("mssql") && DdmlFileReader.partitionViewEnabled) {
			if (getNameWithoutShortcut().equalsIgnoreCase("TIMESTAMP")) {
				// substring(0,19) cuts Timestamp.toString to whole seconds, so "2004-01-05
				// 10:20:30.0" becomes "2004-01-05 10:20:30", which convert style 120 reads. The
				// range is inclusive at the start and exclusive at the end.
				return " CHECK (" + getName() + " >= convert(datetime,'" + startTime.toString().substring(0,19) + "',120) AND " + getName() + " < convert(datetime,'" + endTime.toString().substring(0,19) + "',120))";
			}
			else {
				return "";
			}
		}
		else {
			return "";
		}
	}
	
	/** @see Column#getDBMSSpecificDDL(String, String, String) */
	public String getDBMSSpecificDDL(String dbms, String version, String installationType) {
		// The column contributes nothing when tagged for a different dbms or installation type.
		// Otherwise the pieces are joined as name, type, default, nullability and check
		// constraint.
		if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms)) {
			return "";
		}
		else if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType)) {
			return "";
		}
		return getName()
			+ " "
			+ getDBMSSpecificDataType(dbms, version)
			+ getDBMSSpecificDefault(dbms, version)
			+ getDBMSSpecificNullability(dbms, version)
			+ getDBMSSpecificCheckConstraint(dbms, version);
	}
	
	/**
	 * Call these before generating DDL, since the constraint reads the fields only when it is
	 * built.
	 */
	public void setMssqlConstraintStartTime(Timestamp t) {
		startTime = t;
	}
	
	public void setMssqlConstraintEndTime(Timestamp t) {
		endTime = t;
	}
}
