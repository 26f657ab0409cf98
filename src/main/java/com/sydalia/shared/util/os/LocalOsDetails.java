package com.sydalia.shared.util.os;

import java.io.File;

/**
 * Details of the operating system this JVM runs on.
 */
public class LocalOsDetails
{
	/**
	 * @return the separator of the parts of a file path ("/" or "\")
	 */
	public String getPathSeparator()
	{
		return File.separator;
	}
}
