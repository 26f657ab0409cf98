/*
 * Checks and renders a NUMBER column taken from a JDOM element. The steps match IntegerColumn,
 * except that the default must fit an int and cannot be an IDENTITY clause. Errors are logged and
 * clear the inherited valid flag. For non-Oracle engines, the type rendering picks an integer type
 * from the declared digit count.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class NumberColumn extends Column
{
	public NumberColumn(Element inputColumn, Table inputMotherTable) throws JDOMException
	{
		super(inputColumn, inputMotherTable);
	}

	public NumberColumn()
	{
	}

	/**
	 * Accepts only "NUMBER" in any case. The length is optional, but if given it must be a
	 * positive int, and any scale is rejected. Each failure returns early.
	 */
	protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
	{
		if (inputDataType == null)
		{
			DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
			valid = false;
			return;
		}
		if (!inputDataType.equalsIgnoreCase("NUMBER"))
		{
			DdmlLogger.println("Internal Error: Wrong data type \""+inputDataType+"\" received in Column derived class: \"" + getClass().getName() + "\".");
			valid = false;
			return;
		}
		dataType = inputDataType;
		try
		{
			if (inputDataLength != null)
			{
				dataLength = new Integer(inputDataLength);
				if (dataLength.intValue() < 1)
				{
					DdmlLogger.println("Error: Data type " + dataType + " should have data-length greater than 0.");
					valid = false;
					return;
				}
			}
		}
		catch (NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: "+inputDataLength+".");
			valid = false;
			return;
		}

        if (inputDataScale != null)
			{
				DdmlLogger.println("Error: Data type " + dataType + " should not have the data-scale attribute.");
				valid = false;
				return;
			}
	}
	/**
	 * A null default clears the stored default, and "N/A" keeps the existing one. "NULL" needs a
	 * nullable column. Any other value must parse with Integer.parseInt, so "3000000000" is
	 * rejected even though it fits a long.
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
			try
			{
				Integer.parseInt(inputDefault);
				defaultValue = inputDefault;
				return;
			}
			catch (NumberFormatException numberFormatException)
			{
				// make sure input Default value is numeric
				DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\"" + " conflicts with data-type attribute value: \"" + dataType + "\".");
				valid = false;
				return;
			}
		}
	}
	
	/**
	 * On Oracle, a missing length gives a bare NUMBER. On other engines it gives INTEGER. A given
	 * length follows the thresholds: 2 gives TINYINT only on MSSQL, 4 or less gives SMALLINT, 9 or
	 * less gives INTEGER, 19 or less gives BIGINT, and anything larger gives NUMERIC(n).
	 */
	public String getDBMSSpecificDataType(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase("oracle"))
		{
			if (getDataLength() == null)
				return "NUMBER";
			else
				return "NUMBER(" + getDataLength() + ")";
		}
		if (getDataLength() == null)
			return "INTEGER";
		if (dbms.equalsIgnoreCase("MSSQL") && getDataLength().intValue() <= 2)
			return "TINYINT";
		if (getDataLength().intValue() <= 4)
			return "SMALLINT";
		if (getDataLength().intValue() <= 9)
			return "INTEGER";
		if (getDataLength().intValue() <= 19)
			return "BIGINT";
		else
			return "NUMERIC(" + getDataLength() + ")";
	}

	/**
	 * The stored default always gets the DEFAULT keyword, including "NULL", because no IDENTITY
	 * form is accepted for this type.
	 */
	public String getDBMSSpecificDefault(String dbms, String version)
	{
		if (defaultValue == null)
		{
			return "";
		}
		else
		{
			return " DEFAULT " + getDefault();
		}
	}

	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase("oracle"))
			return "NUMBER";
		return "INTEGER";
	}

	public String getDataType()
	{
		return "NUMBER";
	}

	/**
	 * Returns false, so a missing length is allowed and falls back to NUMBER or INTEGER.
	 */
	public boolean requiresDataLength()
	{
		return false;
	}
}
