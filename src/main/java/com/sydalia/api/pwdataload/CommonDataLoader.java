/*
 * Loads PW data files into the database through the ProductLoader hooks it overrides. getFiles
 * builds a file-name prefix from the request's where-predicates and, for each configured file
 * type, walks the signal files with that prefix and opens the data file that shares each signal
 * file's base name. parseFileContent stores one file's table, columns, encoded rows and rowset
 * attributes in maps keyed by that file's name, and the per-table hooks read them back through the
 * inherited m_curFile. preLoadProcess must create the loaded-files handler before a file fails to
 * parse or finishes loading, because each file's outcome is reported to that handler.
 */
package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.configuration.FPConf;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.productDirectLoad.ProductLoader;
import com.sydalia.shared.loader.productDirectLoad.PwLoadException;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class fill the collections with the data from the PW files.
 * Determination of files according to specific format for any file type
 *    is done by iterating with the file iterator by prefix built from the request parameters.
 *
 */
public class CommonDataLoader extends ProductLoader
{	  
	/**
	 * These are the names read from a data file: a root "rowset" element whose attributes give the
	 * table (object), the reported name and the load options, a "columns" child that lists the
	 * column names, and "row" children that hold the encoded values.
	 */
	protected static final String ROWSET_XML_TAG_ELEMENT = "rowset";
	protected static final String COLUMNS_XML_TAG_ELEMENT = "columns";
	protected static final String ROW_XML_TAG_ELEMENT = "row";
	protected static final String OBJECT_XML_ATTR = "object";
	protected static final String SINGLE_COMMIT_XML_ATTR = "single-commit";
	protected static final String IGNORE_DUPLICATES_XML_ATTR = "ignore-duplicates";
	protected static final String SINGLE_INSERTS_XML_ATTR = "single-inserts";
	protected static final String FILE_NAME_XML_ATTR = "name";
	protected static final String XML = ".xml";
	/**
	 * Key under pw-data-load/loaded-files-handler that names the handler class preLoadProcess
	 * creates.
	 */
	protected static final String CLASS_NAME = "class-name";
	/**
	 * Used when that key is absent or the section cannot be read.
	 */
	private static final String DEFAULT_HANDLER = "com.sydalia.api.pwdataload.LoadedFilesHandler";
	
	protected Conf m_dataLoadConf = null;
	protected String[] m_prefixFieldOrder = null;
	protected String m_fieldSeparator;
	/**
	 * These maps hold per-file state keyed by the data file's name. parseFileContent adds one
	 * entry to each, and getFiles clears all of them after a successful load, so the hooks only
	 * see the file currently loading.
	 */
	protected Map<String,Set<String> > m_fileTables = null;
	protected Map<String,List<Object>> m_fileColumns = null; //map between file name and column object
	protected Map<String,List<String>> m_fileRows = null;
	protected Map<String,Map<String,String> > m_fileAttributes = null; //map between file name and Attributes of the table like single-commit
	
	/**
	 * Set by preLoadProcess and null until then; while it is null the post-loading hooks log and
	 * skip reporting.
	 */
	protected LoadedFilesHandler m_loadedFilesHandler = null;
	
	public CommonDataLoader(boolean pwResponse,int procId, int jobGroupId, Timestamp jobGroupStart, ServerClassDataInterface data)
	{
		super(pwResponse, procId, jobGroupId, jobGroupStart, data);
		init();
	}
	
	public CommonDataLoader(boolean pwResponse,JobGroup jobGroup, ServerClassDataInterface data)
	{
		super(pwResponse, jobGroup,data);
		init();
	}
	
	/**
	 * Reads the prefix settings from pw-data-load/data-load-files and creates the empty per-file
	 * maps; both constructors call this after the base constructor.
	 */
	protected void init()
	{
		Conf pwDataLoadConf = FPConf.getConf().getConf("pw-data-load");		
		m_dataLoadConf = pwDataLoadConf.getConf("data-load-files");
		m_prefixFieldOrder = m_dataLoadConf.getStringArray("prefix-fields", "name");
		m_fieldSeparator = m_dataLoadConf.getString("file-name-separator", "_");
		
		
		m_fileColumns = new HashMap<String,List<Object>>();
		m_fileTables = new HashMap<String,Set<String> >();
		m_fileRows = new HashMap<String,List<String> >();
		m_fileAttributes = new HashMap<String,Map<String,String> >();
	}
	
