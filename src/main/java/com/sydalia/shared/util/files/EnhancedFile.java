package com.sydalia.shared.util.files;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A text file (UTF-8) written or read as a whole.
 */
public class EnhancedFile
{
	private final File m_file;

	public EnhancedFile(String path)
	{
		this(new File(path));
	}

	public EnhancedFile(File file)
	{
		m_file = file;
	}

	/**
	 * Creates the file (and its missing folders) with the data, replacing what it held.
	 */
	public void createWithData(String data) throws PssInternalException
	{
		createWithData(data, false);
	}

	/**
	 * Writes the data to the file, creating it (and its missing folders) when it does not exist.
	 * @param append true to add the data at the end of the file, false to replace its content
	 */
	public void createWithData(String data, boolean append) throws PssInternalException
	{
		File parent = m_file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
		{
			throw new PssInternalException("Unable to create the folder " + parent);
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(m_file, append), StandardCharsets.UTF_8))
		{
			writer.write(data);
		}
		catch (IOException e)
		{
			throw new PssInternalException("Unable to write the file " + m_file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the whole content of the file
	 */
	public String getAllData() throws PssInternalException
	{
		try
		{
			return new String(Files.readAllBytes(m_file.toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new PssInternalException("Unable to read the file " + m_file + ": " + e.getMessage(), e);
		}
	}
}
