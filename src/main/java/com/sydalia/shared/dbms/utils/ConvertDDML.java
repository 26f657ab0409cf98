/*
 * Generates DBMS-specific install SQL scripts from DDML table-definition XML files, or, in
 * CREATE_JAVA_CLASSES mode, delegates to LoadClassesGenerator. main walks the DBS table of DBMS,
 * version and partitioning combinations, builds an output folder and file name for each, and calls
 * convert for every combination the product code is not excluded from. convert parses each
 * '@'-separated input into a Tables model, renders DDL, substitutes PRES commands and writes or
 * appends the result, optionally followed by SQL script files listed in a control file. Static
 * state on BaselineTable, DdmlFileReader and DdmlFilesReader is reset or set before each
 * conversion.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.pres.Configuration;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

public class ConvertDDML 
{
    
    /**
     * Each entry is a String[] of {dbms, version, partition flag}, where "1" selects the
     * partitioned variant; main processes them in this order and writes one output file per entry.
     */
    private  static final Object DBS[] = {
        new String[]{"oracle","8", "1"}, new String[]{"oracle","8", "0"},
        new String[]{"oracle","9", "1"}, new String[]{"oracle","9", "0"},
        new String[]{"oracle","10","1"}, new String[]{"oracle","10","0"},
		new String[]{"oracle","11","1"}, new String[]{"oracle","11","0"},
        new String[]{"mssql",  "9", "1"}, new String[]{"mssql",  "9", "0"},
		new String[]{"mssql",  "10","0"}, new String[]{"mssql",  "10","1"},
        new String[]{"udb",    "8.1","0"},new String[]{"udb",    "9.1","0"}, new String[]{"udb","9.5","0"}
    };
    
    /**
     * Appended to args[3] to locate the PRES properties file, so args[3] is a base directory
     * rather than a file path.
     */
    private final static String PRES_FILE_LOCATION = "/files/pres.properties";
    
    /**
     * Expects args[0] as the product code, args[1] as '@'-separated input DDML paths, args[2] as
     * the output root and optionally args[3] as the PRES base directory.
     */
    public static void main(String[] args) throws Exception 
    {
        // In this mode arguments 1 to 4 go straight to LoadClassesGenerator.generate and the
        // program exits without producing any SQL.
        if (args[0].equals("CREATE_JAVA_CLASSES")) {
            if (args.length < 5) {
                System.out.println("FAIL to convert file.");
            }
            LoadClassesGenerator.generate(args[1], args[2], args[3], args[4]);
            System.exit(0);
        }
        
        if (args.length>3) {
            String presFileLocation = args[3] + PRES_FILE_LOCATION;
            Configuration.setPresProperties(presFileLocation);
        }
        
        String product = args[0];
        // main always converts for INSTALL, so convert's UNINSTALL and UPGRADE branches are
        // reached only through other event values.
        String event = "INSTALL";
        for (int i =0;i<DBS.length;i++)
        {
            String dbms =  ((String[])DBS[i])[0];
            String version =  ((String[])DBS[i])[1];
            String partition =  ((String[])DBS[i])[2];
            String partitionFolder = partition.equals("1") ? "partitioned" : "nopartition";
            
            // For product "AB", oracle version 10 gives "AB_" + lowered event + "_oracle_10g.sql";
            // the same name is reused for the partitioned and non-partitioned entries, which
            // differ only by folder.
            String outputFileName= calculateFileName(product,dbms,version,event);
            String outputLocation=null;
            
            // Listed product codes get a null location and are skipped; MSSQL uses
            // args[2]+"/MSSQL2005/" for version 9 and "/MSSQL2008/" otherwise, followed by the
            // partition folder.
            if (dbms.equals("oracle"))
            {
                // Skip products that have no Oracle output: SQ, ISSQ, SY, ISSY, UD, ST
                if (product.equalsIgnoreCase("SQ") || product.equalsIgnoreCase("ISSQ") || product.equalsIgnoreCase("SY") || product.equalsIgnoreCase("ISSY") || product.equalsIgnoreCase("UD") || product.equalsIgnoreCase("ST"))
                    outputLocation = null;
                else {
                    // Example: args[2]="out", version "11", partition "1" gives
                    // "out/oracle11g/partitioned".
                    outputLocation = args[2]+"/oracle";
                    if (version.equals("8"))
                        outputLocation += "8i/";
                    else if (version.equals("9"))
                        outputLocation += "9i/";
                    else if (version.equals("10"))
                        outputLocation += "10g/";
                    else if (version.equals("11"))
                        outputLocation += "11g/";
                        // Despite its indentation this statement is outside the else-if chain, so
                        // the partition folder is appended for every Oracle version.
                        outputLocation += partitionFolder;
                }
            } else
            if (dbms.equals("mssql"))
            {
                // Skip products that have no MSSQL output: OR, ISOR, UD
                if (product.equalsIgnoreCase("OR") || product.equalsIgnoreCase("ISOR") || product.equalsIgnoreCase("UD"))
                    outputLocation = null;
                else
                    outputLocation = args[2]+"/MSSQL"+(version.equals("9")?"2005/":"2008/")+partitionFolder;
            } else {
                // Skip products that have no UDB output: OR, ISOR, SQ, ISSQ, SY, ISSY, ST
                if (product.equalsIgnoreCase("OR") || product.equalsIgnoreCase("ISOR") || product.equalsIgnoreCase("SQ") || product.equalsIgnoreCase("ISSQ") 
                    || product.equalsIgnoreCase("SY") || product.equalsIgnoreCase("ISSY") || product.equalsIgnoreCase("ST"))
                    outputLocation = null;
                else {
                    // Example: version "9.5", partition "0" gives args[2]+"/UDB9.5/nopartition".
                    outputLocation = args[2]+"/UDB";
                    if (version.equals("8.1"))
                        outputLocation += "8.1/";
                    if (version.equals("9.1"))
                        outputLocation += "9.1/";
                    if (version.equals("9.5"))
                        outputLocation += "9.5/";
                    outputLocation += partitionFolder;
                }
            }
            if (outputLocation != null)
            {
                File outputLocationFile = new File(outputLocation);
                // Creates any missing parent folders so that convert can open the output file
                // there.
                outputLocationFile.mkdirs();
                
                // A failure for one DBMS combination is printed and the loop continues with the
                // next entry.
                try
                {
                    // The baseline index collection is static, so it is emptied before each
                    // conversion to keep indexes from the previous target out of this one.
                    BaselineTable.baselineIndexes.clear();
                    convert(args[1], event, outputLocation+"/"+outputFileName, dbms, version, partition.equals("1"));
                } catch (Exception e)
                {
                    System.out.println("FAIL to convert file: "+outputLocation+"/"+outputFileName+".");
                    System.out.println("dbms: "+dbms);
                    System.out.println("version: "+version);
                    e.printStackTrace();
                }
            }
        }
        
        // finished convertion
        System.exit(0);
    }
    
    /**
     * Oracle names get an "i" suffix for versions 8 and 9 and a "g" suffix for any other version;
     * other DBMS names keep the bare version, e.g. "AB_..._udb_9.1.sql".
     */
    private static String calculateFileName(String productCode,String dbms,String version,String event)
    {
        String outputFile=productCode+"_"+EnhancedString.lower(event)+"_"+dbms+"_"+version;
        if (dbms.equals("oracle"))
        {
            if (!version.equals("9") && !version.equals("8"))
                outputFile+="g";
            else
                outputFile+="i";
        }
        outputFile+=".sql";
        return outputFile;
    }
    
    /**
     * Each input file's DDL is written in turn to one output file: the first written input
     * truncates it and later ones append.
     */
    private static void convert(String inputFileNames, String event, String outputFileName, String dbType, String dbVersion, boolean partitioned) throws Exception
    {
        StringTokenizer st = new StringTokenizer(inputFileNames ,"@");
        boolean isFirst = true;
        // Sets the static partitioning flag read while the Tables models are built, so it has to
        // be assigned before any DDML is parsed.
        DdmlFileReader.partitionEnabled = partitioned;
        
        List<Element> sqlScriptsElements = null;
        String containingFolder = null;
        
        // For MSSQL - force all file-group names to the default 'PRIMARY' file group
        if (dbType.equals("mssql")) {
        	// These overrides run before any parsing, so every MSSQL table and index is placed in
        	// PRIMARY.
        	DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/stats-fg-name", "PRIMARY");
            DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/normalized-fg-name", "PRIMARY");
            DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/sts-fg-name", "PRIMARY");
            DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/availability-fg-name", "PRIMARY");
            DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/baseline-fg-name", "PRIMARY");
            DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/environment-fg-name", "PRIMARY");
            DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/events-fg-name", "PRIMARY");
            DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/internal-fg-name", "PRIMARY");
            DdmlFilesReader.setFileGroupName( "registry/products/pw/ddml/filegroups/index-fg-name", "PRIMARY");
        }
        
        
        // for multiple DDML files
        while (st.hasMoreTokens())
        {        
	        String fileName = st.nextToken();
            Tables tabs = null;
            Tables oldDDMLTab = null;
            String fn = EnhancedString.lower(fileName);
            // A control file is processed only when its name contains the current DBMS, e.g.
            // "oracle_ddmls.xml" for oracle; control files for other DBMS leave tabs null and
            // write nothing.
            if (fn.endsWith("ddmls.xml"))
            {
            	if (fn.indexOf(dbType+"_ddmls.xml") != -1) {
            		File controlFile = new File(fileName);
            		containingFolder = controlFile.getParent() + "/";
            		Element root = new XmlBuilder(controlFile).getRoot();
            		
            		List<Element> pwFiles = XMLUtility.getChildren(root, "pw-ddml-file");
            		List<Element> psFiles = XMLUtility.getChildren(root, "ps-ddml-file");
            		Iterator<Element> i = null;
            		// All pw-ddml-file entries are merged first, then ps-ddml-file entries are
            		// appended to the same Tables, with names resolved against the control file's
            		// folder.
            		if (pwFiles != null && pwFiles.size() > 0) {
            			i = pwFiles.iterator();
            			while (i.hasNext()) {
            				String pwFileName = containingFolder + i.next().getAttributeValue("name");
            				Document doc = new XmlBuilder(pwFileName).getDocument();
            				Tables t = new Tables(doc, System.out, dbType, dbVersion);
            				if (tabs == null)
            					tabs = t;
            				else
            					tabs.append(t);
            			}
            		}
            		if (psFiles != null && psFiles.size() > 0) {
            			i = psFiles.iterator();
            			while (i.hasNext()) {
            				String psFileName = containingFolder + i.next().getAttributeValue("name");
            				Document doc = new XmlBuilder(psFileName).getDocument();
            				Tables t = new Tables(doc, System.out, dbType, dbVersion);
            				if (tabs == null)
            					tabs = t;
            				else
            					tabs.append(t);
            			}
            		}
            		
            		// SQL scripts are picked up only for a valid model during INSTALL; an invalid
            		// model instead makes the check below throw.
            		if (tabs != null && tabs.isValid() && event.equals("INSTALL"))
                        sqlScriptsElements = XMLUtility.getChildren(root, "sql-script");
            	}
            }     	
            else
            {
            	Document doc = new XmlBuilder(fileName).getDocument();
	            tabs = new Tables(doc,System.out,dbType,dbVersion);
	            if (event.equals("UPGRADE"))
	            {
	            	// Upgrades compare against old table definitions read from this fixed relative
	            	// path.
	            	Document oldDoc = new XmlBuilder("products\\dbms\\files\\old-version-table-definition\\k.xml").getDocument();
	                oldDDMLTab = new Tables(oldDoc,System.out,dbType,dbVersion);
	            }
            }
            
            String outString = null;
            boolean isWrite = false;
            if (tabs != null)
            {	
	            // Throwing here ends the whole conversion for this DBMS combination; main catches
	            // it and reports the output file.
	            if (!tabs.isValid())
	               throw new Exception("The DDML "+fileName+" is not valid");
	           
	            if (event.equals("INSTALL"))    
	                outString = tabs.getDBMSSpecificDDL(dbType,dbVersion, partitioned, "\n","\t", true,null);
	            if (event.equals("UNINSTALL"))
	                outString = tabs.getDBMSSpecificDropDDL(dbType,dbVersion,"\n","\t", true,null,null);
	            if (event.equals("UPGRADE"))
	                outString = tabs.getDBMSSpecificUpgradeDDL(dbType,dbVersion, partitioned,"\n","\t", true,null,oldDDMLTab);
	            
		         // replace %%%<command name='xxx'/%%% tags to PRES
	            SyntaxParser parser = new SyntaxParser();
	            outString = parser.substitutePresCommands(outString,dbType,dbVersion);
	            
	            FileOutputStream fos = null;
	            // isFirst is cleared only after an actual write, so a skipped control file for
	            // another DBMS does not truncate the output.
	            if (isFirst)
	            {
	                fos= new FileOutputStream(new File(outputFileName));
	                isFirst = false;
	            }
	            else
	                fos= new FileOutputStream(new File(outputFileName),true);
	            
	            // getBytes uses the platform default charset.
	            fos.write(outString.getBytes());
	            
	            fos.close();
	        
	            isWrite = true;
            }
            if (sqlScriptsElements != null && sqlScriptsElements.size() > 0) {
                
                // Appends when DDL was just written for this input; otherwise the file is created
                // or truncated.
                FileOutputStream fos = new FileOutputStream(new File(outputFileName), isWrite);
                addSqlScripts(sqlScriptsElements, fos, containingFolder);
                fos.close();
                // Clearing the list means a later input without its own scripts cannot write these
                // again.
                sqlScriptsElements = null; // written once, after the DDL of their own control file
                
                isWrite = true;
            }
            // Each Oracle input that produced output is followed by a commit terminated by '/'.
            if (isWrite && dbType.equals("oracle")) {
            	FileOutputStream fos = new FileOutputStream(new File(outputFileName),true);
            	fos.write("\n commit \n /".getBytes());
            	fos.close();
            }
        
        }
        
    }
    
    /**
     * Copies each script named by a sql-script element into the open output stream, in element
     * order, without closing the stream.
     */
    private static void addSqlScripts(List<Element> sqlScriptsElements, FileOutputStream fos, String folder) throws IOException {
        Iterator<Element> iter = sqlScriptsElements.iterator();
        while (iter.hasNext()) {
            String fileName = iter.next().getAttributeValue("name");
            // The directory part is removed at the last '/' or, if there is none, the last '\',
            // e.g. "scripts/init.sql" becomes folder + "init.sql".
            int index = fileName.lastIndexOf('/');
            if (index == -1)
                index = fileName.lastIndexOf('\\');
            if (index != -1)
                fileName = fileName.substring(index+1);
            fileName = folder+fileName;
            File f = new File(fileName);
            FileInputStream fis = new FileInputStream(f);
            byte[] b = new byte[1024];
            // Copies in 1024-byte blocks until read returns -1 at end of file.
            int i = fis.read(b);
            while(i>0) {
                fos.write(b, 0, i);
                i = fis.read(b);
            }
            fis.close();
        }
    }

}
