/*
 * Validates a free table definition element in its own steps, without calling any parent
 * validation. It checks the tag name, turns on limited validation, checks the attribute names and
 * reads the installation type. It then copies the table attributes and passes each child element
 * to handleChild. Finally it builds indexes and foreign keys from the indexElements and
 * foreignKeyElements vectors. Every problem is logged and clears the valid flag rather than
 * throwing. The accepted attribute names add the version and installation-type attributes to the
 * parent list. An explicit tablespace replaces the current one only when given, and a tablespace
 * size is refused for temp tables.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.indexes.ForeignKey;
import com.sydalia.shared.ddml.indexes.ForeignKeysFactory;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Class that implements the Free Table logic.
 *
 */
public class FreeTable extends Table
{
  public FreeTable(Element inputTable) throws JDOMException
  {
    super(inputTable);
  }

  protected void validate(Element table) throws JDOMException
  {
    // A wrong tag is logged but processing continues, so the errors that follow are also reported.
    if (!table.getName().equalsIgnoreCase("table-definition")) {
      DdmlLogger.println("Error: Encountered invalid tag: <"
                         + table.getName()
                         + ">. "
                         + "Expected: <"
                         + "table-definition"
                         + "> tag.");
      valid = false;
    }

    // Set limited validation.
    limitedValidation = true;

    // Validate the table at the entity level (attribute names and installation type).
    validateEntity(table);

    // The name is set before the other attributes are copied.
    setName(table.getAttributeValue("name"));

    // Set specific attributes of Table.
    setPctfree(table.getAttributeValue("pctfree"));
    setPctused(table.getAttributeValue("pctused"));
    setInitrans(table.getAttributeValue("initrans"));
    setMaxtrans(table.getAttributeValue("maxtrans"));
    setTablespaceSize(table.getAttributeValue("tablespace-size"));
    setTablespace(table.getAttributeValue("tablespace"));
    setOracleStorageClause(table.getAttributeValue("oracle-storage-clause"));
    setOracleAdditionalClause(table.getAttributeValue("oracle-additional-clause"));
    setVersion(table.getAttributeValue("version"),
               table.getAttributeValue("version-greater"),
               table.getAttributeValue("version-less"),
               table.getAttributeValue("version-greater-equal"));
    setTemp(table.getAttributeValue("temp"));
    setOnCommit(table.getAttributeValue("on-commit"));
    setSource(table.getAttributeValue("source"));
    setGroupBy(table.getAttributeValue("group-by"));
    setAnalyzeDaily(table.getAttributeValue("analyze-daily"));

    // Handle each child tag of the Table tag.
    List<Element> tableChildren = XMLUtility.getChildren(table);
    Element tableChild;
    // All children are handled before the two loops below, which read the indexElements and
    // foreignKeyElements vectors.
    for (Iterator<Element> i = tableChildren.iterator(); i.hasNext(); )
    {
      tableChild = i.next();
      handleChild(tableChild, table);
    }

    // Process the index-definition tags.
    for (int currentIndex = 0; currentIndex < indexElements.size(); currentIndex++)
    {
      // A null index is skipped without an error, unlike a null foreign key below.
      Index ind = IndicesFactory.createIndex(indexElements.elementAt(currentIndex), this);
      if (null != ind)
      {
        // An invalid index is still added to the list. It only clears the valid flag.
        indices.add(ind);
        if (!ind.isValid())
          valid = false;
      }
    }

    // Process the foreign key tags.
    for (int currentForeignKey = 0; currentForeignKey < foreignKeyElements.size(); currentForeignKey++)
    {
      ForeignKey fk = ForeignKeysFactory.createForeignKey(foreignKeyElements.elementAt(currentForeignKey), this);
      if (fk != null)
      {
        foreignKeys.add(fk);
        if (!fk.isValid())
          valid = false;
      }
      else
      {
        // A foreign key that cannot be created counts as a validation failure.
        DdmlLogger.println("Error: Unable to create foreign key.");
        valid = false;
      }
    }
  }

  /**
   * A null argument keeps the current tablespace, but an empty string is stored as given.
   */
  protected void setTablespace(String inputTabelspace)
  {
    if (inputTabelspace != null)
      tablespace = inputTabelspace;
  }

  protected void validateEntity(Element table) throws JDOMException
  {
    // Check that only the valid attributes are used.
    checkValidAttributeNames(table);

    // Set the additional attributes for FreeTable (installation-type).
    setInstallationType(table.getAttributeValue("installation-type"));
  }

  /**
   * Starts from the parent's attribute names and adds the four version attributes and
   * installation-type, so these attributes pass checkValidAttributeNames.
   */
  protected List<String> getValidAttributesNames()
  {
    // Get valid attribute names from Table and add version and installation-type.
    List<String> addValidAttribute = super.getValidAttributesNames();
    addValidAttribute.add("version");
    addValidAttribute.add("version-greater");
    addValidAttribute.add("version-less");
    addValidAttribute.add("version-greater-equal");
    addValidAttribute.add("installation-type");

    return addValidAttribute;
  }

  public String getTableType()
  {
   return "FREE";
  }


    /**
     * A null or empty size is ignored. Otherwise the size is stored only if the table is not temp,
     * and a temp table logs an error and clears the valid flag.
     */
    protected void setTablespaceSize(String inputTbsSize)
    {
        if ( inputTbsSize != null && !inputTbsSize.equals("") )
        {
            if (getTemp())
            {
                DdmlLogger.println("Error: tablespace-size attribute cannot be specified with temp attribute.");
                valid = false;
            }
            else
            {
                tbsSize = inputTbsSize;
            }
        }
    }

}