	/**
	 * Each value is written as one digit giving how many digits its length has, then the length,
	 * then the value, then one skipped character. For "15hello;210helloworld;" the first value has
	 * a 1-digit length 5 and gives "hello"; the next start is 0+1+5+2=8, where a 2-digit length 10
	 * gives "helloworld", and the scan stops at 22, the string's length.
	 */
	@Override
	public List<String> buildRowValues(String row)
	{
		List<String> values = new ArrayList<String>();
		
		int charLength;
		int charNum;
		int i,mul;		
		String currValue = null;
		int columnIndex = 0;
		
		for (int currChar=0; currChar<row.length(); currChar = currChar+charLength+charNum+1+1) {
			charLength = Character.digit(row.charAt(currChar),10);
			charNum = 0;
			mul = 1;
	        // The length digits are read right to left, weighting the last by 1, the one before by
	        // 10, and so on.
	        for (i=charLength;i>0;--i)
			{
				charNum += (Character.digit(row.charAt(currChar+i),10)) * mul;
				mul *= 10;
			}
	        currValue= row.substring(currChar+charLength+1,charNum+currChar+charLength+1);
	        
	        // Replacing "]|>" back to "]]>"
	        if ( currValue != null ) {
	        	currValue = StringUtil.findAndReplace(currValue,"]|>","]]>");
	        }
			
			values.add(currValue);
			currValue = null;
			columnIndex += 1;
		}
		
		return values;
	}
	
	/**
	 * If one of the three checked exceptions caught below escapes while the request is read or the
	 * files are walked, the method logs it and returns null.
	 */
	@Override
	public Set<File> getFiles()
	{
		Set<File> fileNames = new HashSet<File>();
		
		try {
			final Document sqlXml = m_responseData.getXml();
			
			DataLoadRequest dataLoadRequest = new DataLoadRequest(sqlXml);
			
			Iterator<FileExtensions> fileTypeIter = FileTypesHolder.getInstance().getIterator();
			while (fileTypeIter.hasNext())
			{
				FileExtensions fe = fileTypeIter.next(); 
				String prefix = getFilePrefix(dataLoadRequest);
				// Data files are reached only through their signal files, found in the type's
				// directory by prefix and signal extension.
				Iterator<File> filesIter = new FileIterator(fe.dirPath, prefix, fe.sigFileExt);
				if (!filesIter.hasNext()) {
					Logger.finest(LoggerContextInterface.PW_DATA_LOAD_CONTEXT,"No " + fe.sigFileExt + " files were found in "+ fe.dirPath,null);
				}
				else {
					Logger.finer(LoggerContextInterface.PW_DATA_LOAD_CONTEXT,"Before loading - "+ fe.sigFileExt + " files found in " + fe.dirPath,null);
				}
				while (filesIter.hasNext())
				{
					File tokFile = filesIter.next();
					//getting the coresponed file 
					File dataFile = getFileFromTok(tokFile, fe.sigFileExt ,fe.dataFileExt);
					//checking if coresponed file does exist and parse him
					if(dataFile.exists()){
						try {
							parseFileContent(dataFile);
							loadFile(dataFile);
							//deleting file data after end of loading 
							m_fileColumns.clear();
							m_fileTables.clear();
							m_fileRows.clear();
							m_fileAttributes.clear(); 
						} catch (PWDataLoadException e) {
							Logger.info(LoggerContextInterface.PW_DATA_LOAD_CONTEXT, "Failed to parse file: " + dataFile.getName(), null);
							try {
								if (!m_loadedFilesHandler.handleFailLoad(dataFile.getName()))
								{
									String[] param = new String[1];
									param[0] = dataFile.getName();
									Logger.warning("9080014",param);
								}
							} catch (IOException e1) {
								String[] param = new String[1];
								param[0] = dataFile.getName();
								Logger.severe("9080014", param, new Object[]{e1});
							}
							
							
						}
					}else{
						//if file is not exists and only sig file exist delete sig file
						Logger.fine(LoggerContextInterface.PW_DATA_LOAD_CONTEXT,dataFile.getName()+" does not exist!!! deleting tok file "+tokFile, null);
						// A signal file whose data file is missing is removed, so later scans of
						// the directory no longer find it.
						tokFile.delete();
					}
						
				}
			}
		}
				
		catch (PWDataLoadException pws) {
			Logger.severe("9080010", pws);
			return null;
		}
		catch (CommunicationException ce) {
			Logger.severe("9080010", ce);
			return null;
		}
		catch (ParseException pe) {
			Logger.severe("9080010", pe);
			return null;
		}
		
	return fileNames;
	}
	
