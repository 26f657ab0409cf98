package com.sydalia.api.pwdataload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

/**
 * Handles the PW data files after their load, so that none is loaded twice: a file loaded is deleted with
 * its token file; a file that failed gets the error extension (in the error folder of its kind, when it has
 * one) and its token file is deleted. A file is named by its data file name, in a folder of FileTypesHolder.
 */
public class LoadedFilesHandler
{
	/**
	 * @return false when there is no such data file or it or its token could not be deleted
	 */
	public boolean handleFineFiles(String fileName)
	{
		FileExtensions fileType = getFileType(fileName);
		if (fileType == null)
		{
			return false;
		}
		File dataFile = new File(fileType.dirPath, fileName);
		return getTokenFile(fileType, fileName).delete() & dataFile.delete();
	}

	/**
	 * @return false when there is no such data file or its token could not be deleted
	 * @throws IOException when the data file cannot be renamed
	 */
	public boolean handleFailLoad(String fileName) throws IOException, PWDataLoadException
	{
		FileExtensions fileType = getFileType(fileName);
		if (fileType == null)
		{
			return false;
		}
		String errorDir = (fileType.errorDirPath == null || fileType.errorDirPath.equals("")) ? fileType.dirPath : fileType.errorDirPath;
		String errorName = fileName.substring(0, fileName.length() - fileType.dataFileExt.length()) + fileType.errorFileExt;
		Files.move(new File(fileType.dirPath, fileName).toPath(), new File(errorDir, errorName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return getTokenFile(fileType, fileName).delete();
	}

	/**
	 * @return the kind of files whose folder holds the data file, null when none does
	 */
	private FileExtensions getFileType(String fileName)
	{
		Iterator<FileExtensions> fileTypes = FileTypesHolder.getInstance().getIterator();
		while (fileName != null && fileTypes.hasNext())
		{
			FileExtensions fileType = fileTypes.next();
			if (fileName.endsWith(fileType.dataFileExt) && new File(fileType.dirPath, fileName).isFile())
			{
				return fileType;
			}
		}
		return null;
	}

	private File getTokenFile(FileExtensions fileType, String fileName)
	{
		return new File(fileType.dirPath, fileName.substring(0, fileName.length() - fileType.dataFileExt.length()) + fileType.sigFileExt);
	}
}
