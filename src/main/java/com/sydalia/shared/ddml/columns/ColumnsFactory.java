package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;
import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.FreeTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class is responsible for creating Columns that represent columns defined
 * in xml files.
 * 
 */
public class ColumnsFactory
{
	/**
	 * Creates, validates and returns a Column object according to the supplied
	 * 'inputColumn' XML column definition tag.
	 * 
	 * @param inputColumn    	An XML notation of the column.
	 * @param inputMotherTable 	The mymotherTable instance in which the column resides.
	 * @return The Column object.
	 * @throws JDOMException 
	 * @throws InvalidColumnTypeException 
	 */
	public static Column createColumn(final Element inputColumn, final Table inputMotherTable) throws JDOMException, InvalidColumnTypeException
	{
		//check if the column belongs in the current dbms.
		if (inputColumn.getAttributeValue("dbms") != null )
			// Keep the column only if "dbms" attribute is equal to the current dbms
			if (!inputColumn.getAttributeValue("dbms").equalsIgnoreCase(DdmlFileReader.dbms))
				return null;
		
		// Check the tag name.
		if (!inputColumn.getName().equalsIgnoreCase("column-definition"))
		{
			// The dbms filter above runs first, so an element whose dbms attribute names another
			// dbms returns null even if it is not a column-definition tag.
			DdmlLogger.println("Internal Error: ColumnsFactory received non COLUMN element.");
			throw new InvalidColumnTypeException("Internal Error: ColumnsFactory received non COLUMN element.");
		}

		// check tag attributes
		String inputDataType = inputColumn.getAttributeValue("data-type");
		// A missing data-type throws before the summary-level filter below, so it fails even for
		// columns that filter would have dropped.
		if (inputDataType == null)
		{
			DdmlLogger.println("Error: No data-type attribute in column-definition tag.");
			throw new InvalidColumnTypeException("No data-type attribute in column-definition tag.");
		}
		// Does this statistics column (statistics table) belong in the current summary level.
		if (inputMotherTable instanceof SummaryTable)
			if (inputColumn.getAttributeValue("last-level") != null)
				if (((StatisticsTable)inputMotherTable).getSummaryLevel() > StatisticsTable.getLevelEnum(inputColumn.getAttributeValue("last-level")))		
					return null;

		/** 
		 * If we're loading columns for a Statistics Table (or its derivative Baseline table or its derivative Sts table)
		 *  then create a suitable column
		 */
		if (inputMotherTable instanceof StatisticsTable || inputMotherTable instanceof BaselineTable || inputMotherTable instanceof StsTable)
		{
			// Columns whose last-level is below the table's summary level have already returned
			// null. The type names match whole and ignoring case, so "INTEGER(10)" is rejected.
			// LONG VARCHAR has no case in this branch and reaches the exception below.
			if (inputDataType.equalsIgnoreCase("INTEGER"))
			{
				return new IntegerStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("NUMBER"))
			{
				return new NumberStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("FLOAT"))
			{
				return new FloatStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("DECIMAL"))
			{
				return new DecimalStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("BOOLEAN"))
			{
				return new BooleanStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("IDENTITY"))
			{
				return new IdentityColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("TIMESTAMP"))
			{
				// Sts tables also pass the statistics branch test, so they are told apart here to
				// get their own timestamp class.
				if (inputMotherTable instanceof StsTable)
					return new TimestampStsColumn(inputColumn,inputMotherTable);
				return new TimestampStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("CHAR"))
			{
				return new CharStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("VARCHAR"))
			{
				return new VarcharStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("CLOB"))
			{
				return new ClobStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("BLOB"))
			{
				return new BlobStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("UNIQUE INTEGER"))
			{
				return new UniqueIntegerStatisticsColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("VARBINARY"))
			{
				return new VarbinaryStatisticsColumn(inputColumn,inputMotherTable);
			}
		}
		else
		/** 
		 * else load columns for a reqular table.
		 */ 
		{
			// This test must stay ahead of the plain FLOAT case, or free tables would get a
			// FloatColumn and FreeFloatColumn would never be built.
			if (inputMotherTable instanceof FreeTable && inputDataType.equalsIgnoreCase("FLOAT"))
			{
				return new FreeFloatColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("INTEGER"))
			{
				return new IntegerColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("NUMBER"))
			{
				return new NumberColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("FLOAT"))
			{
				return new FloatColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("DECIMAL"))
			{
				return new DecimalColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("BOOLEAN"))
			{
				return new BooleanColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("TIMESTAMP"))
			{
				return new TimestampColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("CHAR"))
			{
				return new CharColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("VARCHAR"))
			{
				return new VarcharColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("CLOB"))
			{
				return new ClobColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("BLOB"))
			{
				return new BlobColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("UNIQUE INTEGER"))
			{
				return new UniqueIntegerColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("VARBINARY"))
			{
				return new VarbinaryColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("LONG VARCHAR"))
			{
				return new LongVarcharColumn(inputColumn,inputMotherTable);
			}
			else if (inputDataType.equalsIgnoreCase("IDENTITY"))
			{
				return new IdentityColumn(inputColumn,inputMotherTable);
			}
		}
		// now we know the data type is invalid and we can complain.
		DdmlLogger.println("Error: Encountered invalid value of <data-type> tag: " + inputDataType + ".");
		// Reached by any data-type not listed for the chosen branch, e.g. "LONG VARCHAR" in a
		// statistics table or "TEXT" anywhere.
		throw new InvalidColumnTypeException("Received invalid data type: \"" + inputDataType + "\".");
	}
	