	/**
	 * Replaces the last tokExt.length() characters with dstExt: "/in/s1_3_.psok" with "psok" and
	 * "psat" gives "/in/s1_3_.psat".
	 */
	protected File getFileFromTok(File tokFile, String tokExt, String dstExt)
	{
		String tokFileAbsolutePath = tokFile.getAbsolutePath();
		String newFileAbsolutePath = tokFileAbsolutePath.substring(0, tokFileAbsolutePath.length() - tokExt.length()) + dstExt;
		
		return (new File(newFileAbsolutePath));
	}
	
	/**
	 * Each configured field is followed by the separator: with fields SERVER and INSTANCE_ID,
	 * values "s1" and "3" and "_", the result is "s1_3_". A parameter missing from the request
	 * gives "", which leaves only its separator.
	 */
	protected String getFilePrefix(DataLoadRequest dataLoadRequest)
	{
		String prefix = "";
		if (m_prefixFieldOrder == null)
			return prefix;
		
		for (int i=0; i<m_prefixFieldOrder.length; i++)
		{
			prefix += dataLoadRequest.getParameter(m_prefixFieldOrder[i]) + m_fieldSeparator;
		}
				
		return prefix;
	}
	
	/**
	 * Only a "rowset" root is read; any other root records nothing, so the lookups for that file
	 * return null. XmlBuilder failures are logged and rethrown as PWDataLoadException, which
	 * getFiles handles.
	 */
	protected void parseFileContent(File file) throws PWDataLoadException
	{
		final Set<String> tables = new HashSet<String>();
		List<Object> curColumnList = new ArrayList<Object>(); 
		final List<String> curRows = new ArrayList<String>();
		final Map<String, String> curProperties = new HashMap<String, String>();
		
		try {
			final Document doc = new XmlBuilder(file).getDocument();
			final Element root = doc.getRootElement();
			if (root.getName().equals(ROWSET_XML_TAG_ELEMENT))
			{
				// Getting and adding the rowset object (table name)
				tables.add(root.getAttributeValue(OBJECT_XML_ATTR));
				// Getting and add other attributes of the rowset
				curProperties.put("name", root.getAttributeValue(FILE_NAME_XML_ATTR));
				curProperties.put("single-commit", root.getAttributeValue(SINGLE_COMMIT_XML_ATTR));
				curProperties.put("ignore-duplicates", root.getAttributeValue(IGNORE_DUPLICATES_XML_ATTR));
				curProperties.put("single-inserts", root.getAttributeValue(SINGLE_INSERTS_XML_ATTR));
				m_fileAttributes.put(file.getName(), curProperties);
				//Getting the columns
				final Element columns = root.getChild(COLUMNS_XML_TAG_ELEMENT);
				@SuppressWarnings("unchecked") final
				List<Element> column = columns.getChildren();
				for (Element curColumn : column){
					curColumnList.add(curColumn.getValue());
				}
				m_fileColumns.put(file.getName(),curColumnList);
								
				//Getting rows
				@SuppressWarnings("unchecked") final
				List<Element> rows = root.getChildren(ROW_XML_TAG_ELEMENT);
				for (Element curRow : rows){
					// Rows stay encoded here; rowLoading decodes them with buildRowValues.
					curRows.add(curRow.getValue());
				}
				m_fileRows.put(file.getName(), curRows);
				
				m_fileTables.put(file.getName(), tables);
						
			}
		} catch (PssInternalException e) {
			Logger.severe("9080011", e);
			
			throw new PWDataLoadException(e);
		}
		
	}
	
	// extending class methods
	@Override
	public void rowLoading() throws PwLoadException {
		// Decodes each stored row of the current file and passes it to m_loader in document order.
		List<String> tableRows = m_fileRows.get(m_curFile.getName());
		List<String> curValues = null; 
		for (final String row : tableRows) {
				curValues = buildRowValues(row);
				m_loader.addRow(curValues);	
		}	
	}

	/**
	 * A missing or empty attribute falls back to single-commit true, ignore-duplicates false and
	 * single-inserts false. Any other text goes through Boolean.parseBoolean, so "TRUE" gives true
	 * and "yes" gives false.
	 */
	@Override
	public void setTableOptions()
	{
		String singleCommitStr = m_fileAttributes.get(m_curFile.getName()).get("single-commit");
		if (singleCommitStr != null && (!singleCommitStr.equals(""))) {
			m_loader.setSingleCommit(Boolean.parseBoolean(singleCommitStr));
		}
		else {
			m_loader.setSingleCommit(true);
		}
		
		String ignoreDuplicatesStr = m_fileAttributes.get(m_curFile.getName()).get("ignore-duplicates");
		if (ignoreDuplicatesStr != null && (!ignoreDuplicatesStr.equals(""))) {
			m_loader.setIgnoreDups(Boolean.parseBoolean(ignoreDuplicatesStr));
		}
		else {
			m_loader.setIgnoreDups(false);
		}
		
		String singleInsertsStr = m_fileAttributes.get(m_curFile.getName()).get("single-inserts");
		if (singleInsertsStr != null && (!singleInsertsStr.equals(""))) {
			m_loader.setSingleInserts(Boolean.parseBoolean(singleInsertsStr));
		}
		else {
			m_loader.setSingleInserts(false);
		}
		
	}
	
