package com.sydalia.shared.retriever;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * This class holds data for filling holes. 
 * A hole is a period in a time axis with no raw data(e.g. days, hours). 
 * The filled period starts from the begining of 'fromValue' until the end of 'toValue' 
 * for summary level 'sumLevel' and axis 'axisColumn'.
 * <p> 
 * Hole filling data is described in an XML document appearing before the actual query.
 * Example of holes filling xml in meta-data tag;
 * &lt;holes-filling&gt;<br>
 *      &lt;from-value value='2006-10-01'/&gt;<br>
 *      &lt;to-value value='2006-11-03'/&gt;<br>
 * 	<br>
 *      &lt;summary-level value='H'/&gt; &lt;!-- summary-level: H,D,W,M --&gt;<br>
 * 	&lt;axis-column value='OBSERVATIONTIME'/&gt;<br>
 *      &lt;fill-value value='before'/&gt; &lt;!-- values can be a regular value or 'before', 'after' or 'avg' --&gt;<br>
 * &lt;/holes-filling&gt;<br>
 *
 */
public class HoleFillingData {

  /* Constant containing the default key for the fill value */
  public static final String DEFAULT_FILL_VLAUE = "__DEFAULT__";
	
  private String m_fromValue;
  private String m_toValue;
  private String m_sumLevel;
  private String m_axisColumn;
  /**
   * Maps a column name to its fill value. The DEFAULT_FILL_VLAUE key holds the value for columns
   * that are not listed. setFillValue can replace this table with the caller's own table, and then
   * both share one object.
   */
  private Hashtable<String, String> m_fillValues = new Hashtable<>();

  /**
   * At most one of these flags is true. Each is set only when the default fill value names that
   * method.
   */
  private boolean m_isBefore;
  private boolean m_isAfter;
  private boolean m_isAvg;

	/** 
	 * The logger
	 */
  protected static final Logger m_log = LogService.loadLogger("com.sydalia.shared.retriever", null, "IN", "INBA",null, null, false, null, null);

  /**
   * This constructor sets member variables according to the given parameters. The actual filling values of the summary level columns during the holes filling process are computed based on the given 'fillValue' parameter. The possible values are 'before', 'after', 'avg', or a fixed value (e.g. empty string, the number 0,...).
   * 
   * @param fromValue marks the beginning of the filled period
   * @param toValue marks the end of filled period
   * @param sumLevel the summary level of the summary level columns
   * @param axisColumn the summary columns' axis, e.g. OBSERVATIONDATE, OBSERVATIONTIME
   * @param fillValue the value of the summary level columns
   */
  public HoleFillingData(String fromValue, String toValue, String sumLevel, String axisColumn, String fillValue) {
    // The table starts with "N/A" as its default. setFillValue(String) then stores the given value
    // and sets the method flags.
    this(fromValue, toValue, sumLevel, axisColumn, (Hashtable)null);
    setFillValue(fillValue);
  }

  /**
   * This constructor is similar with the one above. this one allows the 'fillValues' parameters to be of type Hashtable
   * 
   * @param fromValue marks the beginning of the filled period
   * @param toValue marks the end of filled period
   * @param sumLevel the summary level of the summary level columns
   * @param axisColumn the summary columns' axis, e.g. OBSERVATIONDATE, OBSERVATIONTIME
   * @param fillValues a Hashtable containing column names as keys and values
   */
  public HoleFillingData(String fromValue, String toValue, String sumLevel, String axisColumn, Hashtable<String,String> fillValues) {
    m_fromValue = fromValue;
    m_toValue = toValue;
    m_sumLevel = sumLevel;
    m_axisColumn = axisColumn;
    
    // setFillValue parses the fillValue according to one off the defined values (before, after, avg) 
    setFillValue(fillValues);
  }
  
  /**
   * All fields stay null and the fill table stays empty, so getFillValue returns null until a
   * value is set. fromElement relies on this constructor.
   */
  public HoleFillingData() {
	  super();
  }


  /**
   * set 'fromValue' for the filled period
   * @param fromValue marks the begin of the filled period
   */
  public void setFromValue(String fromValue) {
    m_fromValue = fromValue;
  }

  /**
   * set 'toValue' for the filled period
   * @param toValue marks the end of filled period
   */
  public void setToValue(String toValue) {
    m_toValue = toValue;
  }

