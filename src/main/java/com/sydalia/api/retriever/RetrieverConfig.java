package com.sydalia.api.retriever;

import org.jdom.Element;

/**
 * The retriever configuration of one product, as its registry tree
 * registry/products/&lt;product&gt;/retriever/ gives it.
 */
public class RetrieverConfig
{
	private String m_timeSliceType;

	public RetrieverConfig(Element config)
	{
		m_timeSliceType = config.getChildTextTrim("time-slice-type");
	}

	/**
	 * @return the summary level of the product's time slices (e.g. "T")
	 */
	public String getTimeSliceType()
	{
		return m_timeSliceType;
	}
}
