/*
 * Describes one PW file type: its data, signal, state, error and old-file extensions, given
 * without a leading dot, and its data and error directories. CommonDataLoader.getFiles finds
 * signal files by dirPath and sigFileExt, then swaps sigFileExt for dataFileExt to reach each data
 * file.
 */
package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.utilities.fileutilimp.FileUtil;

/**
 * FileExtensions class defines the different extensions of the PW files that handled.
 *
 */
public class FileExtensions 
{
	public String dataFileExt = "psat";
	public String sigFileExt = "psok";
	public String stateFileExt = "psst";
	public String errorFileExt = "pser";
	public String oldFileExt = "pold";
	public String dirPath = null;
	public String errorDirPath = null;
	
	public FileExtensions(String dataFileExt, String sigFileExt, String stateFileExt, String errorFileExt, String oldFileExt, String dirPath, String errorDirPath)
	{
		this.dataFileExt = dataFileExt;
		this.sigFileExt = sigFileExt;
		this.stateFileExt = stateFileExt;
		this.errorFileExt = errorFileExt;
		this.oldFileExt = oldFileExt;
		this.dirPath = dirPath;
		this.errorDirPath = errorDirPath;
	}
	
	/**
	 * Keeps the default extensions and leaves both directories null.
	 */
	public FileExtensions()
	{	
	}
	
	public boolean isDataFilesDirExist()
	{
		return FileUtil.isFileExists(dirPath);		
	}
	
	public boolean isErrorFilesDirExist()
	{
		// An unset error directory, null or empty, counts as present; otherwise the path must
		// exist.
		return ((errorDirPath == null || errorDirPath.equals("")) || (errorDirPath != null && FileUtil.isFileExists(errorDirPath)));
	}
	public String getDataFileExt() {
		return dataFileExt;
	}
	
	public String getDirPath() {
		return dirPath;
	}
	public String getErrorDirPath() {
		return errorDirPath;
	}
	public String getErrorFileExt() {
		return errorFileExt;
	}
	public String getOldFileExt() {
		return oldFileExt;
	}
	public String getSigFileExt() {
		return sigFileExt;
	}
	public String getStateFileExt() {
		return stateFileExt;
	}
}
