/*
 * Chooses the index subclass that matches the mother table's type, which sets the naming pattern
 * and tablespace size the index uses; any other table gets an InternalTableIndex. When no table
 * object is given, it builds a standalone index instead.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.DimensionTable;
import com.sydalia.shared.ddml.tables.EventsTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsEnvironmentTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class IndicesFactory {

    
    public static Index createIndex(Element inputIndex, Table inputMotherTable) throws JDOMException {
        //if the summary table's level is greater than the index's last level, the index is not created
        if (inputMotherTable instanceof SummaryTable) {
            // Summary tables are tested first and cast to StatisticsTable; an index whose
            // last-level ranks below the table's summary level is skipped by returning null, for
            // example summary level 3 against a last-level that maps to 2.
            if (null != inputIndex.getAttributeValue("last-level") &&
                ((StatisticsTable) inputMotherTable).getSummaryLevel() > StatisticsTable.getLevelEnum(inputIndex.getAttributeValue("last-level"))) {
                return null;
            }

            return new StatisticsTableIndex(inputIndex, inputMotherTable);
        }
        else if (inputMotherTable instanceof StsTable ||
                inputMotherTable instanceof StsEnvironmentTable) {
            // Because this branch comes before the StatisticsTable test, these tables get
            // StsTableIndex even if they are also StatisticsTable instances.
            return new StsTableIndex(inputIndex, inputMotherTable);
        }
        else if (inputMotherTable instanceof StatisticsTable) {
            return new StatisticsTableIndex(inputIndex, inputMotherTable);
        }
        else if (inputMotherTable instanceof DimensionTable) {
            return new DimensionTableIndex(inputIndex, inputMotherTable);
        }
        else if (inputMotherTable instanceof EventsTable) {
            return new EventsTableIndex(inputIndex, inputMotherTable);
        }
        else if (inputMotherTable instanceof BaselineTable) {
            return new BaselineTableIndex(inputIndex, inputMotherTable);
        }
        else
            return new InternalTableIndex(inputIndex, inputMotherTable);
    }


    /**
     * The table is known only through the table-name attribute, which may be absent.
     */
    public static Index createIndex(Element inputIndex) throws JDOMException {
        String motherTableName = inputIndex.getAttributeValue("table-name");
        return new StandaloneIndex(inputIndex, motherTableName);
    }
}
