package com.sydalia.shared.registry;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The registry: a tree of XML files under products/i3fp/registry/ (relative to the working directory).
 * Key registry/A/B/C/... lives in the file A/B.xml, or in the longest such prefix of the key that is a file;
 * the rest of the key names nested elements under that file's root element (named like the file).
 * A leading or trailing '/' and File.separator in a key do not change the key.
 * All operations of this JVM are serialized on this class; a file is always written whole.
 */
public class QuickRegistry
{
	/** the folder that holds the registry files */
	static final String REGISTRY_DIR = "products/i3fp/registry";

	/** the first segment of every key */
	private static final String REGISTRY = "registry";

	private QuickRegistry()
	{
	}

	/**
	 * @return the trimmed text of the key's element, null when the key does not exist
	 */
	public static synchronized String getValue(String key) throws PssInternalException
	{
		Element e = find(key);
		return e == null ? null : e.getTextTrim();
	}

	/**
	 * @return true when the key's text is "true" (any case)
	 * @throws PssInternalException when the key does not exist
	 */
	public static synchronized boolean getValueBoolean(String key) throws PssInternalException
	{
		Element e = find(key);
		if (e == null)
		{
			throw notFound(key);
		}
		return Boolean.valueOf(e.getTextTrim()).booleanValue();
	}

	/**
	 * Sets the text of the key's element, creating the missing elements; when no file holds any prefix
	 * of the key, the file of the key's parent is created.
	 */
	public static synchronized void setValue(String key, String value) throws PssInternalException
	{
		String[] segments = split(key);
		int fileLength = fileLength(segments);
		Document doc;
		if (fileLength == 0)
		{
			if (segments.length < 2)
			{
				throw new PssInternalException("No registry file can hold the key " + key);
			}
			fileLength = segments.length - 1;
			doc = new Document(new Element(segments[fileLength - 1]));
		}
		else
		{
			doc = readXml(registryFile(segments, fileLength));
		}
		makeElements(doc.getRootElement(), segments, fileLength).setText(value);
		writeXml(doc, registryFile(segments, fileLength));
	}

	public static void setValue(String key, boolean value) throws PssInternalException
	{
		setValue(key, String.valueOf(value));
	}

	/**
	 * @return a detached copy of the key's element (for a file key, the file's root element)
	 * @throws PssInternalException when the key does not exist or the registry cannot be read
	 */
	public static synchronized Element getTree(String key) throws PssInternalException
	{
		Element e = find(key);
		if (e == null)
		{
			throw notFound(key);
		}
		return (Element) e.clone();
	}

	/**
	 * As getTree(key), also keeping a copy of the tree in backupFile; when the registry cannot be read,
	 * the copy kept in backupFile is returned instead.
	 */
	public static synchronized Element getTree(String key, String backupFile) throws PssInternalException
	{
		Element e;
		try
		{
			e = find(key);
		}
		catch (PssInternalException pe)
		{
			File backup = new File(backupFile);
			if (!backup.isFile())
			{
				throw pe;
			}
			return readXml(backup).detachRootElement();
		}
		if (e == null)
		{
			throw notFound(key);
		}
		writeXml(new Document((Element) e.clone()), new File(backupFile));
		return (Element) e.clone();
	}

	/**
	 * Makes the key exist: the missing elements are created in the file that holds a prefix of the key,
	 * or, when there is none, the key becomes a file (and its folders are created).
	 */
	public static synchronized void createDir(String key) throws PssInternalException
	{
		String[] segments = split(key);
		if (segments.length == 0)
		{
			throw new PssInternalException("No registry file can hold the key " + key);
		}
		int fileLength = fileLength(segments);
		if (fileLength == 0)
		{
			writeXml(new Document(new Element(segments[segments.length - 1])), registryFile(segments, segments.length));
		}
		else if (find(key) == null)
		{
			Document doc = readXml(registryFile(segments, fileLength));
			makeElements(doc.getRootElement(), segments, fileLength);
			writeXml(doc, registryFile(segments, fileLength));
		}
	}