  /**
   * set 'fillValue' to be this value or use one of 'before', 'after' or 'avg' filling methods
   * @param fillValue can be a fixed value (e.g. empty string), 'before', 'after' or 'avg'. If this parameter is null, the value is set to "N/A".
   */
  public void setFillValue(String fillValue) {
    // A null value becomes "N/A". The table is then parsed again, so a method name like "before"
    // sets its flag and its stored default is replaced by "N/A".
    m_fillValues.put(DEFAULT_FILL_VLAUE, fillValue == null ? "N/A" : fillValue);
    setFillValue(m_fillValues);
  }

  
  /**
   * Sets the Hashtable containing the column names as keys and the fill value as key value. The key "__DEFAULT__" stands for the default value and is set to 'N/A' when it is missing or names a filling method
   * 
   * @param fillValues the column names as keys and the fill value as key value.
   */
  public void setFillValue(Hashtable<String,String> fillValues) {
	  // A null argument keeps the current table, but its default is overwritten with "N/A" and all
	  // method flags are cleared.
	  String fillValue = null;
	  if (fillValues != null)
	  {
		  // The caller's table is kept as is, not copied, and is modified below. Later changes the
		  // caller makes to it are seen here.
		  m_fillValues = fillValues;
		  fillValue = fillValues.get(DEFAULT_FILL_VLAUE);
	  }
	  	  
	  // Set the default fill value to "N/A" and define the isBefore/isAfter/isAvg flags
	  m_isBefore = false;
	  m_isAfter = false;
	  m_isAvg = false;

	  // use one of 'before', 'after' or 'avg' filling methods
	  if (fillValue != null && fillValue.equalsIgnoreCase("before")) {
		  m_isBefore = true;
	      m_fillValues.put(DEFAULT_FILL_VLAUE, "N/A");
	   }
	   else if (fillValue != null && fillValue.equalsIgnoreCase("after")) {
	     m_isAfter = true;
	     m_fillValues.put(DEFAULT_FILL_VLAUE, "N/A");
	   }
	   else if (fillValue != null && fillValue.equalsIgnoreCase("avg")) {
	     m_isAvg = true;
	     m_fillValues.put(DEFAULT_FILL_VLAUE, "N/A");
	   }
	   // set to default value
	   else if (fillValue == null) {
		   m_fillValues.put(DEFAULT_FILL_VLAUE, "N/A");
	   }
  }

  
  
  /**
   * set 'sumLevel' for filled period
   * @param sumLevel
   */
  public void setSumLevel(String sumLevel) {
    m_sumLevel = sumLevel;
  }

  /**
   * set 'axisColumn' for filled period
   * @param axisColumn
   */
  public void setAxisColumn(String axisColumn) {
    m_axisColumn = axisColumn;
  }

  /**
   * get 'fromValue' for filled period
   */
  public String getFromValue() {
    return m_fromValue;
  }

  /**
   * get 'toValue' for filled period
   */
  public String getToValue() {
    return m_toValue;
  }

  /**
   * get 'sumLevel' for filled period
   */
  public String getSumLevel() {
    return m_sumLevel;
  }

  /**
   * get 'axisColumn' for filled period
   */
  public String getAxisColumn() {
    return m_axisColumn;
  }

  /**
   * Returns the value that should be used for filling the hole
   * @param column the column name
   * @return the column's fill value, or the default fill value if the column has none
   */
  public String getFillValue(String column) {
	  // A column's own value wins over the default. Example: with {__DEFAULT__="0", CPU="-1"}, CPU
	  // gets "-1" and MEM gets "0".
	  String val = null;
	  if (m_fillValues != null)
	  {
		  val = m_fillValues.get(column);
	      if (val == null)
	    	  val = m_fillValues.get(DEFAULT_FILL_VLAUE);
	  }
	  return val;
  }
  
  public String getFillValue() {
	  return getFillValue(DEFAULT_FILL_VLAUE);
  }
  
  
  public Hashtable<String, String> getFillValues() { return m_fillValues; }
  
	/**
	 * Returns <code>true</code> if the fill value is 'before', which means
	 * the holes are filled with values found previous to it or
	 * <code>false</code>.
	 * <BR>Note, this property is only applicable if summary level columns where selected,
	 * and summary level column was chosen.
	 */
	public boolean isFillBefore() {return m_isBefore;}
  

	/**
	 * Returns <code>true</code> if the fill value is 'after', which means
	 * the holes are filled with values found after to it or
	 * <code>false</code>.
	 * <BR>Note, this property is only applicable if summary level columns where selected,
	 * and summary level column was chosen.
	 */
	public boolean isFillAfter() {return m_isAfter;}

	public boolean isFillAvg() {return m_isAvg;}
  
	

