/*
 * Validates and renders a fixed-length CHAR column. setDataTypeAndLength requires a whole-number
 * length, setDefault keeps literal defaults within it, and the DBMS methods give the same CHAR(n)
 * type and quoted default for every DBMS name.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Class representing a column of type Character.
 */
public class CharColumn extends Column
{
   public CharColumn(Element inputColumn,
                     Table inputMotherTable ) throws JDOMException
   {
      super(inputColumn, inputMotherTable);
   }

   public CharColumn()
   {
   }

	/**
	 * The type must be CHAR in any case. A missing data-length reaches Integer.parseInt as null,
	 * which throws NumberFormatException, so it is reported by the non-numeric message showing
	 * "null". Data-scale must be absent.
	 */
	@Override
	protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
	{
      if ( inputDataType == null )
      {
         DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
         valid = false;
         return;
      }
      else if ( !inputDataType.equalsIgnoreCase("CHAR") )
      {
         DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
         valid = false;
         return;
      }
      else
      {
         dataType = inputDataType;
      }

      try
      {
         dataLength = Integer.parseInt(inputDataLength);
      }
      catch (NumberFormatException e)
      {
         DdmlLogger.println("Error: Encountered non numeric or non integer" +
                            " data-length value: " + inputDataLength + " for: " +
                            name + ".");
         valid = false;
         return;
      }

      if ( inputDataScale != null )
      {
         DdmlLogger.println("Error: Data type " + dataType + " should not have the " + "data-scale" + " attribute.");
         valid = false;
         return;
      }
	}

	/**
	 * Same null, N/A and NULL rules as the other column types. Any other value is compared with
	 * dataLength, so a length must already have been stored.
	 */
	@Override
	public void setDefault(String inputDefault)
	{
      if ( inputDefault == null )
      {
         defaultValue = null;
      }
      else if ( inputDefault.equalsIgnoreCase("N/A") )
      {
         // Do nothing.
      }
      else if ( inputDefault.equalsIgnoreCase("NULL") )
      {
         if ( m_nullable )
         {
            defaultValue = "NULL";
         }
         else
         {
            DdmlLogger.println("Error: Column " + name + " is not nullable while default is \"" + inputDefault + "\".");
            valid = false;
         }
      }
		else if ( inputDefault.length() > dataLength.intValue() )
		{
			DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\"" +
									 " is longer than specified " + "data-length" + " attribute value: " + dataLength + ".");
         valid = false;
         return;
		}
      else
      {
         defaultValue = inputDefault;
      }
	}


	@Override
	public String getDataType()
	{
		return "CHAR";
	}
	
	@Override
	public boolean requiresDataLength()
	{
	   return true;
	}

	/**
	 * A literal default is wrapped in single quotes, while NULL is left bare so it stays the SQL
	 * keyword.
	 */
	@Override
	public String getDBMSSpecificDefault( String dbms, String version )
	{
      if ( getDefault() == null )
      {
         return "";
      }
      else if ( getDefault().equalsIgnoreCase("NULL") )
      {
         return " DEFAULT " + getDefault();
      }
      else
      {
         return " DEFAULT " + "'" + getDefault() + "'";
      }
	}


	@Override
	public String getDBMSSpecificOnlyDataType( String dbms, String version )
	{
      return "CHAR";
	}

	/**
	 * A data-length of 10 gives "CHAR(10)" for any DBMS name.
	 */
	@Override
	public String getDBMSSpecificDataType( String dbms, String version )
	{
      return getDBMSSpecificOnlyDataType( dbms, version ) + "(" + getDataLength() + ")";
	}
}
