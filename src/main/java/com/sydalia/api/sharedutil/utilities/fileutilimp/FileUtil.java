package com.sydalia.api.sharedutil.utilities.fileutilimp;

import java.io.File;

/**
 * File helpers of the api parts.
 */
public class FileUtil
{
	public static boolean isFileExists(String path)
	{
		return new File(path).exists();
	}
}
