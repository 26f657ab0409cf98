package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class: LoadClassesGenerator
 * This is the base class for all the table based
 * Load Classes. These classes are used to generate 
 * the java source for the sts and dimension tables.
 */
public abstract class LoadClassesGenerator
{
	// -------------------------------------------------------- 
	// Class member data. 
	// -------------------------------------------------------- 
	protected static final String NEW_LINE		= "\n";
	protected static final String TAB			= "\t";
	/**
	 * Built with File.separator, so the path differs per platform and has a leading and a trailing
	 * separator.
	 */
	protected static final String JAVA_PACKAGE	= File.separator+"com"+File.separator+"precise"+File.separator+
	"shared"+File.separator+"dbms"+File.separator+"nrt"+File.separator+"loader"+File.separator;
	/** The output root dir.*/
	protected static String m_outputRootDir					= "output";


	// -------------------------------------------------------- 
	// Member data. 
	// -------------------------------------------------------- 
	protected String			javaSrcText							= "";
	/**
	 * writeComment prints this verbatim, so it must be assigned before that call.
	 */
	protected String			tableConcatenationStr;

	// ---------------------------------------------------------------------------
	// Abstract Methods
	// ---------------------------------------------------------------------------
	//-------------------------------------------------------------
	/** 
	 * This method generate a java class based on a given table.
	 * 
	 * @param Table tab The original table used to generate the Java class.
	 * @throws PssInternalException 
	 */
	protected abstract String generateJavaClass(Table tab, String dbmsType, boolean storeOnDisk) 
	throws PssInternalException;

	protected abstract void writeClassDataMembers(Table tab);

	/** the metadata imports **/
	protected abstract void writeImports();
	
