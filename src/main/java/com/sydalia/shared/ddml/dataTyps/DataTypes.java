package com.sydalia.shared.ddml.dataTyps;

import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Container class to support the data-types-definition tag in the ddml.xml file
 */
public class DataTypes
{

  public static final String DATA_TYPES            = "data-types-definition";
  public static final String DATA_TYPE             = "data-type-definition";
  public static final String DATA_TYPE_ATTR        = "table-data-type";
  public static final String DELIMITER             = ";";
  public static final String RESOURCE              = "resource";
  public static final String KEY                   = "key";
  public static final String DEPENDS_ON            = "depends-on";
  public static final String SAVE_PRIORITY         = "save-priority";
  public static final String DEFAULT_STR           = "default";
  public static final int DEFAULT_RESOURCE         = 0;
  public static final int DEFAULT_SAVE_PRIORITY    = 3;
  public static final int DEFAULT_HIGH_PRIORITY    = 5;
  public static final String DEFAULT_KEY           = "General";

  // Members
  // Internal Mapping of data types using resource numbers
  protected HashMap<Integer, DataType> m_dataTypes;
  // Resource number of the default data type
  protected int m_defualtDataType;
  // valid
  protected boolean m_valid = true;
  // m_product - in which product the tables running
  protected String m_product = null;

  /**
   * m_techArray - the names of the technologies found in this ddml file
   */
  protected Set<String> m_techArray = null;

  /**
   * C'tor for DataTypes loads data from xml file (DDML file)
   * @param root Element - get the create data type
   * @param product - in which product running
   */
  public DataTypes(final Element root, String product) throws JDOMException
  {
    m_product = product;
    m_techArray = new HashSet<String>();
    m_dataTypes = new HashMap<Integer, DataType>();
    // With no element, one default type is registered under resource 0. Loaded types must use 1 or
    // more, so 0 only appears here.
    if (root == null) { // get default data type
    	m_dataTypes.put(new Integer(DEFAULT_RESOURCE),
          new DataType(DEFAULT_RESOURCE, DEFAULT_KEY, null, DEFAULT_SAVE_PRIORITY, true));
    	m_defualtDataType = DEFAULT_RESOURCE;
    } else { // otherwise load the data types from the element
      loadData(root);
    }
  }

  /**
   *
   * Load xml  - create the internal data structure that describe the data types
   * presented in the DDMl files
   */
  protected void loadData(final Element root) throws JDOMException
  {
    DataType curDataType = null;
    boolean hasDefault = false;

    // Most problems clear m_valid and carry on. A missing or non-numeric resource or
    // save-priority, or a non-integer depends-on entry, throws NumberFormatException instead.
    List<Element> dataTypesList = XMLUtility.getChildren(root);
    int listSize = dataTypesList.size();
    for(Object elm : dataTypesList) {

      // Unexpected child tags mark the set invalid and are skipped.
      if (!((Element)elm).getName().equals(DATA_TYPE)) {
        m_valid = false;
      } else {

        int resource = Integer.parseInt(getElmAttributeValue((Element)elm, RESOURCE, true));
        if (resource < 1) {
          m_valid = false;
        }
        String key = getElmAttributeValue((Element)elm, KEY, false);
        Set<Integer> dependencies = getElmAttributeArrayValue((Element)elm, DEPENDS_ON, false);
        // A lone data type has nothing else to depend on.
        if (listSize == 1 && dependencies != null) {
          m_valid = false;
        }
        String priorityStr = getElmAttributeValue((Element)elm, SAVE_PRIORITY, false);
        int priority;
        if (priorityStr == null) {
          priority = DEFAULT_SAVE_PRIORITY;
        } else {
          priority = Integer.parseInt(priorityStr);
          if (priority < 1 || priority > DEFAULT_HIGH_PRIORITY) {
            m_valid = false;
          }
        }
        boolean curDefault = getElmAttributeBooleanValue((Element)elm, DEFAULT_STR, false);
        // A second default marks the set invalid, but the block below still makes the later one
        // m_defualtDataType.
        if (curDefault && hasDefault) {
          m_valid = false;
        }

        // a single data type is always the default
        if (curDefault == true || (curDefault == false && listSize == 1) ) {
          hasDefault = true;
          m_defualtDataType = resource;
          curDefault = true;
        }
        curDataType = new DataType(resource, key, dependencies, priority, curDefault);
        // A repeated resource number replaces the earlier entry without marking the set invalid.
        m_dataTypes.put(new Integer(resource), curDataType);
      }
    }
    // Checked only after every type is loaded, so a type may depend on one declared after it.
    if(isDependensListValid() == false) {
      m_valid = false;
    }

  }