	/**
	 * Build an empty column of data type 'inputDataType'.
	 * 
	 * @param inputDataType
	 * @return A Column of data type 'inputDataType'.
	 * @throws InvalidColumnTypeException
	 */
	public static Column createColumn(final String inputDataType) throws InvalidColumnTypeException
	{
		// Note: inputDataType is given values like INTEGER, VARCHAR, CHAR, etc. Not INTEGER(10)...
		if (inputDataType.equalsIgnoreCase("INTEGER"))
		{
			// This overload accepts no NUMBER or LONG VARCHAR; those throw. A null type is not
			// checked, and equalsIgnoreCase on it throws NullPointerException.
			return new IntegerColumn();
		}
		else if (inputDataType.equalsIgnoreCase("FLOAT"))
		{
			return new FloatColumn();
		}
		else if (inputDataType.equalsIgnoreCase("DECIMAL"))
		{
			return new DecimalColumn();
		}
		else if (inputDataType.equalsIgnoreCase("BOOLEAN"))
		{
			return new BooleanColumn();
		}
		else if (inputDataType.equalsIgnoreCase("TIMESTAMP"))
		{
			return new TimestampColumn();
		}
		else if (inputDataType.equalsIgnoreCase("CHAR"))
		{
			return new CharColumn();
		}
		else if (inputDataType.equalsIgnoreCase("VARCHAR"))
		{
			return new VarcharColumn();
		}
		else if (inputDataType.equalsIgnoreCase("CLOB"))
		{
			return new ClobColumn();
		}
		else if (inputDataType.equalsIgnoreCase("BLOB"))
		{
			return new BlobColumn();
		}
		else if (inputDataType.equalsIgnoreCase("UNIQUE INTEGER"))
		{
			return new UniqueIntegerColumn();
		}
		else if (inputDataType.equalsIgnoreCase("VARBINARY"))
		{
			return new VarbinaryColumn();
		}
		else if (inputDataType.equalsIgnoreCase("IDENTITY"))
		{
			return new IdentityColumn();
		}
		// now we know the data type is invalid and we can complain.
		DdmlLogger.println("Error: Received invalid data type: \"" + inputDataType + "\".");
		throw new InvalidColumnTypeException("Received invalid data type: \"" + inputDataType + "\".");
	}
}
