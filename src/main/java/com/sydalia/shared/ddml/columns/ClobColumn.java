/*
 * Validates and renders a CLOB column and is the base of BlobColumn. Beyond the common attributes
 * it accepts not-logged and data-length-units. The units follow the length in the "udb" type text,
 * and a true not-logged adds a NOT LOGGED clause for "udb" only.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Class representing a column of type CLOB.
 */
public class ClobColumn extends Column
{
   public ClobColumn(Element inputColumn,
                     Table inputMotherTable ) throws JDOMException
   {
      super(inputColumn, inputMotherTable);
   }

   public ClobColumn()
   {
   }

   //
   // This method is over-ridden by subclasses to validate the attributes that are specific to each one.
   //
   @Override
   protected List<String> getValidAttributesNames()
   {
      // Adds to whatever list the parent returns, so that list must accept add.
      List<String> validAttributeName = super.getValidAttributesNames();
      validAttributeName.add("not-logged");
      validAttributeName.add("data-length-units");
      return validAttributeName;
   }
	/**
	 * Checks stop at the first failure, which is logged and clears valid. The type must be CLOB in
	 * any case, data-length must be present and a whole number, and data-scale must be absent.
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
      else if ( !inputDataType.equalsIgnoreCase("CLOB") )
      {
         DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
         valid = false;
         return;
      }
      else
      {
         dataType = inputDataType;
      }

      if ( inputDataLength == null )
      {
         DdmlLogger.println("Error: Data type " + dataType + " should include the " + "data-length" + " attribute.");
         valid = false;
         return;
      }
      else
      {
         try
         {
            dataLength = Integer.parseInt(inputDataLength);
         }
         catch (NumberFormatException e)
         {
            DdmlLogger.println("Error: Encountered non numeric or" +
                               " non integer data-length value: " + inputDataLength + ".");
            valid = false;
            return;
         }
      }

      if ( inputDataScale != null )
      {
         DdmlLogger.println("Error: Data type " + dataType + " should not have the " + "data-scale" + " attribute.");
         valid = false;
         return;
      }
	}

	/**
	 * Unlike CHAR, any literal default is accepted without comparing it to dataLength; "N/A" keeps
	 * the earlier default and "NULL" needs a nullable column.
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
        defaultValue = inputDefault;
      }
	}

   @Override
   public String getDataType()
   {
      return "CLOB";
   }

   @Override
   public boolean requiresDataLength()
   {
      return true;
   }

   /**
    * Literal defaults are single-quoted and NULL is left bare.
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

   /**
    * For "udb", the length and units are joined, so a data-length of 1 with units "G" gives
    * "CLOB(1G)". "oracle" gives a bare CLOB, "mssql" gives TEXT, and other names give an empty
    * string.
    */
   @Override
   public String getDBMSSpecificOnlyDataType( String dbms, String version )
   {
      if ( dbms.equalsIgnoreCase("oracle") )
      {
         return "CLOB";
      }
      else if ( dbms.equalsIgnoreCase("udb") )
      {
         return "CLOB" + "(" + getDataLength() + getDataLengthUnits() + ")";
      }
      else if ( dbms.equalsIgnoreCase("mssql") )
      {
         return "TEXT";
      }
      return "";
   }

   /**
    * Returns the same text as getDBMSSpecificOnlyDataType for the three known DBMS names. For any
    * other name it returns null rather than an empty string, so callers must allow for null.
    */
   @Override
   public String getDBMSSpecificDataType( String dbms, String version )
   {
      if ( dbms.equalsIgnoreCase("oracle") )
      {
         return getDBMSSpecificOnlyDataType( dbms, version );
      }
      else if ( dbms.equalsIgnoreCase("udb") )
      {
         return getDBMSSpecificOnlyDataType( dbms, version );
      }
      else if ( dbms.equalsIgnoreCase("mssql") )
      {
         return getDBMSSpecificOnlyDataType( dbms, version );
      }
      return null;
   }
   
   //
   // Sets the attribute notLogged.
   //
   @Override
   protected void setNotLogged(String inputNotLogged)
   {
      // A missing attribute leaves m_notLogged as it was. A value that does not parse is logged
      // and marks the column invalid, and the flag also stays unchanged.
      if ( inputNotLogged != null )
      {
         try
         {
            m_notLogged = BooleanUtil.convertBooleanStringToBoolean(inputNotLogged);
         }
         catch (IllegalArgumentException e)
         {
            DdmlLogger.println("Error: Encounter invalid not-logged value: " + inputNotLogged + ". Expected: TRUE or FALSE.");
            valid = false;
         }
      }
   }
   
   @Override
   protected void setNotLogged(boolean notLogged)
   {
      // Sets the flag directly, with no parsing or validation.
      m_notLogged = notLogged;
   }

   @Override
   protected void setDataLengthUnits(String inputDataLengthUnits)
   {
      // A missing attribute keeps the current units, so the "udb" type text uses whatever
      // m_dataLengthUnits already held.
      if ( inputDataLengthUnits != null )
      {
         m_dataLengthUnits = inputDataLengthUnits;
      }
   }

   @Override
   protected String getDBMSSpecificNotLoggedAttr(String dbms, String version)
   {
      // Gives " NOT LOGGED" only when the flag is true and the DBMS name is "udb"; every other
      // combination gives an empty string.
      if (  m_notLogged &&
            dbms.equalsIgnoreCase("udb") )
      {
         return " NOT LOGGED";
      }
      return "";
   }

   protected String getDataLengthUnits()
   {
      // Read by getDBMSSpecificOnlyDataType, here and in BlobColumn, to build the "udb" size.
      return m_dataLengthUnits;
   }
}
