package com.sydalia.shared.retriever;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.util.Hashtable;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * This class holds 'meta-data ' information, which is one of the three 
 * envelopes constructing the Retriever Protocol:
 * <p> 
 * &lt[outer-envelope]        <br>
 *      &lt[inner-envelope]   <br>
 *            &lt[meta-data]  <br>
 *             .                
 *            &lt[/meta-data] <br>
 *
 *          &lt[every-other-inner-envelope](e.g. query,query-text,export-data)<br>
 *              .
 *          &lt[/every-other-inner-envelope]
 *		
 *      &lt[/inner-envelope]  <br>
 * &lt[/outer-envelope]       <br>
 *
 * Currently the 'meta-data' tag holds the 'fetch-rows', 'skip-rows', 'timeout',
 * 'count-query' and 'holes-filling' tags.
 * <p>
 *
 * 'meta-data' info can be created using the class constructor, or by a builder-
 * pattern using the setXX functions or by reading the information from an XML 
 * document using the fromElement() method. The reverse operation can be done 
 * using the toELement() method.
 *
 */
public class MetaDataBuilder {

  /**
   * -1 means unset for each int field. toElement writes only values above -1, so 0 is written.
   */
  private int     m_fetchRows;
  private int     m_skipRows;
  private int     m_timeout;
  private boolean m_performCountQueries;

  private HoleFillingData  m_hfd;

	/** 
	 * The logger
	 */
  protected static final Logger m_log = LogService.loadLogger("com.sydalia.shared.retriever", null, "IN", "INBA",null, null, false, null, null);
  
  public MetaDataBuilder() {
	  m_fetchRows = -1;
	  m_skipRows = -1;
	  m_timeout = -1;
	  m_performCountQueries=false;
	  m_hfd = null;
  }
  
  /**
   * This constructor creates a 'meta-data'. 
   * fetch-rows and skip-rows created according to 'fetchRows', and 'skipRows'
   * parameters. if those parameters are -1, the corresponding tag
   * is left out of the element.
   * 
   * @param fetchRows number of rows to fetch
   * @param skipRows number of rows to skip
   * @param timeout the timeout
   */
  public MetaDataBuilder(int fetchRows, int skipRows, int timeout) {
    setFetchRows(fetchRows);
    setSkipRows(skipRows);
    setTimeout(timeout);
  }
  
  /**
   * This constructor creates a 'meta-data'. 
   * fetch-rows and skip-rows created according to 'fetchRows', and 'skipRows'
   * parameters. if those parameters are -1, the corresponding tag
   * is left out of the element.
   * 
   * @param fetchRows number of rows to fetch
   * @param skipRows number of rows to skip
   * @param timeout the timeout
   * @param hfd hole filling data
   */
  public MetaDataBuilder(int fetchRows, int skipRows, int timeout, HoleFillingData hfd) {
    setFetchRows(fetchRows);
    setSkipRows(skipRows);
    setTimeout(timeout);
    setHoleFillingData(hfd);
  }

  public void setFetchRows(int fetchRows) {
    m_fetchRows = fetchRows;
  }

  public void setSkipRows(int skipRows) {
    m_skipRows = skipRows;
  }

  public void setTimeout(int timeout) {
    m_timeout = timeout;
  }
  
  public void setPerformCountQueries(boolean performCountQueries){
	  m_performCountQueries=performCountQueries;
  }

  public void setHoleFillingData(HoleFillingData hfd) {
    m_hfd = hfd;
  }


  public int getFetchRows() {
    return m_fetchRows;
  }

  public int getSkipRows() {
    return m_skipRows;
  }

  public int getTimeout() {
    return m_timeout;
  }
  
  public boolean getPerformCountQueries(){
    return m_performCountQueries;
  }

  
  public String getFromValue() {
	  return (m_hfd != null ? m_hfd.getFromValue() : null);
  }

  public String getToValue() {
	  return (m_hfd != null ? m_hfd.getToValue() : null);
  }

  public String getSumLevel() {
	  return (m_hfd != null ? m_hfd.getSumLevel() : null);
  }
  
  public String getFillValue() {
	  return getFillValue(HoleFillingData.DEFAULT_FILL_VLAUE);
  }
  
  /**
   * Falls back to "N/A" when there is no hole-filling data or no value for the column, so this
   * never returns null.
   */
  public String getFillValue(String columnName) {
	  if (m_hfd != null && m_hfd.getFillValue(columnName) != null)
		  return m_hfd.getFillValue(columnName);
	  else
		  return "N/A";
  }
  
  public Hashtable<String, String> getFillValues() {
	  // Without hole-filling data, a new empty table is returned and changes to it are lost. With
	  // data, the live table is returned and changes affect it.
	  return (m_hfd != null ? m_hfd.getFillValues() : new Hashtable<>());
  }

