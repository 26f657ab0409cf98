package com.sydalia.shared.util.update;

import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

import org.jdom.Element;

/**
 * What the upgrade framework does for an InterfaceUpdateClass: registry, PW database and schema, packages,
 * scripts and files of the server the upgrade runs on, and its log.
 */
public interface InterfaceUpdateClassUtilities
{
	/** details of a server of the installation */
	interface ServerDetails
	{
		/**
		 * @return "Windows" or "Unix"
		 */
		String getOsFlavor();
	}

	/**
	 * @return the key's text, null when the key does not exist
	 */
	String registryGetValue(String key) throws PssInternalException;

	void registrySetValue(String key, String value) throws PssInternalException;

	/**
	 * @return a copy of the key's element
	 */
	Element registryGetTree(String key) throws PssInternalException;

	/**
	 * Stores the tree as the child of parentKey named like the tree's root, replacing what was there.
	 */
	void registrySetTree(String parentKey, Element tree) throws PssInternalException;

	void registryCreateDir(String key) throws PssInternalException;

	/**
	 * @param ifExists false when a missing key is a failure
	 */
	void registryDelete(String key, boolean ifExists) throws PssInternalException;

	/**
	 * Runs the SQL on the PW database.
	 * @return the retriever's rowsets: &lt;rowsets&gt;&lt;rowset&gt;&lt;row&gt;&lt;COLUMN&gt;value...
	 */
	Element queryPwFree(String sql) throws PssInternalException;

	/**
	 * Upgrades the schema of the pool's database to the DDML of the package.
	 */
	void schemaPwUpdate(String archive, boolean overwrite, String poolName) throws PssInternalException;

	/**
	 * Sets the class path and the JVM options (XML elements) of the service that the init file starts.
	 */
	void serviceUpdateInit(String initFile, String archive, String classPath, String jvmOptions) throws PssInternalException;

	/**
	 * Extracts the package's files into the installation.
	 */
	void packageExtractOnCurrentServer(String archive, boolean overwrite) throws PssInternalException;

	/**
	 * Runs the class's main in a JVM of this server and waits at most timeout milliseconds for it.
	 * @return its output lines, a "+name value" line of the script protocol as the two items name and value
	 * @throws PssInternalException when the script fails or does not end in time
	 */
	List<String> runJavaScriptOnCurrentServer(String className, String classPath, String[] jvmOptions, String[] arguments,
			String input, String workingDir, String product, String component, int timeout) throws PssInternalException;

	void fileDeleteOnCurrentServerIfExists(String path) throws PssInternalException;

	ServerDetails getServerDetailsCurrent() throws PssInternalException;

	/**
	 * @return the type of the PW database: oracle, mssql or udb
	 */
	String getPwType() throws PssInternalException;

	/**
	 * @return the disk space, in bytes, of an upgrade step that does not compute its own
	 */
	long diskSpaceStandard() throws PssInternalException;

	void logMessage(String message);
}
