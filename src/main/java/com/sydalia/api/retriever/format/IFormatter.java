package com.sydalia.api.retriever.format;

/**
 * Formats a retriever response; FormattersCache makes one of each class that formatters.xml names,
 * with the class's public no-argument constructor.
 */
public interface IFormatter
{
	/**
	 * @param formatInfoClass the class (an AFormatInfo) of the query-time rules of this formatter
	 */
	void setFormatInfoClass(Class<?> formatInfoClass);
}
