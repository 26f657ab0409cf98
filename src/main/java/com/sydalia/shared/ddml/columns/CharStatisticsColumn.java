/*
 * Adds statistics metadata to a CHAR column: validate runs the CHAR checks and a StatisticsColumn
 * built from the same element, and the type and last-level getters read from that
 * StatisticsColumn.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;
import org.jdom.JDOMException;

public class CharStatisticsColumn extends CharColumn implements StatisticableColumn
{
   /**
    * Only validate assigns this, so calling the getters first throws NullPointerException.
    */
   StatisticsColumn statisticsColumn;
   
   public CharStatisticsColumn(Element inputColumn,
                         Table inputMotherTable ) throws JDOMException
   {
      super(inputColumn, inputMotherTable);
   }
   
   @Override
   public void validate(Element column) throws JDOMException
   {
      statisticsColumn = new StatisticsColumn(column);

      super.validate(column);
      statisticsColumn.validate(column);
         
      // Can only clear valid, so the column is invalid if either the CHAR checks or the statistics
      // checks fail.
      if ( !statisticsColumn.isValid() )
      {
         valid = false;
      }
   }

   @Override
   public String getType()
   {
      return statisticsColumn.getType();
   }
   
  @Override
  public String getLastLevelLiteral()
  {
     return statisticsColumn.getLastLevelLiteral();
  }
   
}
