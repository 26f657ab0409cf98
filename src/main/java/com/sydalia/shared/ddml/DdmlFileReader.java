/*
 * Parses a DDML XML document with a named SAX driver into a Tables model, then prints either
 * DBMS-specific DDL or a validity message to a PrintStream. Input comes from a local file, from an
 * InputStream, or from a file fetched through FilesHandler from a routed server, with a fallback
 * to the local file when routing fails. When a substitution map is given, each line is first
 * rewritten by replacing %%key%% placeholders before parsing. Tables must be built before
 * read(PrintStream), which uses the last Tables built; silentRead builds without printing so that
 * getTables can be used.
 */
package com.sydalia.shared.ddml;

import com.sydalia.shared.communication.AliasTranslator;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class reads in a XML file in DDML format, via SAX, and writes out DDL
 * (Data Definition Language) code to a given PrintStream (stdout, for example).
 * 
 */
public class DdmlFileReader
{
	private Tables tables;
	private boolean inScript;
	
	/**
	 * Static, so every reader shares it: each constructor overwrites it, and main can change it
	 * after construction.
	 */
	public static String dbms;
	
	/**
	 * Both constructors set this to true whatever usePartitions says; that argument only goes to
	 * the static partitionEnabled.
	 */
	private boolean usePartition;
	private String version;
	private String delimiter;
	private String indentation;
	
	/**
	 * Null for the constructor without substitutions, which makes buildTables parse the input
	 * unchanged; keySet is set only when this map is non-null.
	 */
	private Map<String, String> substitutions;
	private Set<String> keySet;
	
	public static boolean partitionEnabled = true;
	public static boolean partitionViewEnabled = true;
	
	private String m_installationType = null;
	
	public static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";
	
	private String m_saxDriverClass;
	
	public DdmlFileReader(String saxDriverClass, String dbmsType, boolean usePartitions, String installationType, String dbmsVersion)
	{
		
		tables = null;
		inScript = true;
		dbms = dbmsType;
		version = dbmsVersion;
		usePartition = true;
		delimiter = "\n";
		indentation = "\t";
		m_saxDriverClass = saxDriverClass;
		
		substitutions = null;
		
		partitionEnabled = usePartitions;
		m_installationType = installationType;
	}
	
	/**
	 * inputSubstitutions must not be null, because its key set is taken at once.
	 */
	public DdmlFileReader(String saxDriverClass, Map<String, String> inputSubstitutions, String dbmsType, boolean usePartitions, String installationType, String dbmsVersion)
	{
		
		tables = null;
		inScript = true;
		dbms = dbmsType;
		version = dbmsVersion;
		usePartition = true;
		delimiter = "\n";
		indentation = "\t";
		m_saxDriverClass = saxDriverClass;
		
		substitutions = inputSubstitutions;
		keySet = substitutions.keySet();
		
		partitionEnabled = usePartitions;
		m_installationType = installationType;
	}
	
	/**
	 * The new Tables instance replaces any previous one. With substitutions, the file is read
	 * through getSubstituted and parsed from the rewritten text.
	 */
	private void buildTables(File file, PrintStream out) throws IOException, JDOMException, ConnectionPoolException
	{
		String fileName = file.getName();
		
		// Instantiate the supplied SAXParser:
		if (substitutions == null)
		{
			Document doc = new SAXBuilder(m_saxDriverClass).build(file);
			tables = new Tables(doc, out, dbms, version);
			tables.setOriginFilename(fileName);
		}
		else
		{
			Document doc = (new SAXBuilder(m_saxDriverClass)).build(getSubstituted(file));
			tables = new Tables(doc, out, substitutions, dbms, version);
			tables.setOriginFilename(fileName);
		}
	}
	
	/**
	 * Same as the File variant, except that the origin name comes from the caller, since a stream
	 * carries no name.
	 */
	private void buildTables(InputStream in, PrintStream out, String fileLastName) throws IOException, JDOMException, ConnectionPoolException
	{
		
		// Instantiate the supplied SAXParser:
		if (substitutions == null)
		{
			Document doc = new SAXBuilder(m_saxDriverClass).build(in);
			tables = new Tables(doc, out, dbms, version);
		}
		else
		{
			Document doc = (new SAXBuilder(m_saxDriverClass)).build(getSubstituted(in));
			tables = new Tables(doc, out, substitutions, dbms, version);
		}
		tables.setOriginFilename(fileLastName);
	}
	
