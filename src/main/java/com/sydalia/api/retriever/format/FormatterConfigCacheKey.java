package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.ARetrieverConfigCacheKey;

/**
 * This is a <code>FormatterConfigCacheKey</code> key class used by the
 * <code>FormattersCache</code> cache.
 * 
 * It consists of 2 different parts:
 * 
 * product ID; and
 * Formatter Type
 */
public class FormatterConfigCacheKey
    extends ARetrieverConfigCacheKey
{
    /**
     * Second part of the key. FormattersCache stores and looks it up lower-cased, so formatter
     * names match regardless of case.
     */
    private String m_formatterType = null;

    /**
     * Class constructor
     * 
     * @param productId product identifier
     * @param formatterType formatter type 
     */
    public FormatterConfigCacheKey(String productId, String formatterType)
    {
            super(productId);
            m_formatterType = formatterType;
    }
    
    /**
     * Method retrieves formatter type for the key
     * 
     * @return formatter type
     */
    public String getFormatterType()
    {
        return m_formatterType;
    }
    
    /**
     * Method updates formatter type for the key
     */
    public void setFormatterType(String formatterType)
    {
        // Changing the type of a key already stored in a cache changes what it equals, so set it
        // before the key is stored.
        m_formatterType = formatterType;
    }
    
    /**
     * Overriding equals() method
     */
    public boolean equals(Object otherObject)
    {
        if(otherObject instanceof FormatterConfigCacheKey)
        {
            FormatterConfigCacheKey otherKey = (FormatterConfigCacheKey) otherObject;
            // Both product ID and formatter type must match.
            return (getProductId().equals(otherKey.getProductId()) && 
                    m_formatterType.equals(otherKey.getFormatterType()));
        }

        return false;

    }
    
    /**
     * Orders by product ID first, then by formatter type; for example ("a","x") sorts before
     * ("b","a"). Passing another key type throws ClassCastException.
     */
    public int compareTo(Object otherObject) {
        FormatterConfigCacheKey otherKey = (FormatterConfigCacheKey) otherObject;   

        int rc =  getProductId().compareTo (otherKey.getProductId());
        if (rc == 0) {
            rc = m_formatterType.compareTo (otherKey.getFormatterType());
        }    
     
        return rc;

    }    

}
