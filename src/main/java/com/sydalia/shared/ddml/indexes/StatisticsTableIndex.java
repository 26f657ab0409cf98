/*
 * Index for statistics and summary tables, whose names must end with an underscore and a
 * one-letter suffix and whose primary-key index name must end with PK1. replaceSuffix rewrites the
 * name and old name in place, and DDL generation is gated by an index-scope check before the
 * inherited builder runs.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.StringUtil;

import org.jdom.Element;
import org.jdom.JDOMException;

public class StatisticsTableIndex extends Index {
	/**
	 * An example match is IW_ABCD_ORD_D, where group 1 is ABCD and group 2 is ORD_D.
	 */
	public static final String statisticsTableIndexNameRegExpS =
			"^IW_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,8}_[S|T|H|D|W|M])$";

    public StatisticsTableIndex(Element inputIndex, Table inputMotherTable) throws JDOMException {
		super(inputIndex, inputMotherTable);
		// This runs after the superclass constructor has set name and primary; a primary index
		// whose name lacks the PK1 ending is marked invalid.
		if (primary && !name.endsWith("PK1")) {
            DdmlLogger.println("Primary key index must end with PK1.");
            valid = false;
            return;
        }
	}

	@Override
    protected void setName(String inputName) {
        indexNameRegExpS = statisticsTableIndexNameRegExpS;
        super.setName(inputName);
    }

    /**
     * Replaces the suffix of the index name, and of the old name if there is one,
     * with the given suffix.
     */
    public void replaceSuffix(String inputSuffix) {
        name = StringUtil.replaceSuffix(name, inputSuffix);
        if(oldName != null) {
            oldName = StringUtil.replaceSuffix(oldName, inputSuffix);
        }
    }

    @Override
    public String getDBMSSpecificDDL(String dbms, String version, String delimiter, String indentation,
                                     boolean inScript, String tableName, boolean externalTable,
                                     String installationType, String tbsSize) {
        // When checkIndexScope fails, no DDL is produced; otherwise the inherited builder is
        // called with a trailing null argument.
        if (!checkIndexScope()) return "";
        return super.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, tableName,
            externalTable, installationType, tbsSize, null);
    }

}
