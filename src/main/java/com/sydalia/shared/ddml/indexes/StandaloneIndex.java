/*
 * Index defined on its own, naming its table through a table-name attribute instead of a mother
 * table object, with an Oracle tablespace fallback.
 */
package com.sydalia.shared.ddml.indexes;

import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

public class StandaloneIndex extends Index {
    
    public StandaloneIndex(Element inputIndex, String inputMotherTableName) throws JDOMException {
        super(inputIndex, inputMotherTableName);
    }

    @Override
    protected List<String> getValidAttributesNames() {
        List<String> addValidAttribute = super.getValidAttributesNames();
        addValidAttribute.add("table-name");
        return addValidAttribute;
    }

    @Override
    public String getDBMSSpecificTablespace(String dbms, String version, String tbsSize) {
        String output = super.getDBMSSpecificTablespace(dbms, version, tbsSize);
        if (output.equals("")) {
            if (dbms.equalsIgnoreCase("oracle")) {
                if (m_tbsSize == null) return "";
                else if (!tbsAttribute)
                    return " TABLESPACE " + getTablespace(m_tbsSize);
                else
                    return " TABLESPACE " + m_tablespace;
            }
            else return "";
        }
        else return output;
    }    
}
