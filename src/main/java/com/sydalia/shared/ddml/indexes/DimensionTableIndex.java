/*
 * Index for dimension tables, whose names follow an IW_ pattern and which go into the large
 * tablespace.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class DimensionTableIndex extends Index {
	protected static final String dimensionTableIndexNameRegExpS =
		"IW_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,10})";

	public DimensionTableIndex(Element inputIndex, Table inputMotherTable) throws JDOMException {
		super(inputIndex, inputMotherTable);
		// these indices are created in the large tablespace
		m_tbsSize = "large";
	}

	@Override
	protected void setName(String inputName) {
		// The pattern field is set before delegating so that the inherited name check runs with
		// the IW_ pattern.
		indexNameRegExpS = dimensionTableIndexNameRegExpS;
		super.setName(inputName);
	}
}