  /**
   * True only for the listed summary-level codes, compared case-insensitively. A null or any other
   * code gives false.
   */
  public boolean isFillingDates() {
	    String sumLevel = getSumLevel();
		return sumLevel != null && (
				sumLevel.equalsIgnoreCase("S")
				|| sumLevel.equalsIgnoreCase("U")
				|| sumLevel.equalsIgnoreCase("V")
				|| sumLevel.equalsIgnoreCase("X")
				|| sumLevel.equalsIgnoreCase("Z")
				|| sumLevel.equalsIgnoreCase("T5")
				|| sumLevel.equalsIgnoreCase("T")
				|| sumLevel.equalsIgnoreCase("H")
				|| sumLevel.equalsIgnoreCase("G")
				|| sumLevel.equalsIgnoreCase("D")
				|| sumLevel.equalsIgnoreCase("W")
				|| sumLevel.equalsIgnoreCase("M"));
  }

  public boolean isFillBefore() {
	  return (m_hfd != null ? m_hfd.isFillBefore() : false);
  }

  public boolean isFillAfter() {
	  return (m_hfd != null ? m_hfd.isFillAfter() : false);
  }

  public boolean isFillAvg() {
	  return (m_hfd != null ? m_hfd.isFillAvg() : false);
  }

  public String getAxisColumn() {
	  return (m_hfd != null ? m_hfd.getAxisColumn() : null);
  }

  /**
   * Returns null when nothing would be written, so a builder with only default values produces no
   * meta-data element.
   */
  public Element toElement() {
    boolean newValue = false;

    Element metaData = new Element("meta-data");
    if (m_fetchRows > -1) {
      metaData.addContent(new Element("fetch-rows")
        .setAttribute("value", Integer.toString(m_fetchRows)));
      newValue = true;
    }

    if (m_skipRows > -1) {
      metaData.addContent(new Element("skip-rows")
        .setAttribute("value", Integer.toString(m_skipRows)));
      newValue = true;
    }
    if (m_timeout > -1) {
        metaData.addContent(new Element("timeout")
          .setAttribute("value", Integer.toString(m_timeout)));
        newValue = true;
      }
    if (m_performCountQueries) {
        metaData.addContent(new Element("count-query")
          .setAttribute("value", "true"));
        newValue = true;
      }

    // Hole-filling data counts only if it produces an element, which needs both the axis column
    // and the summary level.
    if (m_hfd != null) {
    	Element hfdElem = m_hfd.toElement();
    	if (hfdElem != null) {
    		metaData.addContent(hfdElem);
    		newValue = true;
    	}
    }

    return (newValue ? metaData : null);
  }

  /**
   * A null element is ignored, and missing children leave the current values. A child without a
   * value attribute throws NullPointerException, not RetrieverXMLException.
   */
  public void fromElement(Element metaDataElement) throws RetrieverXMLException {
    if (metaDataElement != null) {

      Element e = metaDataElement.getChild("fetch-rows");
  	  if (e != null) {
  		try {
  		  setFetchRows(e.getAttribute("value").getIntValue());
  		} catch (DataConversionException dce) {
  		  throw new RetrieverXMLException(RetrieverXMLException.toMessage(
  			m_log.getMSGTranslation("2050109", null, new Object[] { "fetch-rows" }), e), dce);
  		}
  	  }
        
      e = metaDataElement.getChild("skip-rows");
      if (e != null) {
        try {
          setSkipRows(e.getAttribute("value").getIntValue());
        } catch (DataConversionException dce) {
          throw new RetrieverXMLException(RetrieverXMLException.toMessage(
        	m_log.getMSGTranslation("2050109", null, new Object[] { "skip-rows" }), e), dce);
        }
      }

      e = metaDataElement.getChild("timeout");
      if (e != null) {
        try {
          setTimeout(e.getAttribute("value").getIntValue());
        } catch (DataConversionException dce) {
          throw new RetrieverXMLException(RetrieverXMLException.toMessage(
        	m_log.getMSGTranslation("2050109", null, new Object[] { "timeout" }), e), dce);
        }
      }
      
      e = metaDataElement.getChild("count-query");
      if (e != null) {
        try {
          // Text that JDOM cannot read as a boolean raises DataConversionException, which is
          // reported as RetrieverXMLException.
          setPerformCountQueries(e.getAttribute("value").getBooleanValue());
        } catch (DataConversionException dce) {
          throw new RetrieverXMLException(RetrieverXMLException.toMessage(
        	m_log.getMSGTranslation("2050109", null, new Object[] { "count-query" }), e), dce);
        }
      }
  	  
  	  e = metaDataElement.getChild("holes-filling");
	  if (e != null) {
	    // Any earlier hole-filling data is dropped, not merged.
	    m_hfd = new HoleFillingData();
	    m_hfd.fromElement(e);
	  }
	}
  }
}
