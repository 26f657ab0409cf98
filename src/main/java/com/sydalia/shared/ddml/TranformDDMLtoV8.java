/*
 * Rewrites a DDML XML document into the single "_S" summary form. main loads the file named by the
 * first argument and sends each top-level table-definition and view-definition of type
 * AVAILABILITY, STATISTICS or ENVIRONMENT to handleTable or handleView. Both handlers edit the
 * JDOM elements in place, so the root that main writes to the second argument already holds every
 * change. Tables and views have their level suffix renamed to "_S", and view queries are repointed
 * at the renamed objects. Tables also get a summary-level column when they lack one.
 */
package com.sydalia.shared.ddml;

import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TranformDDMLtoV8
{
	/**
	 * Expects the input path and the output path as arguments; if either is missing, indexing args
	 * throws before anything is written.
	 */
	public static void main(String[] args) throws Exception
	{
      Element root = new XmlBuilder(args[0]).getRoot();
      Iterator<Element> elementIter = XMLUtility.getChildren(root).iterator();
      while ( elementIter.hasNext() )
      {
         Element currElement = elementIter.next();
         
         // Only direct children of the root are inspected, and names match ignoring case; every
         // other element is written back unchanged.
         if (currElement.getName().equalsIgnoreCase("table-definition") )
         {
            handleTable(currElement);
         }
         else if (currElement.getName().equalsIgnoreCase("view-definition") )
         {
            handleView(currElement);
         }
      }
      // The output file is opened only after every element has been transformed, so a failure
      // during the transformation leaves the output path untouched.
      FileOutputStream fos = new FileOutputStream(new File(args[1]));
      new XMLOutputter(Format.getPrettyFormat()).output(root, fos);
      fos.close();
	}
   

   /**
    * The type and as-query attributes must be present, and the name must contain an underscore, or
    * the string calls throw.
    */
   private static void handleView(Element currElement)
   {
      Attribute nameAtt = currElement.getAttribute("name");
      String name = nameAtt.getValue();

      String type = currElement.getAttributeValue("type");
      // Views of any other type are written back exactly as read.
      if ( type.equalsIgnoreCase("AVAILABILITY") || type.equalsIgnoreCase("STATISTICS") || type.equalsIgnoreCase("ENVIRONMENT") )
      {
         currElement.removeChild("summary-day");
         currElement.removeChild("summary-week");
         currElement.removeChild("summary-month");
         
         // Everything after the last underscore is replaced, so a view named "V_LOAD_D" becomes
         // "V_LOAD_S".
         String newName = name.substring(0, name.lastIndexOf("_") ) + "_S";
         nameAtt.setValue(newName);
      
         // Taken from the original name, so for "V_LOAD_D" the text searched for in the query is
         // "_D".
         String currentSuffix = name.substring(name.length()-1);
         
         String currentAsQuery = currElement.getAttributeValue("as-query");
         String lookForString = "_" + currentSuffix;
         int currLocation = 0;
         // "_D" and "_S" have the same length, so each replacement keeps later positions valid and
         // the scan can go on using indexes found in the old text. For "FROM T_X_D, T_X_DAY", the
         // first "_D" is followed by a comma and becomes "_S", while the one in "_DAY" is followed
         // by a letter and is kept.
         while ( currLocation < currentAsQuery.length() )
         {
            int patternLocation = currentAsQuery.indexOf(lookForString, currLocation);
            if ( patternLocation < 0 )
            {
               break;
            }
            // A match that ends the query has no following character, so it is always replaced.
            if (patternLocation+lookForString.length() < currentAsQuery.length() )
            {
               char nextChar = currentAsQuery.charAt(patternLocation+lookForString.length());
               if ( Character.isLetterOrDigit(nextChar) )
               {
                  //Don't substitute
               }
               else
               {
                  currentAsQuery = currentAsQuery.substring(0, patternLocation + "_".length()) + "S" + currentAsQuery.substring(patternLocation+lookForString.length());
               }
            }
            else
            {
               currentAsQuery = currentAsQuery.substring(0, patternLocation + "_".length()) + "S";
            }
            // Resumes right after the match whether or not it was replaced, so the loop always
            // advances and ends.
            currLocation = patternLocation+lookForString.length();
         }
         currElement.setAttribute("as-query", currentAsQuery);
      }
   }


   /**
    * Converts a summary table to its "_S" form. It records the starting level, ensures a
    * summary-level column exists, renames the table, its indexes and its source, and drops the
    * per-period summary children. The name and type attributes must exist.
    */
   private static void handleTable(Element currElement)
   {
      Attribute nameAtt = currElement.getAttribute("name");
      String name = nameAtt.getValue();
      
      String type = currElement.getAttributeValue("type");
      if ( type.equalsIgnoreCase("AVAILABILITY") || type.equalsIgnoreCase("STATISTICS") || type.equalsIgnoreCase("ENVIRONMENT") )
      {
         currElement.removeAttribute("filterable");
         
         // The last character is the level letter: "XX_ABCD_H" gives "H", which is stored as
         // first-summary-level while the name becomes "XX_ABCD_S". A name already ending in S is
         // kept and gets no first-summary-level.
         String summaryLevel = name.substring(name.length()-1);
         String newName = name;

         if ( !summaryLevel.equals("S") )
         {
            currElement.setAttribute("first-summary-level", summaryLevel);

            newName = name.substring(0, name.lastIndexOf("_") ) + "_S";
            nameAtt.setValue(newName);
         }
         
         List<Element> columns = XMLUtility.getChildren(currElement, "column-definition");
         boolean hasSummaryLevelCol = false;
         
         Iterator<Element> colIter = columns.iterator();
         // Stops at the first column whose name ends in SUMMARY_LEVEL; every column-definition
         // needs a name attribute, or endsWith is called on null.
         while ( !hasSummaryLevelCol && colIter.hasNext() )
         {
            Element currCol = colIter.next();
            if ( currCol.getAttributeValue("name").endsWith("SUMMARY_LEVEL") )
            {
               hasSummaryLevelCol = true;
            }
         }
         
         if ( !hasSummaryLevelCol )
         {
            // Passes the original name and level letter, not the renamed one, so the new column is
            // derived from the table as read.
            addSummaryCol(currElement, name, summaryLevel);
         }
         
         List<Element> indexes = XMLUtility.getChildren(currElement, "index-definition");
         Iterator<Element> indexIter = indexes.iterator();
         while( indexIter.hasNext() )
         {
            Element currIndex = indexIter.next();
            Attribute indexNameAtt = currIndex.getAttribute("name");
            String indexName = indexNameAtt.getValue();
            // Each index loses last-level and has the part after its last underscore replaced, so
            // "IX_ABCD_H" becomes "IX_ABCD_S"; every index name needs an underscore.
            currIndex.removeAttribute("last-level");
            
            indexNameAtt.setValue(indexName.substring(0, indexName.lastIndexOf("_") ) + "_S");
         }
         
         Attribute sourceAtt = currElement.getAttribute("source");
         if ( sourceAtt != null )
         {
            String sourceValue = sourceAtt.getValue();
            
            // Only sources whose last character is T, H, D, W or M are renamed, for example
            // "SRC_D" to "SRC_S"; a source ending in any other character is kept.
            if (sourceValue.endsWith("T") || sourceValue.endsWith("H") || sourceValue.endsWith("D") || sourceValue.endsWith("W") || sourceValue.endsWith("M"))
            {
               sourceAtt.setValue(sourceValue.substring(0, sourceValue.lastIndexOf("_") ) + "_S");
            }

         }
         
         // JDOM removeChild drops only the first child with each name.
         currElement.removeChild("summary-day");
         currElement.removeChild("summary-week");
         currElement.removeChild("summary-month");
      }
   }


   /**
    * Places a generated summary-level column after the existing columns and before whatever
    * followed them, such as index definitions. Nodes are moved from a separate list only after
    * iteration ends, so the live content list is never changed while it is being iterated.
    */
   private static void addSummaryCol(Element currElement, String name, String summaryLevel)
   {
      // Collect the non-column content that follows the first column, so it can be moved after the new column
      Iterator<Content> i = currElement.getContent().iterator();
      ArrayList<Content> al = new ArrayList<Content>();
      boolean startCol = false;
      while (i.hasNext())
      {
         Content cn = i.next();
         String elName = null;
         if (cn instanceof Element)
         {
            elName = ((Element)cn).getName();
         }
         else
         {
            // Text and other non-element content gets a name that never equals
            // "column-definition", so it counts as content to move.
            elName = " ";
         }
         // Checked before startCol is set, so nothing up to and including the first column is
         // collected, and that content keeps its place.
         if (!elName.equals("column-definition") && startCol)
         {
            al.add(cn);  
         }
         
         if (elName.equals("column-definition") && !startCol)
         {
            startCol = true;
         }
      }      
      
      Element summaryLevelCol = new Element("column-definition");
      // Takes the five characters at positions 3 to 7 of the original name, so the name needs at
      // least 8 characters; "XX_ABCD_H" gives "ABCD_SUMMARY_LEVEL".
      summaryLevelCol.setAttribute("name", name.substring(3, 8) + "SUMMARY_LEVEL");
      summaryLevelCol.setAttribute("data-type", "INTEGER");
      summaryLevelCol.setAttribute("data-length", "2");
      summaryLevelCol.setAttribute("null", "FALSE");
      summaryLevelCol.setAttribute("type", "IDENTIFIER");
      // The default is the number StatisticsTable.getLevelEnum returns for the level letter.
      summaryLevelCol.setAttribute("default", Integer.toString(StatisticsTable.getLevelEnum( summaryLevel )));
      currElement.addContent(summaryLevelCol);
      
      i = al.iterator();
      while(i.hasNext())
      {
         Content cn = i.next();
         // A JDOM node can have only one parent, so it must be detached before addContent accepts
         // it; re-adding puts it after the new column.
         cn.detach();
         currElement.addContent(cn);
      }
      
   
   }
}