	@Override
	public int getInstanceID(String tableName)
	{
		return 0;
	}
	
	/**
	 * Returns the current file's columns whatever table is asked for, because each parsed file
	 * records a single table.
	 */
	@Override
	public List<Object> getTableColumns(String tableName)
	{
		return m_fileColumns.get(m_curFile.getName());
	}


	@Override
	public Set<String> getTableStatments(String tableName)
	{
		return null;
	}

	@Override
	public Set<String> getTables()
	{
		return m_fileTables.get(m_curFile.getName());
	}

	@Override
	public Timestamp getTimestamp(String tableName)
	{
		return null;
	}

	//Data is always loaded to every table. 
	@Override
	public boolean isLoadDataToTable(String tableName)
	{
		return true;
	}
	
	/**
	 * Reads the handler class name from configuration, or uses the default, and creates the
	 * handler through its no-argument constructor. Any reflective failure is logged and rethrown
	 * as ApiRTException.
	 */
	@Override
	public void preLoadProcess() {
		String className = DEFAULT_HANDLER;
		try{
			Conf dataLoadConf = FPConf.getConf().getConf("pw-data-load").getConf("loaded-files-handler");
			className = dataLoadConf.getString(CLASS_NAME, DEFAULT_HANDLER);
		}catch(ConfigurationException ce)	{
			Logger.fine(ce.getMessage()+"\nUsing default loaded files handler.");
			className = DEFAULT_HANDLER;
		}
		
		try {		
			Class<?> handlerClass = Class.forName(className);
			m_loadedFilesHandler = (LoadedFilesHandler)handlerClass.newInstance();
		}
		catch (ClassNotFoundException ex) {
			Logger.severe("9080012",new Object[] {className,ex},new Object[] {ex});
			throw new ApiRTException(ex);
		} catch (InstantiationException e) {
			Logger.severe("9080012",new Object[] {className,e},new Object[] {e});
			throw new ApiRTException(e);
		} catch (IllegalAccessException e) {
			Logger.severe("9080012",new Object[] {className,e},new Object[] {e});
			throw new ApiRTException(e);
		}
		
	}
	
	/**
	 * The file is reported under its rowset name attribute, not its name on disk; a false result
	 * from handleFineFiles is logged as a warning.
	 */
	@Override
	public void postFileLoading() {
		if (m_loadedFilesHandler == null)
		{
			Logger.severe("9080013");
			return;
		}
		
		String fileName = m_fileAttributes.get(m_curFile.getName()).get("name");
		Logger.fine(LoggerContextInterface.FILE_HANDLER_CONTEXT,"loaded file handler - file " + fileName + " loaded status is OK",null);
		
		if (!m_loadedFilesHandler.handleFineFiles(fileName))
		{
			String[] param = new String[1];
			param[0] = fileName;
			Logger.warning("9080002",param);
		}
	}
	
	/**
	 * Reports under the rowset name. A false result is logged as a warning; an IOException or
	 * PWDataLoadException is logged as severe and not rethrown.
	 */
	@Override
	public void postFileLoadingWithError() {
		if (m_loadedFilesHandler == null)
		{
			Logger.severe("9080013");
			return;
		}
		
		String fileName = m_fileAttributes.get(m_curFile.getName()).get("name");
		Logger.fine(LoggerContextInterface.FILE_HANDLER_CONTEXT,"loaded file handler - file " + fileName + " loaded status is FAIL",null);
		
		try {
			if (!m_loadedFilesHandler.handleFailLoad(fileName))
			{
				String[] param = new String[1];
				param[0] = fileName;
				Logger.warning("9080003",param);
			}
		} catch (IOException e) {
			String[] param = new String[1];
			param[0] = fileName;
			Logger.severe("9080003",param,new Object[]{e});
		} catch (PWDataLoadException e) {
			String[] param = new String[1];
			param[0] = fileName;
			Logger.severe("9080003",param,new Object[]{e});
		}
	}

}
