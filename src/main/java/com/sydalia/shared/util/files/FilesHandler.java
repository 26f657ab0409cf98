package com.sydalia.shared.util.files;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Hashtable;

/**
 * The file service of a focal point. The focal points run on this machine, so the service reads
 * the local files, paths being relative to the working directory (the i3 root); a host that is
 * not this machine is refused.
 */
public class FilesHandler
{
	/**
	 * @param serverAlias the host of the focal point
	 */
	public FilesHandler(String serverAlias) throws PssInternalException
	{
		checkLocal(serverAlias);
	}

	/**
	 * @param host the host of the focal point
	 * @param port its port (not needed to read local files)
	 */
	public FilesHandler(String host, int port) throws PssInternalException
	{
		checkLocal(host);
	}

	/**
	 * @return the entries of the folder dir
	 */
	public Files listFiles(String dir) throws PssInternalException
	{
		File[] entries = new File(dir).listFiles();
		if (entries == null)
		{
			throw new PssInternalException("cannot list the folder " + dir);
		}
		Hashtable<String, FileInfo> files = new Hashtable<String, FileInfo>();
		for (int i = 0; i < entries.length; i++)
		{
			files.put(entries[i].getName(), new FileInfo());
		}
		return new Files(files);
	}

	public InputStream getFileInputStream(String fileName) throws PssInternalException
	{
		try
		{
			return new FileInputStream(fileName);
		}
		catch (FileNotFoundException e)
		{
			throw new PssInternalException("cannot read the file " + fileName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the space left to this program on the disk of path, in kilobytes
	 */
	public long freeSpaceKilobytes(String path) throws PssInternalException
	{
		File file = new File(path);
		if (!file.exists())
		{
			throw new PssInternalException("no such file or folder " + path);
		}
		return file.getUsableSpace() / 1024;
	}

	private static void checkLocal(String host) throws PssInternalException
	{
		try
		{
			InetAddress address = InetAddress.getByName(host);
			if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null)
			{
				return;
			}
		}
		catch (IOException e)
		{
			throw new PssInternalException("unknown host " + host + ": " + e.getMessage(), e);
		}
		throw new PssInternalException("the file service of " + host + " is not on this machine");
	}
}