	public void read(File file, PrintStream out) throws IOException, JDOMException, ConnectionPoolException
	{
		buildTables(file, out);
		read(out);
	}
	
	public void read(InputStream in, PrintStream out, String lastFileName) throws IOException, JDOMException, ConnectionPoolException
	{
		buildTables(in, out, lastFileName);
		
		read(out);
	}
	
	/**
	 * Requires tables to have been built. DDL is generated only when both dbms and version are
	 * set; otherwise a valid document prints only "DDML file is valid." After generation,
	 * SyntaxParser rewrites embedded commands for the DBMS and version, and any failure there
	 * surfaces as an IOException.
	 */
	public void read(PrintStream out) throws IOException, JDOMException
	{
		String statements = "";
		
		if (tables.isValid())
		{
			if (dbms != null && version != null)
			{
				statements = tables.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript, m_installationType);
				
				try
				{
					
					SyntaxParser parser = new SyntaxParser();
					
					statements = parser.substitutePresCommands(statements, dbms, version);
					
				}
				
				catch (Exception e)
				{
					e.printStackTrace();
					throw new IOException(e.toString());
				}
				out.println(statements);
			}
			else
			{
				out.println("DDML file is valid.");
			}
		}
		else
			out.println("DDML file is invalid.");
	}
	
	public void read(String filename, PrintStream out) throws IOException, JDOMException, PssInternalException
	{
		read(filename, out, null);
	}
	
	/**
	 * Looks up a server alias and reads the file through FilesHandler on that server. If the
	 * lookup throws CommunicationException, the same path is read as a local file instead;
	 * lastName is then unused, and the origin name comes from the file itself.
	 */
	public void read(String filename, PrintStream out, String lastName) throws IOException, JDOMException, PssInternalException
	{
		String serverName = null;
		FilesHandler filesHandler = null;
		
		try
		{
			serverName = new AliasTranslator("/product_n_code/PW/FP").getRoutingData().getServerAlias();
			filesHandler = new FilesHandler(serverName);
		}
		catch (CommunicationException cExp)
		{
			read(new File(filename), out);
			return;
		}
		catch (PssInternalException exp)
		{
			throw new PssInternalException(exp.getMessage());
		}
		
		InputStream in = filesHandler.getFileInputStream(filename);
		read(in, out, lastName);
	}
	
	/**
	 * Builds and validates the tables without printing any DDL; the result is available through
	 * getTables.
	 */
	public void silentRead(String filename, PrintStream out) throws IOException, JDOMException, PssInternalException
	{
		buildTables(new File(filename), out);
	}
	
	private Reader getSubstituted(File file) throws IOException
	{
		BufferedReader br = new BufferedReader(new FileReader(file));
		return getSubstituted(br);
	}
	
	private Reader getSubstituted(InputStream in) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		return getSubstituted(br);
	}
	
	/**
	 * Reads line by line, replacing %%key%% placeholders until a full pass over the keys finds
	 * none. Each replacement restarts the scan, so one line can hold several placeholders: with
	 * SCHEMA mapped to dbo, "GRANT ON %%SCHEMA%%.T1, %%SCHEMA%%.T2" becomes "GRANT ON dbo.T1,
	 * dbo.T2". A placeholder whose key maps to null or an empty string drops the whole line, while
	 * a placeholder for a key not in the map stays as plain text. Every output line ends with a
	 * newline.
	 */
	private Reader getSubstituted(BufferedReader br) throws IOException
	{
		StringBuffer sb = new StringBuffer(); // used to build input
		String line; // a single line of input
		boolean useLine = true; // whether or not to use the line
		boolean finishedSubst = false; // whether all substitutions on the line are done
		String sub = null; // the substituton string
		
		while ((line = br.readLine()) != null)
		{
			// Try subtituting in the new line...
			
			finishedSubst = false;
			useLine = true;
			
			int index = 0;
			while (!finishedSubst)
			{
				// Assume we're ok until proven otherwise...
				finishedSubst = true;
				
				Iterator<String> keyIter = keySet.iterator();
				while (keyIter.hasNext())
				{
					String lookFor = keyIter.next();
					String lookForStr = "%%" + lookFor + "%%";
					
					// Only the first occurrence is replaced in each pass; the next pass finds any
					// later one.
					if ((index = line.indexOf(lookForStr)) != -1)
					{
						sub = substitutions.get(lookFor);
						if (sub == null || sub.equals(""))
						{
							// Couldn't find a substition or substition
							// was blank - don't use this line.
							useLine = false;
							finishedSubst = true;
							break;
						}
						else
						{
							finishedSubst = false;
							String replaceWith = substitutions.get(lookFor);
							line = line.substring(0, index) + replaceWith + line.substring(index + lookForStr.length());
							break;
						}
					}
				}
			}
			if (useLine)
				sb.append(line + "\n");
		}
		
		return new StringReader(sb.toString());
	}
	
	/**
	 * Command-line entry point: the first argument is the DDML path, and the remaining arguments
	 * are options in any order.
	 */
	public static void main(String[] args)
	{
		PrintStream out = System.out;
		
		if (args.length < 1)
		{
			out.println("Usage: java com.sydalia.pw.xml.DdmlFileReader ddml-file [{script|noscript}] [{Oracle|UDB|MSSQL}] [ver=n.n...] [delim=ddd] [indent=iii]");
			return;
		}
		String filename = args[0];
		
		String saxDriverClass = DEFAULT_SAX_DRIVER_CLASS;
		
		String dbmsType = null;
		
		DdmlFileReader reader = null;
		
		// The DBMS is picked out first so that the constructor receives it; the second loop meets
		// the same words again and must accept them so that they are not reported as invalid.
		for (int argNumber = 1; argNumber < args.length; argNumber++)
		{
			if (args[argNumber].equalsIgnoreCase("oracle"))
				dbmsType = "oracle";
			else if (args[argNumber].equalsIgnoreCase("udb") || args[argNumber].equalsIgnoreCase("db2"))
				dbmsType = "udb";
			else if (args[argNumber].equalsIgnoreCase("mssql"))
				dbmsType = "mssql";
		}
		
		try
		{
			reader = new DdmlFileReader(saxDriverClass, dbmsType, true, null, null);
			
			// Any unrecognized option prints the usage and stops before reading. Without ver= the
			// version stays null, so read only reports validity.
			for (int argNumber = 1; argNumber < args.length; argNumber++)
			{
				if (args[argNumber].equalsIgnoreCase("noscript"))
					reader.inScript = false;
				else if (args[argNumber].equalsIgnoreCase("script"))
					reader.inScript = true;
				else if (args[argNumber].equalsIgnoreCase("oracle"))
					dbms = "oracle";
				else if (args[argNumber].equalsIgnoreCase("udb") || args[argNumber].equalsIgnoreCase("db2"))
					dbms = "udb";
				else if (args[argNumber].equalsIgnoreCase("mssql"))
					dbms = "mssql";
				else if (args[argNumber].startsWith("ver="))
					reader.version = args[argNumber].substring(4);
				else if (args[argNumber].startsWith("delim="))
					reader.delimiter = args[argNumber].substring(6);
				else if (args[argNumber].startsWith("indent="))
					reader.indentation = args[argNumber].substring(7);
				else
				{
					out.println("Invalid argument: " + args[argNumber]);
					out.println("Usage: java com.sydalia.pw.xml.DdmlFileReader ddml-file [{script|noscript}] [{Oracle|UDB|MSSQL}] [ver=n.n...] [delim=ddd] [indent=iii]");
					return;
				}
			}
			
			// Goes through the routed-server lookup and uses the local file only if that lookup
			// fails.
			reader.read(filename, System.out);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public Tables getTables()
	{
		return tables;
	}
}
