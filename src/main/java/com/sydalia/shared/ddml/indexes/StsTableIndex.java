package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class StsTableIndex extends StatisticsTableIndex {
    public StsTableIndex(Element inputIndex, Table inputMotherTable) throws JDOMException {
		// Must follow the super call so that "sts" replaces any size set by the parent
		// constructors.
		super(inputIndex, inputMotherTable);
		// override the default value for the tablespace size - must be "sts"
		m_tbsSize = "sts";
	}
}
