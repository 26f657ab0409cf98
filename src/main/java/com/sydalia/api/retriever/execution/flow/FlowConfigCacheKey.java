/*
 * Cache key that identifies a flow configuration by product identifier alone; equality, ordering
 * and toString all use only that identifier.
 */
package com.sydalia.api.retriever.execution.flow;

import com.sydalia.api.retriever.ARetrieverConfigCacheKey;

public class FlowConfigCacheKey
    extends ARetrieverConfigCacheKey
{

    /**
     * Class constructor
     * 
     * @param productId product identifier
     */
    public FlowConfigCacheKey(String productId)
    {
            super(productId);
    }
    
    
    /**
     * Overriding equals() method
     */
    public boolean equals(Object otherObject)
    {
        // A key of any other class is never equal, even with the same product id.
        if(otherObject instanceof FlowConfigCacheKey)
        {
            FlowConfigCacheKey otherKey = (FlowConfigCacheKey) otherObject;
            return (getProductId().equals(otherKey.getProductId()));
        }

        return false;

    }
    
    public int compareTo(Object otherObject) {
        // Throws ClassCastException when given another type, because the cast runs before any
        // comparison.
        FlowConfigCacheKey otherKey = (FlowConfigCacheKey) otherObject;   

        return getProductId().compareTo (otherKey.getProductId());

    }    
      
    public String toString() {
        return getProductId ()  ;

    }    

}