	//-------------------------------------------------------------

	
	// ---------------------------------------------------------------------------
	// Static Methods
	// ---------------------------------------------------------------------------
	public static void generate(String dbType, String dbVersion, String inputFileNames, String outputRootDir)
	{
		// ----- Variables
		String dbmsType				= dbType;
		String version				= dbVersion;
		String inputFiles			= inputFileNames;
		// Overwrites a static shared by every generator; concurrent runs with different roots
		// would interfere.
		m_outputRootDir				= outputRootDir;

		// ----- Try
		try
		{
			// get the tables from all the ddmls.xml files
			Tables tabs	= generateTablesFromDdmlFiles(dbmsType, version, inputFiles);

			// ------- STS Tables ---
			// Generate a final Vector with the tables from which the class must be generated
			Vector<Table> stsTables = tabs.getStsTables();

			// Generate the java source for each table and save it in the corresponding file only if the source string(from
			// the origin file) is null or empty.
			StsTablesLoadClassesGenerator stsGenerator = new StsTablesLoadClassesGenerator(tabs);
			// STS tables that already carry source are skipped; dimension tables below are always
			// generated.
			for (Table stsTab : stsTables)
			{
				if(stsTab.getSource()==null || stsTab.getSource().equals(""))
					stsGenerator.generateJavaClass(stsTab, dbmsType,true);
			}

			// -------  Dimension Tables ---
			Vector<Table> dimTables = tabs.getDimensionTables();

			// Generate the java source for each table and save it in the corresponding file
			DimensionTablesLoadClassesGenerator dimGenerator = new DimensionTablesLoadClassesGenerator();
			for (Table dimTab : dimTables)
				dimGenerator.generateJavaClass(dimTab, dbmsType,true);
		}
		catch(Exception e)
		{
			System.out.println("Error...");
			e.printStackTrace();
			// Rethrown wrapped, so callers see a RuntimeException after the trace is printed.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generate the java source of the load classes for the given tables
	 * @param dbType
	 * @param tabs
	 * @return the generated java source
	 */
	public static String generate(String dbType, Tables tabs)
	{
		// ----- Variables
		String dbmsType = dbType;
		// Same selection as above but nothing is written to disk; all class sources are
		// concatenated and returned.
		StringBuffer outputStr = new StringBuffer();

		// ----- Try
		try
		{
			// ------- STS Tables ---
			// Generate a final Vector with the tables from which the class must be generated
			Vector<Table> stsTables = tabs.getStsTables();

			// Generate the java source for each table only if the source string(from
			// the origin file) is null or empty.
			StsTablesLoadClassesGenerator stsGenerator = new StsTablesLoadClassesGenerator(tabs);
			for (Table stsTab : stsTables)
			{
				if (stsTab.getSource()==null || stsTab.getSource().equals(""))
				{
					outputStr.append(NEW_LINE);
					outputStr.append("/******"+NEW_LINE+
							"* Start of auto-generated java source file for table: " + stsTab.getName()+
							NEW_LINE+"******/"+NEW_LINE);
					outputStr.append(stsGenerator.generateJavaClass(stsTab, dbmsType,false));
					outputStr.append(NEW_LINE+"/******"+NEW_LINE+
						"* End of auto-generated java source file. "+NEW_LINE+"*******" + NEW_LINE);
				}
			}
			
			// -------  Dimension Tables ---
			Vector<Table> dimTables = tabs.getDimensionTables();

			// Generate the java source for each table
			DimensionTablesLoadClassesGenerator dimGenerator = new DimensionTablesLoadClassesGenerator();
			for (Table dimTab : dimTables)
			{
				outputStr.append(NEW_LINE);
				outputStr.append("/******"+NEW_LINE+
						"* Start of auto-generated java source file for table: " + dimTab.getName()+
						NEW_LINE+"******/"+NEW_LINE);
				outputStr.append(dimGenerator.generateJavaClass(dimTab, dbmsType,false));
				outputStr.append(NEW_LINE+"/******"+NEW_LINE+
						"* End of auto-generated java source file. "+NEW_LINE+"*******" + NEW_LINE);				
			}
		}
		catch(Exception e)
		{
			// Not rethrown: the caller gets whatever was appended before the failure, possibly "".
			System.out.println("Error...");
			e.printStackTrace();
		}
		
		return outputStr.toString();
	}



	// ---------------------------------------------------------------------------
	// Non Static Methods
	// ---------------------------------------------------------------------------
	/**
	 * write the end of the class (close bracket)
	 *
	 */
	protected void writeClassClosure()
	{
		writeLine();
		writeLine("}");
		writeLine();
	}

	/**
	 * Write individual attribute methods for the table.
	 * @param Vector<Column> columns The vector of columns.
	 * @param Table stsTab The original table used to generate the Java class.
	 */
	protected void writeClassMethods(Vector<Column> columns, Table stsTab)
	{
		// Order fixes the layout of the generated class: private, then protected, then public
		// methods.
		writeClassPrivateMethods(stsTab);
		writeClassProtectedMethods();
		writeClassPublicMethods(columns,stsTab);
	}
	
	/**
	 * write the public methods in the class
	 *
	 */
	protected void writeClassPublicMethods(Vector<Column> columns, Table stsTab)
	{
		// do nothing, overridden in child classes
	}
	
	
	/**
	 * write the protected methods in the class
	 *
	 */
	protected void writeClassProtectedMethods()
	{
		// do nothing, overridden in child classes
	}

	/**
	 * Write private methods for the table that will be used by other
	 * intrernal methods.
	 * @param Table stsTab The original table used to generate the Java class.
	 */
	protected void writeClassPrivateMethods(Table stsTab)
	{
		// do nothing, overridden in child classes
	}
	
	/**
	 * Write the package declaration
	 * @param productCode
	 */
	protected void writePackage(String productCode)
	{
		// productCode becomes the last package segment, so it must be a valid Java identifier.
		writeLine("package com.sydalia.shared.dbms.nrt.loader."+productCode+";");
		writeLine();
	}

	/**
	 * Write the class signature. Which basically means "public class FactClass"
	 * @param tableName The name of the table
	 * @param tableHashValueStr The string representation of the hash code.
	 */
	protected void writeClassSignature(String tableName,String tableHashValueStr)
	{		
		// E.g. "FACT" and "123" give "public class FACT_123 implements LoadClassInterface".
		writeLine("public class "+tableName+"_"+tableHashValueStr+" implements LoadClassInterface");	
		writeLine("{");					
		writeLine();
	}
	
	/**
	 * write comment in the class
	 *
	 */
	protected void writeComment()
	{
		writeLine("/**");
		writeLine("* <p>This class is an auto-generated class.</p>");
		writeLine("* <p>Class Hash value based on this string:");
		writeLine("* " + tableConcatenationStr + "</p>");
		writeLine("*");
		writeLine("* <p>Copyright (c) 2010</p>");
		writeLine("* <p>Company: Sample Corp.</p>");
		writeLine("* */");
		writeLine();
	}


	/**
	 * Write a text string to the end of the in-memory data structure
	 * that contains the text of the java source code.
	 */
	protected void write (String text)
	{
		// Text accumulates across calls; nothing in this class resets javaSrcText.
		javaSrcText = javaSrcText + text;
	}

	protected void writeLine(String text)
	{
		javaSrcText = javaSrcText + text + NEW_LINE;
	}
	
	protected void replaceLastCommaWith(String replaceStr)
	{
		// Precondition: the text must contain a comma, since lastIndexOf returns -1 otherwise.
		// E.g. "a, b," with ")" becomes "a, b)".
		String firstPart=javaSrcText.substring(0, javaSrcText.lastIndexOf(","));
		String secondPart=javaSrcText.substring(javaSrcText.lastIndexOf(",")+1, javaSrcText.length());
					
		javaSrcText = firstPart+replaceStr+secondPart;	
	}
	
	protected void removeLastComma()
	{
		replaceLastCommaWith("");
	}
	
	/**
	 * Write End of Line pending
	 */
	protected void writeLine()
	{
		javaSrcText = javaSrcText + NEW_LINE;
	}	


	// ---------------------------------------------------------------------------
	// StringBuffer-based helper methods
	// ---------------------------------------------------------------------------
	protected void write2Buffer (StringBuffer buffer, String text)
	{
		buffer.append (text);
	}

	protected void writeLine2Buffer (StringBuffer buffer, String text)
	{
		writeLine2Buffer (buffer, 0, text);
	}

	/**
	 * A tab count of zero or less adds no indentation.
	 */
	protected void writeLine2Buffer (StringBuffer buffer, int tabs, String text)
	{
		for (int i = 0; i < tabs; i++)
		{
			buffer.append (TAB);
		}

		buffer.append (text + NEW_LINE);
	}

	/**
	 * A null value writes nothing, not even the tabs. Output is a string fragment continued with
	 * +, e.g. prefix "WHERE", value "x=1" gives "WHERE x=1 " +.
	 */
	protected void condWwriteLine2Buffer (StringBuffer buffer, int tabs, String prefix, String value)
	{
		if (value == null)
		{
			return;
		}

		for (int i = 0; i < tabs; i++)
		{
			buffer.append (TAB);
		}
		
		buffer.append ("\"");
		buffer.append(prefix);
		buffer.append(" ");
		buffer.append(value);
		buffer.append(" \" +" + LoadClassesGenerator.NEW_LINE);
	}

	protected void writeLine2Buffer (StringBuffer buffer)
	{
		buffer.append (NEW_LINE);
	}

	// -------------------------------------------------------- 
	// Private Methods 
	// -------------------------------------------------------- 
	/**
	 * This method opens the files containing the tables definition
	 * and fill a Tables object.
	 * 
	 * @param dbType the DBMS type.
	 * @param dbVersion the DBMS version.
	 * @param inputFileNames the names of the *ddmls.xml files, separated by '@'.
	 * @return Tables object containing the tables.
	 * @throws Exception
	 */
	private static Tables generateTablesFromDdmlFiles(String dbType, String dbVersion, String inputFileNames) 
	throws Exception
	{
		// ----- Variables
		Tables tabs									= null;
		Document doc								= null;
		// Names are separated by '@'; StringTokenizer skips empty tokens.
		StringTokenizer st							= new StringTokenizer(inputFileNames, "@");
		String containingFolder						= null;

		// ----- Run (parse the input file)
		while (st.hasMoreTokens())
		{
			String origFileName = st.nextToken();
			// Lowercased only for matching; the original name is kept for opening the file.
			String fileName = EnhancedString.lower(origFileName);
			
			// Matches when the name contains dbType + "_ddmls.xml", e.g. "oracle_ddmls.xml".
			// Because the name is lowercased, dbType must be lowercase. If nothing matches, null
			// is returned.
			if (fileName.endsWith("ddmls.xml") && 
					(fileName.indexOf(dbType + "_ddmls.xml")!=-1))
			{
				File controlFile = new File(origFileName);
				// Each listed DDML file is resolved relative to this control file's folder.
				containingFolder = controlFile.getParent() + File.separator;

				XmlBuilder xmlBuilder	= new XmlBuilder(controlFile);

				// read the XML file containing the PW files
				Element root			= xmlBuilder.getRoot();
				// pw files are read before ps files; the first document becomes the base Tables
				// and later ones are appended, so order follows the control files.
				List<Element> pwFiles	= XMLUtility.getChildren(root, "pw-ddml-file");
				List<Element> psFiles	= XMLUtility.getChildren(root, "ps-ddml-file");

				if (pwFiles != null && pwFiles.size() > 0)
				{
					for (Object element : pwFiles)
					{
						String pwFileName	= containingFolder + ((Element)element).getAttributeValue("name");
						doc					= new XmlBuilder(pwFileName).getDocument();
						
						if (tabs == null)
							tabs = new Tables(doc, System.out, dbType, dbVersion);
						else
							tabs.append( new Tables(doc, System.out, dbType, dbVersion) );
					}
				}


				if (psFiles != null && psFiles.size() > 0)
				{
					for (Object element : psFiles)
					{
						String psFileName	= containingFolder + ((Element)element).getAttributeValue("name");
						doc					= new XmlBuilder(psFileName).getDocument();
					
						if (tabs == null)
							tabs = new Tables(doc, System.out, dbType, dbVersion);
						else
							tabs.append( new Tables(doc, System.out, dbType, dbVersion));
					}
				}
			}
		}

		// return the result
		return tabs;
	}

	
	// -------------------------------------------------------- 
	// Main method. 
	// -------------------------------------------------------- 
	public static void main(String[] args)
	{
		// ----- Dump parameters
		if (args.length < 4)
		{
			System.out.println("Error...");
			System.out.println("Not enough input parameters.");
			return;
		}

		// ----- Variables
		String dbmsType				= args[0];
		String version				= args[1];
		String inputFiles			= args[2];
		// The same static as generate(); it is printed below before any processing.
		m_outputRootDir				= args[3];


		System.out.println("dbms: " + dbmsType);
		System.out.println("version: " + version);
		System.out.println("input files: " + inputFiles);
		System.out.println("outputRootDir: " + m_outputRootDir);

		// ----- Try
		try
		{
			// get the tables from all the ddmls.xml files
			Tables tabs	= generateTablesFromDdmlFiles(args[0], args[1], args[2]);

			// ------- STS Tables ---
			// Generate a final Vector with the tables from which the class must be generated
			Vector<Table> stsTables = tabs.getStsTables();
			
			// Generate the java source for each table and save it in the corresponding file only if the source string(from
			// the origin file) is null or empty.
			StsTablesLoadClassesGenerator generator = new StsTablesLoadClassesGenerator(tabs);
			for (Table stsTab : stsTables)
			{
				if (stsTab.getSource()==null || stsTab.getSource().equals(""))
				{
					generator.generateJavaClass(stsTab, dbmsType,true);
				}
			}

			// -------  Dimension Tables ---
			Vector<Table> dimTables = tabs.getDimensionTables();
			
			// Generate the java source for each table and save it in the corresponding file
			DimensionTablesLoadClassesGenerator dimGenerator = new DimensionTablesLoadClassesGenerator();
			for (Table dimTab : dimTables)
				dimGenerator.generateJavaClass(dimTab, dbmsType, true);
		}
		catch(Exception e)
		{
			System.out.println("Error...");
			e.printStackTrace();
			// Exit code 1 on any failure, 0 otherwise.
			System.exit(1);
		}

		// ----- End of Program
		System.exit(0);
	} // end public static void main (String[] args)

} // end public class LoadClassesGenerator
