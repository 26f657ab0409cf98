/*
 * Validates and renders a BOOLEAN column, which is stored as a one-character CHAR holding T or F.
 * setDataTypeAndLength rejects any length or scale, and setDefault checks the default against
 * nullability and the boolean parser. The DBMS methods turn the stored default into a quoted T or
 * F.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Class representing a column of type Boolean.
 * The default value of a Boolean can either be TRUE or FALSE or NULL.
 * The values are stored in the database as a Character with value
 * 'T' or 'F'.
 */
public class BooleanColumn extends Column
{
   public BooleanColumn(Element inputColumn,
                        Table inputMotherTable ) throws JDOMException
   {
      super(inputColumn, inputMotherTable);
   }

   public BooleanColumn()
   {
   }

	/**
	 * getDBMSSpecificDefault writes DBTRUE for a default equal to TRUE and DBFALSE for any other
	 * non-NULL default.
	 */
	public static final String TRUE 	 = "TRUE";
	public static final String FALSE 	 = "FALSE";
	public static final String DBTRUE 	 = "T";
	public static final String DBFALSE  = "F";

	/**
	 * The first failing check logs, clears valid and returns. The type must be BOOLEAN in any
	 * case, and both data-length and data-scale must be absent because the size is fixed.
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
      else if ( !inputDataType.equalsIgnoreCase("BOOLEAN") )
      {
         DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
         valid = false;
         return;
      }
      else
      {
         dataType = inputDataType;
      }

      if ( inputDataLength != null )
      {
         DdmlLogger.println("Error: Data type " + dataType + " should not have the " + "data-length" + " attribute.");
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
	 * A null input clears the default, while "N/A" keeps whatever default was already set. "NULL"
	 * is allowed only when m_nullable is true, so nullability must be set before this runs. Any
	 * other value must parse through BooleanUtil, and it is stored with its original spelling.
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
      else
      {
         try
         {
            BooleanUtil.convertBooleanStringToBoolean(inputDefault);
            defaultValue = inputDefault;
         }
         catch (IllegalArgumentException e)
         {
            DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\"" +
                               " conflicts" +
                               " with " + "data-type" + " attribute value: \"" + dataType + "\"" + ".");
            valid = false;
         }
      }
	}

	@Override
	public String getDataType()
	{
		return "BOOLEAN";
	}
	
	@Override
	public boolean requiresDataLength()
	{
	   return false;
	}

	/**
	 * Gives an empty string with no default and " DEFAULT NULL" for NULL. A default of "true" in
	 * any case gives " DEFAULT 'T'", and any other stored value gives " DEFAULT 'F'".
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
         if ( defaultValue.equalsIgnoreCase(TRUE) )
         {
            return " DEFAULT " + "'" + DBTRUE + "'";
         }
         else
         {
            return " DEFAULT " + "'" + DBFALSE + "'";
         }
      }
	}

   @Override
   public String getDBMSSpecificOnlyDataType( String dbms, String version )
   {
      // The same for every DBMS name, including unrecognised ones.
      return "CHAR";
   }

   @Override
   public String getDBMSSpecificDataType( String dbms, String version )
   {
      // Always "CHAR(1)": dataLength is not used, matching requiresDataLength returning false.
      return getDBMSSpecificOnlyDataType( dbms, version ) + "(" + 1 + ")";
   }
}
