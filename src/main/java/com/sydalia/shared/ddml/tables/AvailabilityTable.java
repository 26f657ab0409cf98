/*
 * Defines availability statistics tables: construction defers to the parent and then sets tbsSize
 * to small, and validation runs the parent checks before requiring the two mandatory average
 * columns.
 */
package com.sydalia.shared.ddml.tables;

import org.jdom.Element;
import org.jdom.JDOMException;

public class AvailabilityTable  extends StatisticsTable {

    public AvailabilityTable( Element inputTable) throws JDOMException
    {    	
        super(inputTable);
		// Assigned after the superclass constructor returns, so it replaces any value set there.
		tbsSize = "small";
    }
    
    public static final String REAL_AVAILABILITY_COL = "REAL_AVAILABILITY_AVG";
    public static final String AVAIL_WITH_DOWNTIME_COL = "AVAIL_WITH_DOWNTIME_AVG";
    public static final String REAL_UNAVAILABILITY_COL = "REAL_UNAVAILABILITY_SUM";
    public static final String UNAVAIL_WITH_DOWNTIME_COL = "UNAVAIL_WITH_DOWNTIME_SUM";
    
    /**
     * Only the two average columns are required; the unavailability sum constants are not listed
     * here.
     */
    protected static String[][] availMandatoryColumns = {{REAL_AVAILABILITY_COL, "INTEGER", "AVG", "3", "FALSE"},
    													  {AVAIL_WITH_DOWNTIME_COL, "INTEGER", "AVG", "3", "TRUE"}
                                                        };


    protected void validate(Element table) throws JDOMException {
		super.validate(table);
		checkColumnsValidity(availMandatoryColumns);
    }

    public String getTableType()
    {
        return "AVAILABILITY";
    }

	/* Method to get the table type element name specific to the table */

    protected String getTableTypeElementName()
    {
        return "availability-fg-name";
    }
    
}