  /**
   * return expected elemnet attribute value but tell if it has default value
   * @param elm      Element     - element
   * @param attrName String "  - Attribute name
   * @param required boolean - true means attribute is must
   * @return String - Attribute value
   */
  protected String getElmAttributeValue(final Element elm, String attrName, boolean required)
  {
    String attValue = elm.getAttributeValue(attrName);
    if (attValue == null && required) {
      m_valid = false;
    }
    return attValue;
  }

  /**
   * return expected elemnet attribute value but tell if it has default value
   * @param elm      Element     - element
   * @param attrName String "  - Attribute name
   * @param required boolean - true means attribute is must
   * @return boolean - Attribute value
   */
  protected boolean getElmAttributeBooleanValue(final Element elm, String attrName, boolean required)
  {
    String attValue = elm.getAttributeValue(attrName);
    // An absent attribute reads as false. Anything but true or false, in any case, marks the set
    // invalid and also reads as false.
    if (attValue == null) {
      return false;
    }
    if (attValue.equalsIgnoreCase("true")) {
      return true;
    }
    if (attValue.equalsIgnoreCase("false")) {
      return false;
    } else {
      m_valid = false;
      return false;
    }

  }

  /**
   * return expected elemnet attribute value but tell if it has default value
   * @param elm  Element     - element
   * @param attrName String "  - Attribute name
   * @param required boolean - true means attribute is must
   * @return Set<Integer> - Set of Attribute values
   */
  protected Set<Integer> getElmAttributeArrayValue(final Element elm, String attrName, boolean required)
  {
    Set<Integer> depList = new HashSet<Integer>();
    String attValue = getElmAttributeValue(elm, attrName, required);
    if (attValue == null) {
      return null;
    }
    // For example "2;3" gives {2, 3}, and repeated numbers collapse. Entries are not trimmed, so
    // "2; 3" throws NumberFormatException.
    String[] result = attValue.split(DELIMITER);
    for (int i = 0; i < result.length; i++) {
      Integer dep = new Integer(result[i]);
      depList.add(dep);
    }
    return depList;
  }

  /**
   * @return get default data type
   */
  public int getDefualtDataType() {
	    return m_defualtDataType;
  }

  /**
   * @param resource resource number to test
   * @return boolean - return true if the given resource number map to know data type
   */
  public boolean isValidDataType(int resource) {
    return  m_dataTypes.containsKey(new Integer (resource));
  }

  /**
   * @return boolean - return true if the depends-on value map to exist data type
   */
  public boolean isDependensListValid() {
    // Stops at the first dependency that names no registered resource.
    for(Map.Entry<Integer, DataType> curDataType : m_dataTypes.entrySet()) {
      Set<Integer> curDep = curDataType.getValue().getDependencies();
      if (curDep != null) {
        for(Integer dep : curDep) {
          if(isValidDataType(dep) == false) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * @return boolean - return true if data types defintion is ligal
   */
  public boolean isValid() {
    return m_valid;
  }

  public HashMap<Integer, DataType> getDataTypes() {
    return m_dataTypes;
  }

  /**
   * For this table - give the data type value
   * @param table
   * @param resource
   */
  public void addTable(Table table, int resource) {
      // An unknown resource number is ignored without any message.
      if(m_dataTypes.containsKey(resource)) {
        m_dataTypes.get(resource).addTable(table);
      }
  }

  public Set<Table> getTables(int resource) {
    if(!m_dataTypes.containsKey(resource)) {
    }
    // The resource must be registered (see isValidDataType); otherwise get returns null and this
    // call throws NullPointerException.
    return m_dataTypes.get(resource).getTables();
  }

  /**
   * Add tech name that found in this ddml file
   * @param tech
   */
  public void addTechnology (String tech) {
    m_techArray.add(tech);
  }

}
