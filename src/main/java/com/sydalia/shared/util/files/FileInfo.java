package com.sydalia.shared.util.files;

/**
 * One entry of a folder listing made by FilesHandler; the listing's callers use only its name
 * (the key under which Files holds it).
 */
public class FileInfo
{
	FileInfo()
	{
	}
}
