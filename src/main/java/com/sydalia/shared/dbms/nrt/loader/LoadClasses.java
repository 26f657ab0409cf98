package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.util.HashMap;

/**
 * Caches one shared LoadClassInterface per hash of table name and columns. The singleton is
 * created lazily, and its map is read and written only through synchronized accessors.
 */
public class LoadClasses {

    public static final String LOADER_PACKAGE = "com.sydalia.shared.dbms.nrt.loader.";

    private static LoadClasses m_lc = null;

    private final HashMap<Long, LoadClassInterface> m_classesMap = new HashMap<Long, LoadClassInterface>(50);

    private static final Logger logger = LogService.loadLogger(LOADER_PACKAGE, null, "PW",
            "PWFP", null, null, false, null, null);

    private LoadClasses() {
        logger.fine("LoadClasses() is being initialized");
    }

    /**
     * Returns the shared LoadClass that should be used by all the loaders. Loaders that are not yet known
     * are loaded using reflection and cached by the hash value of the table name and columns.
     * 
     * @param tableName Name of the table related to the agents
     * @param updatedColumns List of columns that the customer changed in the table
     * @return - the LoadClassInterface implemented for loading data into the table specified according to customer
     *         parameters
     */
    public static LoadClassInterface getSharedLoader(String tableName, String updatedColumns[]) {

        if (m_lc == null) {
            m_lc = getInstance();
        }
        // The hashed string is the table name followed by each column, comma-separated. For
        // example, table T with columns A and B gives "T,A,B". A different column order gives a
        // different string.
        StringBuffer sb = new StringBuffer(tableName);
        for (String column: updatedColumns) {
            sb.append(',');
            sb.append(column);
        }
        String hashString = sb.toString();

        // Calculate the Class name
        long loaderHV = ConsistentHashValue.getHashValue(hashString);

        // Retrieve the right shared Loader from the hash map
        LoadClassInterface lci = m_lc.getLoader(loaderHV);
        if (lci != null) {
            // Loader already in the map, it is not the first time the function is invoked
            return lci;
        }

        logger.fine("Load class for " + hashString + " is not loaded yet. " + "Will try to load it using reflection ");

        // Loader is not found in the map, we need to load it using reflection
        lci = m_lc.getLoaderByReflection(tableName, loaderHV, hashString);

        // Map missing Loader information
        m_lc.putLoader(loaderHV, lci);

        return lci;
    }

    private static synchronized LoadClasses getInstance() {
        if (m_lc == null) {
            m_lc = new LoadClasses();
        }
        return m_lc;
    }

    private synchronized LoadClassInterface getLoader(final long loaderHV) {
        return m_classesMap.get(loaderHV);
    }

    private synchronized void putLoader(final long loaderHV, final LoadClassInterface lci) {
        m_classesMap.put(loaderHV, lci);
    }

    /**
     * Load class using Reflection according to the table's name and hash value of customer's changes in table columns
     * 
     * @param tableName - the table name
     * @param loaderHV - the hash value of the table and columns
     * @param stringToHash The string of Table+Columns used to calculate the hash
     * @return - The Loader class to be used for data loading
     */
    private LoadClassInterface getLoaderByReflection(String tableName, long loaderHV, String stringToHash) {
        String className = "";
        LoadClassInterface lci = null;
        // The table name needs at least five characters or substring throws. For example, table
        // XX_AB_T is looked up as class ...loader.AB.XX_AB_T_ followed by the hash in hex. A
        // negative hash prints as 16 hex digits without a sign.
        String loaderPackage = LOADER_PACKAGE + tableName.substring(3, 5); // Loaders are grouped into sub packages
                                                                           // by characters 3-4 of the table name
        className = loaderPackage + "." + tableName + "_" + Long.toHexString(loaderHV);
        try {

            // Load the class with reflection
            Class<?> loaderClass = Class.forName(className);

            // Create New Loader instance
            lci = (LoadClassInterface)(loaderClass.newInstance());
        } catch (Exception e) {
            throw new RuntimeException("Failed to load class " + className + ". due to: " + e.getMessage() + ". The Hash is calculated for the string: " + stringToHash, e);
        }
        logger.fine("Class " + className + " was successfully Loaded.");
        return lci;

    }

}
