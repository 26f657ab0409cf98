package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.RetrieverConfig;
import com.sydalia.api.retriever.RetrieverConfigurationsCache;
import com.sydalia.api.retriever.query.InfoObject;
import com.sydalia.api.retriever.utils.Utils;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * This class is a query-time formatter rule for "holesfiller" formatter. 
 */
public class HolesFillerFormatInfo
    extends AFormatInfo
{   
    /**
     * Slots in each two-element String array held in m_duplicatedFields: slot 0 is the column key,
     * slot 1 its fill value.
     */
    public static int COLUMN_NAME_INDEX = 0;
    public static int COLUMN_FILL_VALUE_INDEX = 1;


    private String m_columnName;
    private String m_minValue;
    private String m_maxValue;
    private String m_stepValue;
    private int m_dataType;
    private boolean m_ascOrder = true;
    /**
     * Kept in step with m_dataType by setDataType rather than set on its own.
     */
    private boolean m_isDynamic = false;
    
    private ArrayList <Object> m_duplicatedFields = new ArrayList <Object> ();

    public InfoObject createCopy ()
    {
        HolesFillerFormatInfo cloned = new HolesFillerFormatInfo();
        
        cloned.m_columnName      = this.m_columnName;
        cloned.m_minValue        = this.m_minValue;
        cloned.m_maxValue        = this.m_maxValue;
        cloned.m_stepValue       = this.m_stepValue;
        cloned.m_dataType        = this.m_dataType;
        cloned.m_ascOrder        = this.m_ascOrder; 
        cloned.m_isDynamic       = this.m_isDynamic;
        
        // The clone starts with its own new list object, so it never shares this instance's list
        // reference; both lists are handed to Utils.createCopyArrayList.
        Utils.createCopyArrayList(this.m_duplicatedFields, cloned.m_duplicatedFields);
 
        return cloned;
    }
    
    public String getColumnName ()
    {
        return this.m_columnName;
    }
    
    public String getMinValue ()
    {
        return this.m_minValue;
    }
    
    public String getMaxValue ()
    {
        return this.m_maxValue;
    }

    public String getStepValue ()
    {
        return this.m_stepValue;
    }

    public boolean getAscOrder ()
    {
        return this.m_ascOrder;
    }

    public int getDataType ()
    {
        return this.m_dataType;
    }
    
    public boolean getIsDynamic ()
    {
        return this.m_isDynamic;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList <Object> getDuplicatedFields ()
    {
        return this.m_duplicatedFields;
    }

    public void setColumnName (String columnName)
    {
        this.m_columnName = columnName;
    }
    
    public void setMinValue (String minValue)
    {
        this.m_minValue = minValue;
    }
    
    public void setMaxValue (String maxValue)
    {
        this.m_maxValue = maxValue;
    }
    
    public void setStepValue (String stepValue)
    {
        this.m_stepValue = stepValue;
    }

    public void setAscOrder (boolean ascOrder)
    {
        this.m_ascOrder = ascOrder;
    }

    /**
     * Stores the given reference as-is, so later changes by the caller show up here.
     */
    public void setDuplicatedFields (ArrayList <Object> duplicatedFields)
    {
        this.m_duplicatedFields = duplicatedFields;
    }

    /**
     * Example: setDataType(1) makes the info non-dynamic; setDataType(3), or any value other than
     * 1, makes it dynamic.
     */
    public void setDataType (int datatype)
    {
        this.m_dataType = datatype;
        if (this.m_dataType == 1)
            this.m_isDynamic = false;
        else
            this.m_isDynamic = true;
    }

    public String getDateSummaryLevel(String productId)
    {
        String level = null;
        // m_stepValue must already be set, as parseFromXml does, or this call throws
        // NullPointerException.
        if (m_stepValue.equalsIgnoreCase("T"))
        {
            // For step "T" the level is the product's time slice type; any other step, such as
            // "1", is returned unchanged as the level.
            RetrieverConfig retrieverConfig = RetrieverConfigurationsCache.getRetrieverConfig(productId);
            level = retrieverConfig.getTimeSliceType();
        }
        else
            level = m_stepValue;
        
        return level;
    }

    public String dump (int Indent)
    {
       return "";
    }

    /**
     * Method parses various tag-specific information from xml
     * 
     * @param queryFormatterElement query formatter xml element 
     * @return true if parsed xml is properly formatted
     */
    public boolean parseFromXml(Element queryFormatterElement)
    {
        boolean isValid = true;

        // Unit datatype "T" selects data type 1; anything else selects
        // data type 3 with a step value of "1".

        String unitType = queryFormatterElement.getAttributeValue ("unit-datatype");
        // The match ignores case, so "t" also selects data type 1. A missing attribute falls to
        // the else branch, giving data type 3, dynamic, step "1".
        if  (unitType != null && unitType.equalsIgnoreCase ("T")) {
            setDataType (1);
            setStepValue("T");
        } else {
            setDataType (3);
            setStepValue("1");
        }
        
        String aixColumn = queryFormatterElement.getAttributeValue("column");
        // A missing column attribute only makes the result false; duplicates are still parsed, and
        // data type and step stay set.
        if(aixColumn != null)
        {
            String holesColumnName = queryFormatterElement.getAttributeValue("column");
            setColumnName (holesColumnName); 
        }
        else
        {
            isValid = false;  // mark error 
        }

        Element duplicatesElement = queryFormatterElement.getChild("duplicates");
        if (duplicatesElement != null) {
            List <?> cols = (List <?>) duplicatesElement.getChildren("column");
            if (cols != null) {
                String [] dupColumn = new String [2];
                ArrayList <Object> colList = new ArrayList <Object> (cols.size());
                
                for (int i=0; i < cols.size(); i++) {
                    // A fresh array per iteration is needed because colList keeps array
                    // references; reusing one array would leave every entry holding the last
                    // column's values.
                    dupColumn = new String [2];
                    dupColumn [COLUMN_NAME_INDEX] = ((Element)cols.get(i)).getAttributeValue("key");
                    dupColumn [COLUMN_FILL_VALUE_INDEX] = ((Element)cols.get(i)).getAttributeValue("fill-value");
                    Logger.finest("Hole filling duplicate method: " + dupColumn [COLUMN_FILL_VALUE_INDEX]  +  " for " + dupColumn [COLUMN_NAME_INDEX], null);
                    // Columns without a key, or with an empty key, are dropped; a missing
                    // fill-value is kept as null in slot 1.
                    if (dupColumn [COLUMN_NAME_INDEX] != null && dupColumn [COLUMN_NAME_INDEX].length() > 0) {
                        colList.add (dupColumn); 
                    }
                }
                // The current list is replaced only when at least one keyed column was found, so a
                // duplicates element with no usable columns leaves the earlier list in place.
                if (colList.size() > 0) {
                    setDuplicatedFields (colList);
                }
            }
        }
        
        return isValid;
    }
    
    
}
