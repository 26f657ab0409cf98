/*
 * Builds and caches one table-definition reader per connection pool from DDML control files.
 * getInstance resolves a pool's original name, type, version, installation type and partition use,
 * then the constructor lists the DDMLs folder on the focal-point file server, picks control files
 * ending in '<dbms>_ddmls.xml', reads each DDML they name and merges all tables into one Tables
 * object. refreshDFR records per pool which control file names were last seen, so a reload
 * rebuilds the reader only while the refresh flag is on and that set has changed. After reading,
 * the constructor registers snapshot tables with SnapshotHolder, and the query methods delegate to
 * the merged Tables.
 */
package com.sydalia.shared.ddml;

import com.sydalia.shared.communication.AliasTranslator;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.install.BaseSchemaInstaller;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.ddml.tables.FreeTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.pw.PwFocalPointNotifier;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.Files;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DdmlFilesReader {
    public static final String MAIN_TAG = "ddml-files";
    public static final String FILE_TAG = "ddml-file";
    public static final String FILENAME_ATTR = "name";

    /**
     * Cache of readers keyed by original pool name; entries are added and replaced only in
     * getInstance.
     */
    private static Hashtable<String, DdmlFilesReader> dfrs = new Hashtable<String, DdmlFilesReader>();
    /**
     * Per pool, the control file names found by the last refreshDFR call, compared against a fresh
     * listing to decide whether a rebuild is needed.
     */
    private static Hashtable<String, ArrayList<String>> dfrsDdmls = new Hashtable<String, ArrayList<String>>();
    protected static final String DDML_SUFFIX = "ddmls.xml";
    protected static final String DDMLS_FOLDER = BaseSchemaInstaller.DDMLS_FOLDER;
    protected static final String PW_DDML_FILE_TAG = "pw-ddml-file";
    protected static final String PS_DDML_FILE_TAG = "ps-ddml-file";
    private static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";

    private Tables tables = null;
    private SnapshotHolder snapshotHolder = new SnapshotHolder();

    /**
     * Static, so setting it through any instance affects every pool; getInstance looks for changed
     * control files on a cache hit only while it is true.
     */
    private static boolean m_needRefresh = false;
    /**
     * Segment name to file group name, created on the first setFileGroupName call.
     */
    private static HashMap<String, String> m_fileGroupNames = null;

    /**
     * Reader output goes to an in-memory stream that nothing reads, so per-DDML messages are not
     * shown. SnapshotHolder replaces its static maps on every registration, so the most recently
     * constructed reader decides which snapshots are known.
     */
    private DdmlFilesReader(String pw_poolname, String dbms, boolean createOnly, boolean usePartitions, String installationType, String version) throws org.jdom.JDOMException, java.io.IOException, PssInternalException {
    	constructDdmlFilesReader(pw_poolname, dbms, new PrintStream(new ByteArrayOutputStream()), createOnly, usePartitions, installationType, version);
    	//Need to do this here since it is necessary to register the Holder after all DDMLs are read
    	SnapshotHolder.setSnapshotTablesList(this);
    }

    /**
     *
     * This function reads all DDML control files of the given dbms type from the PW focal point
     * and collects their tables. Reader output is written to the out PrintStream.
     * @param pw_poolname
     * @param out
     * @param createOnly
     * @throws JDOMException
     * @throws IOException
     * @throws PssInternalException
     */
    private void constructDdmlFilesReader(String pw_poolname, String dbms, PrintStream out, boolean createOnly, boolean usePartitions, String installationType, String version) throws org.jdom.JDOMException, java.io.IOException, PssInternalException {
    	String serverName = null;
    	FilesHandler filesHandler = null;
		// The file server is found through the PW focal point's routing alias; unlike refreshDFR,
		// this path makes no special case for running inside the focal point.
		serverName = new AliasTranslator("/product_n_code/PW/FP").getRoutingData().getServerAlias();
		filesHandler = new FilesHandler(serverName);

		Files filesObj = filesHandler.listFiles(DDMLS_FOLDER);

		Hashtable<String, FileInfo> filesHash = filesObj.getFiles();
    	ArrayList<String> filesList = new ArrayList<String>();

        Iterator<String> keys = filesHash.keySet().iterator();
        String key;
        //the pw_ddmls.xml should always be added, plus maybe the selected containers files
        while (keys.hasNext()) {
        	key = keys.next();
        	// Only control files for this dbms match; with dbms 'oracle', 'pw_oracle_ddmls.xml'
        	// passes this test.
        	if (key.endsWith(dbms + "_" + DDML_SUFFIX)) {
        		String containerProductCode = PreciseServer.getAnyRegisteredProduct();
	        	// A matching file is skipped only when a product other than PW or IN is registered
	        	// and the name starts neither with that product's lower-case code nor with 'pw',
	        	// except that 'or_oracle' files are kept for product IS. With no registered
	        	// product every matching file is kept. Example with product XX:
	        	// 'xx_oracle_ddmls.xml' and 'pw_oracle_ddmls.xml' are kept, 'yy_oracle_ddmls.xml'
	        	// is skipped.
	        	if (containerProductCode != null && !containerProductCode.equals("PW") &&
	        			!containerProductCode.equals("IN") &&
	        			!key.startsWith(EnhancedString.lower(containerProductCode)) &&
	        			!key.startsWith("pw") &&
	        			!(key.startsWith("or_oracle") && containerProductCode.equalsIgnoreCase("IS"))
	        			) {
	        		continue;
	        	}

        		filesList.add(key);
        	}
        }

        InputStream in = null;
        Tables newTables = null;
        int listSize = filesList.size();

        // Files are processed in the hashtable's key order, so table order in the result is not
        // fixed. The first control file's Tables becomes the accumulator and later ones are
        // appended to it.
        for (int counter = 0; counter < listSize; counter++) {
        	String fileName = filesList.get(counter);
        	in = filesHandler.getFileInputStream(DDMLS_FOLDER + fileName);
        	newTables = constructControlFile(dbms, out, createOnly, usePartitions, installationType, in, version);
        	if (tables == null) {
        		tables = newTables;
        	} else {
        		tables.append(newTables);
        	}

        } // passes on fileNames
    }

    /**
     * Cache keys are original pool names, so an alias that differs from its original name matches
     * no entry here.
     */
    public void removeFromDfrs(String connectionName) {
    	dfrs.remove(connectionName);
    }
    /**
	 * This fuction reads the DDML files listed in the given control file and returns their tables.
	 * Reader output goes to the out PrintStream.
	 * @param dbms
	 * @param out
	 * @param createOnly
	 * @param usePartitions
	 * @param installationType
	 * @param file
     * @param version
	 * @return
	 * @throws JDOMException
	 * @throws IOException
	 */
	public Tables constructControlFile(String dbms, PrintStream out, boolean createOnly, boolean usePartitions, String installationType,
			File file, String version) throws JDOMException, IOException {
		// The control file is parsed with JDOM's default builder; each DDML it names is read
		// separately by DdmlFileReader with the Xerces driver.
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(file);
		return constructControlFile(dbms, out, createOnly, usePartitions, installationType, doc, version);
	}

	/**
	 * This fuction reads the DDML files listed in the given control file and returns their tables.
	 * Reader output goes to the out PrintStream.
	 * @param dbms
	 * @param out
	 * @param createOnly
	 * @param usePartitions
	 * @param installationType
	 * @param in
     * @param version
	 * @return
	 * @throws JDOMException
	 * @throws IOException
	 */
	public Tables constructControlFile(String dbms, PrintStream out, boolean createOnly, boolean usePartitions, String installationType,
			InputStream in, String version) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(in);
		return constructControlFile(dbms, out, createOnly, usePartitions, installationType, doc, version);
	}

	/**
	 * This fuction reads the DDML files listed in the given control file and returns their tables.
	 * Reader output goes to the out PrintStream.
	 * @param dbms
	 * @param out
	 * @param createOnly
	 * @param usePartitions
	 * @param installationType
	 * @param doc
     * @param version
	 * @return
	 * @throws JDOMException
	 * @throws IOException
	 */
	public Tables constructControlFile(String dbms, PrintStream out, boolean createOnly, boolean usePartitions, String installationType,
			Document doc, String version) throws JDOMException, IOException {

		Element root = doc.getRootElement();
		// Any other root is rejected before a single DDML is read.
		if (!root.getName().equals(MAIN_TAG)) {
			throw new JDOMException("Root element found in ddml file is not " + MAIN_TAG);
		}

		ArrayList<Element> tablesList = new ArrayList<Element>();

		// PW entries are queued before PS entries, so PW tables come first in the merged result.
		List<Element> pwDdmlFilesList = XMLUtility.getChildren(root,PW_DDML_FILE_TAG);
		tablesList.addAll(pwDdmlFilesList);

		List<Element> psDdmlFilesList = XMLUtility.getChildren(root,PS_DDML_FILE_TAG);
		tablesList.addAll(psDdmlFilesList);

		Iterator<Element> i = tablesList.iterator();
		DdmlFileReader reader = null;
		Tables returnedTables = null;
		Element ddmlFile = null;

		while (i.hasNext()) {
			ddmlFile = i.next();
			reader = null;
			// One DdmlFileReader per entry, reading the DDMLs folder path plus the entry's name
			// attribute. A failure is only printed: if the reader was already created, its tables
			// are still merged, and the remaining entries are processed either way.
			try {
				reader = new DdmlFileReader(DEFAULT_SAX_DRIVER_CLASS, dbms, usePartitions, installationType, version);
				reader.read(DDMLS_FOLDER + ddmlFile.getAttributeValue(FILENAME_ATTR), out);
			} catch (Exception e) {

				e.printStackTrace();
			}

			if (reader != null) {
				if (returnedTables == null) {
					returnedTables = reader.getTables();
				} else {
					returnedTables.append(reader.getTables());
				}
			} // if reader was constructed correctly
		} // loop through the source files
		// Null when the control file lists no entries or no reader could be constructed.
		return returnedTables;
	}

	public Tables getTables() {
		return tables;
	}

	/**
	 * Keyed by table name, so a later table with a name already seen replaces the earlier one.
	 * Free tables are put in only when createOnly is true, and then the summary-table step is
	 * skipped for them; statistics tables also add each non-null summary table under its own name.
	 */
	public HashMap<String, Table> getAllTablesIncludingSummaryTables(boolean createOnly) {
		HashMap<String, Table> returnedTables = new HashMap<String, Table>();
		Table table = null;
		Table tabSum = null;

		for (int counter = 0; counter < tables.getTablesNumber(); counter++) {
			table = tables.getTable(counter);

			if (!(table instanceof FreeTable)) {
				returnedTables.put(table.getName(), table);
			} else {
				if (createOnly) {
					returnedTables.put(table.getName(), table);
					continue;
				}
			}

			if (table instanceof StatisticsTable) {
				Table[] summaryTables = ((StatisticsTable)table).getSummaryTables();
				if (summaryTables != null) {
					for (int counter1 = 0; counter1 < summaryTables.length; counter1++) {
						tabSum = summaryTables[counter1];
						if (tabSum != null) {
							returnedTables.put(tabSum.getName(), summaryTables[counter1]);
						}
					}
				}
			}
		}

		return returnedTables;
	}


	/**
	 * This and the following query methods delegate to the merged Tables and return a new empty
	 * collection when no control file produced tables.
	 */
	public Vector<Table> getStatisticsTables() {
		if (tables == null) {
			return new Vector<Table>();
		}
		return tables.getStatisticTables();
	}

	public Vector<Table> getAllStatisticsTables() {
		if (tables == null) {
			return new Vector<Table>();
		}
		return tables.getAllStatisticsTables();
	}

	public Vector<Table> getNormalizedTables() {
		if (tables == null) {
			return new Vector<Table>();
		}
		return tables.getNormalizedTables();
	}

	/**
	 * Copies into a fresh Vector, so callers can change the result without changing the collection
	 * Tables returned.
	 */
	public Vector<Table> getAnalyzeDailyTables() {
		Vector<Table> analyze = new Vector<Table>();
		if (tables == null) {
			return analyze;
		}
		analyze.addAll(tables.getAnalyzeDailyTables());
		return analyze;
	}

	public Vector<Table> getClearDeletedInstanceDataTables() {
		Vector<Table> analyze = new Vector<Table>();
		if (tables == null) {
			return analyze;
		}
		analyze.addAll(tables.getClearDeletedInstanceDataTables());
		return analyze;
	}

	public Vector<Table> getNormalizedTablesOfProduct(String product) {
		if (tables == null) {
			return new Vector<Table>();
		}
		return tables.getNormalizedTablesOfProduct(product);
	}

	public Vector<Table> getInternalTablesOfProduct(String product) {
		if (tables == null) {
			return new Vector<Table>();
		}
		return tables.getInternalTablesOfProduct(product);
	}

	public Hashtable<String, Vector<Object[]>> getNormalizedTablesColumns() {
		if (tables == null){
			return new Hashtable<String, Vector<Object[]>>();
		}

		return tables.getNormalizedTablesColumns();
	}


	public Vector<Table> getStatisticsTablesOfProduct(String product) {
		if (tables == null) {
			return new Vector<Table> ();
		} else {
			return tables.getStatisticsTablesOfProduct(product);
		}
	}

	public Vector<Table> getStsTablesOfProduct(String product) {
		if (tables == null) {
			return new Vector<Table> ();
		} else {
			return tables.getStsTablesOfProduct(product);
		}
	}


	public Vector<Table> getStatisticsTablesOfProductForLoad(String product) {
		if (tables == null) {
			return new Vector<Table>();
		}
		return tables.getStatisticsTablesOfProductForLoad(product);
	}

	public Vector<Table> getSnapshotsTables() {
		if (tables == null) {
			return new Vector<Table>();
		}
		return tables.getSnapshotsTables();
	}

	/**
	 * Null when no tables were read.
	 */
	public Table getTable(String name) {
		if (tables == null) {
			return null;
		}
		return tables.getTable(name);
	}


	public Vector<Table> getStsTables() {
		if (tables == null) {
			return new Vector<Table>();
		}
		return tables.getStsTables();
	}

	/**
	 * Builds a reader directly, bypassing pool lookup and the cache, for pool 'pw', dbms 'oracle',
	 * partitions on and version '80', and prints each table name.
	 */
	public static void main(String[] args) {

		DdmlFilesReader reader = null;
		try {
			reader = new DdmlFilesReader("pw", "oracle", false, true, null, "80");
			for (int i=0; i<reader.getTables().getTablesNumber(); i++) {
				System.out.println(reader.getTables().getTable(i).getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Synchronized on the class, so concurrent first calls for a pool build one reader. Aliases
     * share a reader through the original pool name. On a miss, refreshDFR first records the
     * current control file names and its result is ignored; on a hit the reader is rebuilt only if
     * the refresh flag is set and refreshDFR reports a change, and the rebuilt reader always gets
     * createOnly false. XML and I/O errors are wrapped in PssInternalException.
     */
    public static synchronized DdmlFilesReader getInstance(String connectionName, boolean createOnly) throws PssInternalException {
        DdmlFilesReader dfr = null;
        ConnectionManager cm = null;
        try{
            cm = ConnectionManager.getInstance();
        	 // The pool-definition error thrown here is caught below and rewrapped with a generic
        	 // message.
        	 if(!cm.isPoolDefined(connectionName)) {
                 throw new ConnectionPoolException("ERROR connection pool name " + connectionName + " is not defined in pools defintion");
             }
             String newPool = cm.getOriginalPoolName(connectionName);
             String poolType = cm.getPoolType(connectionName);
             boolean usePartitions = cm.isUsingPartitions(newPool, null);
             String poolVersion = cm.getPoolVersion(connectionName);
             String installationType = cm.getInstallationType(connectionName);

             if ((dfr = dfrs.get(newPool)) == null) {
            	 try {
                     refreshDFR(newPool, poolType);
                     dfr = new DdmlFilesReader(newPool, poolType, createOnly, usePartitions, installationType, poolVersion);
                     dfrs.put(newPool, dfr);
            	 } catch (org.jdom.JDOMException je) {
                     throw new PssInternalException("ERROR problems with the XML table definition because: " + je.getMessage() + ", Please contact support", je);
                 } catch (java.io.IOException je) {
                     throw new PssInternalException("ERROR problems with the XML table definition because: " + je.getMessage() + ", Please contact support", je);
                 }
             } else {
            	if (m_needRefresh) {
            		if (refreshDFR(newPool, poolType)) {//there are new refreshed ddmls that are needed to be loaded
	            		try {
	            			dfr = new DdmlFilesReader(newPool, poolType, false, usePartitions, installationType, poolVersion);
	            			dfrs.remove(newPool);
	        				dfrs.put(newPool,dfr);
	            		} catch (org.jdom.JDOMException je) {
	            			throw new PssInternalException("ERROR problems with the XML table definition because: " + je.getMessage() + ", Please contact support", je);
	            		} catch (java.io.IOException je) {
	            			throw new PssInternalException("ERROR problems with the XML table definition because: " + je.getMessage() + ", Please contact support", je);
	            		}
            		}
            	}
             }
            return dfr;
        }catch(ConnectionPoolException cpe){
            throw new ConnectionPoolException("Error unable to get pool information.", cpe);
        }
    }

    /**
     * Replaces each %%name%% placeholder with the matching installation parameter. Example with
     * parameter TS=users: 'tablespace %%TS%%' becomes 'tablespace users'.
     */
    public static String getSubstituted(String commands) throws PssInternalException {

    	int index = 0;
    	boolean finishedSubst = false;

    	InstallParamsManager ipm = new InstallParamsManager();
    	HashMap<String, String> parameters = ipm.getParams();

    	Set<String> keySet = parameters.keySet();

    	java.util.Iterator<String> keyIter = null;
    	String lookFor = null;
    	String lookForStr = null;
    	String replaceWith = null;

    	while (!finishedSubst) {
    		finishedSubst = true;

    		keyIter = keySet.iterator();

    		while (keyIter.hasNext()) {

    			lookFor = keyIter.next();

    			lookForStr = "%%" + lookFor + "%%";

    			if ((index = commands.indexOf(lookForStr)) != -1) {

    				finishedSubst = false;

    				replaceWith = parameters.get(lookFor);

    				commands = commands.substring(0, index) + replaceWith + commands.substring(index + lookForStr.length());

    				// Each pass replaces only the first occurrence of the first key found and then
    				// rescans from the first key, so repeated placeholders and placeholders
    				// brought in by a value are handled in later passes; the loop ends after a
    				// pass with no match.
    				break;
    			}
    		}
    	}

    	return commands;
    }


    /**
     * Records, under the pool name, every file in the DDMLs folder ending in
     * '<poolType>_ddmls.xml', with no product filter. Returns false only when a list was already
     * stored with the same size and containing every current name; otherwise the stored list is
     * replaced and true is returned. Example: stored [a_oracle_ddmls.xml, b_oracle_ddmls.xml] and
     * the same two names listed in any order gives false; a third name gives true.
     */
    public static synchronized boolean refreshDFR(String newPool, String poolType) throws PssInternalException {

    	String serverName = null;
    	FilesHandler filesHandler = null;
		// Inside the PW focal point the file server is reached on the loopback address with PW's
		// product port; elsewhere through the focal point's routing alias.
		if (!PwFocalPointNotifier.inPwFP) {
			serverName = new AliasTranslator("/product_n_code/PW/FP").getRoutingData().getServerAlias();
			filesHandler = new FilesHandler(serverName);
		} else
		{
			int port = new PortsData().getProductPort("PW");
			filesHandler = new FilesHandler("127.0.0.1", port);
		}

		Files filesObj = filesHandler.listFiles(DDMLS_FOLDER);
		Hashtable<String, FileInfo> filesHash = filesObj.getFiles();
    	ArrayList<String> filesList = new ArrayList<String>();

        Iterator<String> keys = filesHash.keySet().iterator();
        String key;
        while (keys.hasNext()) {
        	key = keys.next();
        	if (key.endsWith(poolType + "_" + DDML_SUFFIX)) {
        		filesList.add(key);
        	}

        }

        int listSize = filesList.size();

        if (dfrsDdmls.get(newPool) != null) {

        	ArrayList<String> oldList = dfrsDdmls.get(newPool);
        	// Equal size plus containment of every name works as set equality, since the names
        	// come from hashtable keys and cannot repeat.
        	if(oldList.size() == listSize) {

        		boolean contains = true;
        		for (int i = 0; i < listSize; i++) {
        			if (!oldList.contains(filesList.get(i))) {
        				contains = false;
        				break;
        			}
        		}
        		if (contains) {
        			return false;
        		} else {

        			dfrsDdmls.remove(newPool);
        			dfrsDdmls.put(newPool, filesList);

        		}
        	} else {
        		dfrsDdmls.remove(newPool);
        		dfrsDdmls.put(newPool, filesList);
        		return true;
        	}
        } else {
        	dfrsDdmls.put(newPool, filesList);
        	return true;
        }

        return true;
    }

    /**
     * The holder's data is static, so every reader's holder shows the snapshots registered by the
     * last constructed reader.
     */
    public SnapshotHolder getSnapshotHolder() {
    	return this.snapshotHolder;
    }

    /**
     * Sets the flag shared by all pools, though it is called on one instance.
     */
    public synchronized void setNeedRefresh(boolean flag) {
    	m_needRefresh = flag;
    }

    /**
     * A later call for the same segment name overwrites the earlier file group name.
     */
    public static synchronized void setFileGroupName(String segmentName, String fileGroupName) {
    	if (m_fileGroupNames == null) {
    		m_fileGroupNames = new HashMap<String, String>();
    	}

    	m_fileGroupNames.put(segmentName, fileGroupName);
    }

    /**
     * Null when no name was ever set or the segment was never given one.
     */
    public static synchronized String  getFileGroupName(String segmentName) {
    	if (m_fileGroupNames != null) {
    		return m_fileGroupNames.get(segmentName);
    	} else {
    		return null;
    	}
    }
}