  /**
   * Returns null unless both the axis column and the summary level are set, even when dates or
   * fill values exist.
   */
  public Element toElement() {
    boolean newValue = false;
    Element elem = new Element("holes-filling");
    
    String defaultValue = null;
    
    // the element is returned only when summary-level and axis-column are set.
    if (m_axisColumn != null && m_sumLevel != null) {
      elem.addContent(new Element("axis-column")
          .setAttribute("value", m_axisColumn));
      elem.addContent(new Element("summary-level")
          .setAttribute("value", m_sumLevel));
      newValue = true;
    }

    if (m_fillValues != null) {
    	defaultValue = getFillValue();
    	
        // A method flag takes precedence over the default. When a method is set, the stored
        // default is "N/A", so the method name must be written here to survive a round trip
        // through fromElement.
        Element hfElem = new Element("fill-value");
    	// use one of 'before', 'after' or 'avg' filling methods
        if (m_isBefore) 
        	hfElem.setAttribute("value", "before");
        else if (m_isAfter)
        	hfElem.setAttribute("value", "after");
        else if (m_isAvg)
        	hfElem.setAttribute("value", "avg");
        else if (defaultValue != null)
            hfElem.setAttribute("value", defaultValue);

    	// Hashtable enumeration order is unspecified, so the order of the column children can
    	// change between runs.
    	Enumeration<String> columnsKeys = m_fillValues.keys();
    	while(columnsKeys.hasMoreElements())
    	{
    		String columnName = columnsKeys.nextElement();
    		// Each column becomes a child element named after that column, so a column name that
    		// is not a valid XML name makes the Element constructor throw.
    		if (!columnName.equals(DEFAULT_FILL_VLAUE))
    			hfElem.addContent(new Element(columnName).setText(m_fillValues.get(columnName)));
    	}
    	elem.addContent(hfElem);
    }

    if (m_fromValue != null) {
      elem.addContent(new Element("from-value").setAttribute("value", m_fromValue.toString()));
    }

    if (m_toValue != null) {
      elem.addContent(new Element("to-value").setAttribute("value", m_toValue.toString()));
    }

	return (newValue ? elem : null);
  }
  

  /**
   * A null element is ignored. Each child that is present replaces its field, and missing children
   * leave the current values in place.
   */
  public void fromElement(Element holeFillingElement) throws RetrieverXMLException{
    if (holeFillingElement != null) {

      Element e = holeFillingElement.getChild("from-value");
      if(e != null){
        // Only IllegalArgumentException is mapped to RetrieverXMLException. A missing value
        // attribute surfaces as NullPointerException.
        try{
          setFromValue(e.getAttribute("value").getValue());
        }catch(IllegalArgumentException iae){
          throw new RetrieverXMLException(RetrieverXMLException.toMessage(
			      m_log.getMSGTranslation("2050109", null, new Object[] { "from-value" }), e), iae);
        }
      }      
      
      e = holeFillingElement.getChild("to-value");
      if(e != null){
        try{
          setToValue(String.valueOf(e.getAttribute("value").getValue()));
        }catch(IllegalArgumentException iae){
          throw new RetrieverXMLException(RetrieverXMLException.toMessage(
			      m_log.getMSGTranslation("2050109", null, new Object[] { "to-value" }), e), iae);
        }
      }      
      
      e = holeFillingElement.getChild("summary-level");
      if (e != null) {
        setSumLevel(e.getAttribute("value").getValue());
      }

      e = holeFillingElement.getChild("axis-column");
      if (e != null) {
        setAxisColumn(e.getAttribute("value").getValue());
      }

      e = holeFillingElement.getChild("fill-value");
      if (e != null) {
    	Hashtable<String,String> ht = new Hashtable<>();
    	// The value attribute is optional. Without it no default is put in the table, and
    	// setFillValue stores "N/A".
    	String defaultFillValue = (e.getAttribute("value") == null ? null : e.getAttribute("value").getValue());
    	if (defaultFillValue != null)
    		ht.put(DEFAULT_FILL_VLAUE, defaultFillValue);
    	Iterator<Element> i = XMLUtility.getChildren(e).iterator();
    	while (i.hasNext())
    	{
    		Element item = i.next();
    		// Child element names are column names and their text is the fill value. If a name
    		// repeats, the last one wins.
    		ht.put(item.getName(), item.getText());
    	}
        // The new table fully replaces any earlier fill values; nothing is merged.
        setFillValue(ht);
      }
    }
  }
  
}
