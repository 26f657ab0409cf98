/*
 * Handles a BLOB column. It checks the definition's type, length and scale, then turns the stored
 * length into column type text for the "oracle", "udb" and "mssql" DBMS names. Default, not-logged
 * and length-unit handling come from ClobColumn.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Class representing a column of type BLOB.
 */
public class BlobColumn extends ClobColumn
{
   public BlobColumn(Element inputColumn,
                     Table inputMotherTable ) throws JDOMException
   {
      super(inputColumn, inputMotherTable);
   }

   public BlobColumn()
   {
   }

	/**
	 * The first failing check logs an error, clears valid and returns, so later attributes are not
	 * checked. The type must be BLOB in any case, data-length must be a whole number, and
	 * data-scale must be absent.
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
      else if ( !inputDataType.equalsIgnoreCase("BLOB") )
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
            DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " + inputDataLength + ".");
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

   @Override
   public String getDataType()
   {
      // Answers "BLOB" in capitals whatever case the data-type attribute used.
      return "BLOB";
   }

   /**
    * DBMS names match ignoring case. For "udb", a data-length of 2 with units "M" gives
    * "BLOB(2M)". Oracle takes no size, "mssql" maps to TEXT, and any other name gives an empty
    * string.
    */
   @Override
   public String getDBMSSpecificOnlyDataType( String dbms, String version )
   {
      if ( dbms.equalsIgnoreCase("oracle") )
      {
         return "BLOB";
      }
      else if ( dbms.equalsIgnoreCase("udb") )
      {
         return "BLOB" + "(" + getDataLength() + getDataLengthUnits() + ")";
      }
      else if ( dbms.equalsIgnoreCase("mssql") )
      {
         return "TEXT";
      }
      return "";
   }
}
