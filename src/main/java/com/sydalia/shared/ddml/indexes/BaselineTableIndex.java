/*
 * Validates a baseline-table index name against its own pattern instead of calling the inherited
 * name check, and marks the index invalid when the name is missing or fails the pattern. The
 * pattern test runs only when regular expressions are enabled and the mother table is either
 * absent or not under limited validation; otherwise any non-null name is accepted.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;
import org.jdom.JDOMException;

public class BaselineTableIndex extends Index {
    /**
     * The name is IS_, a code of 4 to 9 characters, an underscore and 1 to 15 more characters; for
     * example IS_ABCD_MY_IDX matches, with ABCD as group 1 and MY_IDX as group 2.
     */
    protected static final String baselineTableIndexNameRegExpS =
            "^IS_([A-Z|0-9]{4,9})_([A-Z|0-9|_]{1,15})$";

    public BaselineTableIndex(Element inputIndex, Table inputMotherTable) throws JDOMException {
        super(inputIndex, inputMotherTable);
    }

    @Override
    protected void setName(String inputName) {
        indexNameRegExpS = baselineTableIndexNameRegExpS;
        if (inputName == null) {
            DdmlLogger.println("Error: Missing name attribute in <index-definition> tag.");
            valid = false;
            return;
        }

        RE indexNameRegExp = null;
        // The name is stored before the check, so error messages and later readers see it even
        // when it is rejected.
        name = inputName;
        if (ParametersLoader.getInstance().shouldUseRE() &&
            (motherTable == null || (motherTable != null && !motherTable.isLimitedValidation()))
            ) {
            try {
                indexNameRegExp = new RE(indexNameRegExpS);
                if (!indexNameRegExp.match(name)) {
                    DdmlLogger.println("Error: Index name " + name + " is invalid.");
                    valid = false;
                    indexNameRegExp = null;
                    return;
                }
            } catch (RESyntaxException e) {
                e.printStackTrace();
            }
        }

        indexNameRegExp = null;
        nameValidity = true;
    }
}