	/**
	 * Removes the key: the file for a file key, else the element. A key that does not exist is left as it is.
	 */
	public static synchronized void delete(String key) throws PssInternalException
	{
		String[] segments = split(key);
		int fileLength = fileLength(segments);
		if (fileLength == 0)
		{
			return;
		}
		File file = registryFile(segments, fileLength);
		if (fileLength == segments.length)
		{
			if (!file.delete())
			{
				throw new PssInternalException("Cannot delete the registry file " + file.getPath());
			}
			return;
		}
		Document doc = readXml(file);
		Element e = findElement(doc.getRootElement(), segments, fileLength);
		if (e != null)
		{
			e.detach();
			writeXml(doc, file);
		}
	}

	/**
	 * @return the segments of the key after "registry"
	 * @throws PssInternalException when the key does not start with "registry"
	 */
	static String[] split(String key) throws PssInternalException
	{
		String path = key.replace(File.separatorChar, '/').replace('\\', '/');
		List<String> segments = new ArrayList<String>();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].length() > 0)
			{
				segments.add(parts[i]);
			}
		}
		if (segments.isEmpty() || !segments.get(0).equals(REGISTRY))
		{
			throw new PssInternalException("Not a registry key: " + key);
		}
		segments.remove(0);
		return segments.toArray(new String[segments.size()]);
	}

	/**
	 * @return the key's element in its file (not a copy), null when the key does not exist
	 */
	static Element find(String key) throws PssInternalException
	{
		String[] segments = split(key);
		int fileLength = fileLength(segments);
		if (fileLength == 0)
		{
			return null;
		}
		Document doc = readXml(registryFile(segments, fileLength));
		return findElement(doc.getRootElement(), segments, fileLength);
	}

	static PssInternalException notFound(String key)
	{
		return new PssInternalException("The registry key " + key + " does not exist");
	}

	static Document readXml(File file) throws PssInternalException
	{
		try
		{
			return new SAXBuilder().build(file);
		}
		catch (JDOMException e)
		{
			throw new PssInternalException("Cannot parse " + file.getPath(), e);
		}
		catch (IOException e)
		{
			throw new PssInternalException("Cannot read " + file.getPath(), e);
		}
	}

	/**
	 * Writes the document whole: to a temporary file beside the file, then renamed over it.
	 */
	static void writeXml(Document doc, File file) throws PssInternalException
	{
		File dir = file.getAbsoluteFile().getParentFile();
		File tmp = null;
		try
		{
			dir.mkdirs();
			tmp = File.createTempFile(file.getName(), ".tmp", dir);
			OutputStream out = new FileOutputStream(tmp);
			try
			{
				Format format = Format.getPrettyFormat().setIndent("\t").setTextMode(Format.TextMode.TRIM_FULL_WHITE);
				new XMLOutputter(format).output(doc, out);
			}
			finally
			{
				out.close();
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e)
		{
			if (tmp != null)
			{
				tmp.delete();
			}
			throw new PssInternalException("Cannot write " + file.getPath(), e);
		}
	}

	/**
	 * @return how many leading segments name the file that holds the key, 0 when no file does
	 */
	private static int fileLength(String[] segments)
	{
		for (int length = segments.length; length > 0; length--)
		{
			if (registryFile(segments, length).isFile())
			{
				return length;
			}
		}
		return 0;
	}

	private static File registryFile(String[] segments, int length)
	{
		StringBuilder path = new StringBuilder(REGISTRY_DIR);
		for (int i = 0; i < length; i++)
		{
			path.append('/').append(segments[i]);
		}
		return new File(path.append(".xml").toString());
	}

	private static Element findElement(Element root, String[] segments, int from)
	{
		Element e = root;
		for (int i = from; i < segments.length && e != null; i++)
		{
			e = e.getChild(segments[i]);
		}
		return e;
	}

	private static Element makeElements(Element root, String[] segments, int from)
	{
		Element e = root;
		for (int i = from; i < segments.length; i++)
		{
			Element child = e.getChild(segments[i]);
			if (child == null)
			{
				child = new Element(segments[i]);
				e.addContent(child);
			}
			e = child;
		}
		return e;
	}
}
