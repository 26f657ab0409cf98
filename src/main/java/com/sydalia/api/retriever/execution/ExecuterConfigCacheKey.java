/*
 * Identifies a cached entry by product ID, held by the superclass, together with a datasource
 * name, so one product can own a separate entry per datasource. Equality needs both to match, and
 * ordering sorts by product ID first, then by datasource.
 */
package com.sydalia.api.retriever.execution;

import com.sydalia.api.retriever.ARetrieverConfigCacheKey;

public class ExecuterConfigCacheKey extends ARetrieverConfigCacheKey {

	private String m_datasource = null;
	
	public ExecuterConfigCacheKey(String productId, String datasource) {
		super(productId);
		m_datasource = datasource;
	}

	public String getDatasource() {
		return m_datasource;
	}

	public void setDatasource(String m_datasource) {
		this.m_datasource = m_datasource;
	}
	
	public boolean equals(Object otherObject) {
		
		if ( otherObject instanceof ExecuterConfigCacheKey) {
			
			ExecuterConfigCacheKey otherKey = (ExecuterConfigCacheKey) otherObject;
			// Both fields must be non-null on this key, or the equals calls throw
			// NullPointerException.
			return ((this.getProductId().equals(otherKey.getProductId())) && (m_datasource.equals(otherKey.getDatasource())));
		}
		
		return false;
	}
	
	public int compareTo(Object otherObject) {
		
		ExecuterConfigCacheKey otherKey = (ExecuterConfigCacheKey) otherObject;
		final int rc = this.getProductId().compareTo(otherKey.getProductId());
		
		// Only a tie on product ID reaches here: for keys ("psai","db") and ("psai","web"), the
		// datasource comparison decides and returns a negative value.
		if (rc == 0) {
			return m_datasource.compareTo(otherKey.getDatasource());
		}
		
		return rc;
	}

}
