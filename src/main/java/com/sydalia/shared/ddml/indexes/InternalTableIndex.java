/*
 * Index built by IndicesFactory for tables of none of its specific types; names follow an IS_
 * pattern and go into the medium tablespace.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class InternalTableIndex extends Index {
	protected static final String internalTableIndexNameRegExpS =
		"IS_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,10})";

	public InternalTableIndex(Element inputIndex, Table inputMotherTable) throws JDOMException {
		super(inputIndex, inputMotherTable);
		// these indices are created in the medium tablespace
		m_tbsSize = "medium";
	}

	@Override
	protected void setName(String inputName) {
		// The pattern is set before delegating so the inherited check uses it; IS_ABCD_MY_IDX is
		// an example match.
		indexNameRegExpS = internalTableIndexNameRegExpS;
		super.setName(inputName);
	}
}
