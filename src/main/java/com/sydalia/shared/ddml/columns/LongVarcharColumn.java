/*
 * Checks and renders a LONG VARCHAR column, which takes no length or scale. Any non-null default
 * except "NULL" is quoted as text, and the DBMS name picks the matching long-text type.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class LongVarcharColumn extends Column
{
	public LongVarcharColumn(Element inputColumn, Table inputMotherTable) throws JDOMException
	{
		super(inputColumn, inputMotherTable);
	}

	public LongVarcharColumn()
	{
	}

	/**
	 * Only checks the type name, in any case. Length and scale are ignored rather than rejected.
	 */
	protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
	{
		if (inputDataType == null)
		{
			DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
			valid = false;
			return;
		}
		if (!inputDataType.equalsIgnoreCase("LONG VARCHAR"))
		{
			DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + "\" received in Column derived class: \"" + getClass().getName() + "\".");
			valid = false;
			return;
		}
		dataType = inputDataType;
	}
		
	/**
	 * Any other default text is stored unchecked, because the column is free text.
	 */
	public void setDefault(String inputDefault)
	{
		if (inputDefault == null)
		{
			defaultValue = null;
			return;
		}

		if (inputDefault.equalsIgnoreCase("N/A"))
		{
			return;
		}
		else if (inputDefault.equalsIgnoreCase("NULL"))
		{
			if (m_nullable)
				defaultValue = "NULL";
			else
			{
				DdmlLogger.println("Error: Column " + name + " is not nullable while default is \"" + inputDefault + "\".");
				valid = false;
			}
			return;
		}
		else
		{
			defaultValue = inputDefault;
			return;
		}
	}

	public String getDataType()
	{
		return "LONG VARCHAR";
	}

	public boolean requiresDataLength()
	{
		return false;
	}

	/**
	 * "NULL" is written bare, while other text goes inside single quotes, so "abc" gives " DEFAULT
	 * 'abc'".
	 */
	public String getDBMSSpecificDefault(String dbms, String version)
	{
		if (defaultValue == null)
		{
			return "";
		}
		else
		{
			if (defaultValue.equals("NULL"))
				return " DEFAULT " + getDefault();
			else
				return " DEFAULT '" + getDefault() + "'";
		}
	}

	/**
	 * Oracle maps to LONG, UDB to LONG VARCHAR and MSSQL to TEXT. Any other DBMS name gets the
	 * literal text "NOT SUPPORTED".
	 */
	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase("oracle"))
			return "LONG";
		if (dbms.equalsIgnoreCase("UDB"))
			return "LONG VARCHAR";
		if (dbms.equalsIgnoreCase("MSSQL"))
			return "TEXT";
		return "NOT SUPPORTED";
	}
	
	/**
	 * Without a length there is nothing to add, so the full type is the same as the bare type.
	 */
	public String getDBMSSpecificDataType(String dbms, String version)
	{
		return getDBMSSpecificOnlyDataType(dbms, version);
	}
}
