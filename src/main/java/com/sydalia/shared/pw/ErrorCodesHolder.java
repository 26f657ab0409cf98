package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class contains and manages a list of SQL error codes. This
 * class is a singleton.
 */
public class ErrorCodesHolder
{
	/**
	 * Run time exception. (Retriever)
	 */
	public static final int RETRIEVER_ERROR_CODE = 8200;

	/**
	 * Run time exception for GUI. (Retriever)
	 */
	public static final int RETRIEVER_ERROR_CODE_GUI = 8100;

	/**
	 * Run time exception. (Connection Pool)
	 */
	public static final int CONNECTION_POOL_ERROR_CODE = 9200;

	/**
	 * Run time exception for GUI. (Connection Pool)
	 */
	public static final int CONNECTION_POOL_ERROR_CODE_GUI = 9100;

	/**
	 * Run time exception. (Loader)
	 */
	public static final int LOADER_ERROR_CODE = 10200;

	/**
	 * Run time exception for GUI. (Loader)
	 */
	public static final int LOADER_ERROR_CODE_GUI = 10100;

	/**
	 * Run time exception for NrtQuery.
	 */
	public static final int NRT_QUERY_ERROR_CODE = 11200;

	/**
	 * shutdown. (SQL code list)
	 */
	public static final String SHUTDOWN = "shutdown";

	/**
	 * error code for GUI. (SQL code list)
	 */
	public static final String GUI = "gui";

	/**
	 * Dead lock error code. (SQL code list)
	 */
	public static final String DEADLOCK = "deadlock";

	/**
	 * Unique index restriction violation. (SQL code list)
	 */
	public static final String UNIQUE_INDEX = "unique-index";

	/**
	 * Invalid reference in a referential integrity constraint. (SQL code list)
	 */
	public static final String FOREIGN_KEY = "foreign-key";

	/**
	 * Table not exists. (SQL code list)
	 */
	public static final String TABLE_NOT_EXISTS = "table-not-exists";

	/**
	 * Table already exists. (SQL code list)
	 */
	public static final String TABLE_EXISTS = "table-exists";

	/**
	 * Object not exists. (SQL code list)
	 */
	public static final String OBJECT_NOT_EXISTS = "object-not-exists";

	/**
	 * Object already exists. (SQL code list)
	 */
	public static final String OBJECT_EXISTS = "object-exists";

	/**
	 * List names here must match the child element names under each database element in the error
	 * codes file; an unknown name makes every lookup return false.
	 */
	public static final String SPLIT_PARTITION = "split-partition";

	/**
	 * partition not exists
	 */
	public static final String PARTITION_NOT_EXISTS = "partition-not-exists";

	/**
	 * Invalid SQL option. (SQL code list)
	 */
	public static final String INVALID_OPTION = "invalid-option";
   
	/**
	 * User is locked.
	 */
	public static final String USER_LOCKED = "user-locked";

	/**
	 * Not enough space in tablespace. (SQL code list)
	 */
	public static final String NOT_ENOUGH_SPACE = "not-enough-space";

	/**
	 * Retriever module. (Modules list)
	 */
	public static final int RETRIEVER = 0;

	/**
	 * Connection pool module. (Modules list)
	 */
	public static final int CONNECTION_POOL = 1;

	/**
	 * Loader module. (Modules list)
	 */
	public static final int LOADER = 2;

	/**
	 * File location.
	 */
	private static final String FILE_LOCATION = "products/dbms/files/error_codes/error_codes.xml";

	/**
	 * Singleton.
	 */
	private static boolean isSet = false;

	/**
	 * Singleton.
	 */
	private static ErrorCodesHolder singleton = null;

	/**
	 * List of Oracle errors.
	 */
	private Element oracleErrors = null;

	/**
	 * List of DB2 errors.
	 */
	private Element db2Errors = null;

	/**
	 * List of Microsoft SQL errors.
	 */
	private Element mssqlErrors = null;

	/**
	 * Connection Manager.
	 */
	private ConnectionManager cm = null;

	/**
	 * logger
	 */
	static Logger logger = LogService.loadLogger("com.sydalia.shared.pw", null, "IN", "INBA", null, null, false, null);

	/**
	 * Private constructor.
	 * 
	 * @throws ConnectionPoolException
	 *             Fail to initiate Connection Manager.
	 */
	private ErrorCodesHolder() throws ConnectionPoolException, PssInternalException
	{
		// The relative path is resolved against the process working directory. Parse errors and
		// I/O errors are both wrapped with the same message 2050063.
		cm = ConnectionManager.getInstance();
		SAXBuilder builder = new SAXBuilder();
		Document doc = null;
		try
		{
			doc = builder.build(new File(FILE_LOCATION));
		} catch (JDOMException jdomE)
		{
			throw new PssInternalException(logger.getMSGTranslation("2050063", null, null), jdomE);

		} catch (IOException jdomE)
		{
			throw new PssInternalException(logger.getMSGTranslation("2050063", null, null), jdomE);
		}
		getErrorsLists(doc.getRootElement());
	}

	/**
	 * Cut the jdom document into the lists we need.
	 * 
	 * @param errors
	 *            The root element of the jdom document (file).
	 */
	private void getErrorsLists(Element errors)
	{
		// Element names match DBType.ORACLE, DBType.UDB and DBType.MSSQL. A missing child leaves
		// its field null.
		oracleErrors = errors.getChild("oracle");
		db2Errors = errors.getChild("udb");
		mssqlErrors = errors.getChild("mssql");
	}

	/**
	 * 
	 * @return an instance of ErrorCodesHolder (singleton).
	 * 
	 * @throws ConnectionPoolException
	 *             Fail to initiate Connection Manager.
	 */
	public static ErrorCodesHolder getInstance() throws ConnectionPoolException, PssInternalException
	{
		// If the constructor throws, isSet stays false and the next call tries to load the file
		// again.
		if (isSet == false)
		{
			synchronized (ErrorCodesHolder.class)
			{
				if (isSet == false)
				{
					singleton = new ErrorCodesHolder();
					if (singleton != null)
					{
						isSet = true;
					}
				}
			}
		}
		return singleton;
	}

	/**
	 * Checks if the given code is "Unique index restriction violation" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isUniqueIndexSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, UNIQUE_INDEX);
	}
	
	/**
	 * Checks if the given code is "User Locked" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isUserLockedSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, USER_LOCKED);
	}

	/**
	 * Checks if the given code is "Invalid reference in a referential integrity constraint" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isForeignKeySqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, FOREIGN_KEY);
	}

	/**
	 * Checks if the given code is "Table not exists" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isTableNotExistsSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, TABLE_NOT_EXISTS);
	}

	/**
	 * Checks if the given code is "Table already exists" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isTableExistsSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, TABLE_EXISTS);
	}

	/**
	 * Checks if the given code is "Object not exists" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isObjectNotExistsSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, OBJECT_NOT_EXISTS);
	}

	/**
	 * Checks if the given code is "Object already exists" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isObjectExistsSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, OBJECT_EXISTS);
	}

	/**
	 * Checks if the given code is "Invalid SQL option" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isInvalidOptionSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, INVALID_OPTION);
	}

	/**
	 * Checks if the given code is "Not enough space in tablespace" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isNotEnoughSpaceSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, NOT_ENOUGH_SPACE);
	}

	/**
	 * Checks if the given code is "shutdown" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isShutdownSqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, SHUTDOWN);
	}

	/**
	 * Checks if the given code is "GUI" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isGUISqlCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, GUI);
	}

	/**
	 * Checks if the given code is "Deadlock" on the given database.
	 * 
	 * @param poolType
	 *            db type.
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @return yes or no.
	 */
	public boolean isDeadlockCode(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, DEADLOCK);
	}

	/**
	 * Checks if the given code is in the "split-partition" list on the given database.
	 */
	public boolean isSplitPartitionError(String poolType, String poolName, int SQLCode)
	{
		return isInListSqlCode(poolType, poolName, SQLCode, SPLIT_PARTITION);
	}

	/**
	 * Checks if the given code is part of the given list on the given database.
	 * 
	 * @param poolType
	 *            db type, may be null if not known
	 * @param poolName
	 *            name of the pool that we try to get connection from.
	 * @param SQLCode
	 *            The code about whom we check.
	 * @param listType
	 *            type of list
	 * @return yes or no.
	 */
	public boolean isInListSqlCode(String poolType, String poolName, int SQLCode, String listType)
	{
		// A null poolType is resolved through the connection manager from poolName. Type names are
		// compared case-sensitively.
		logger.fine("SQLCode: " + SQLCode + " poolType: " + poolType);
		String type = null;
		if (poolType == null)
		{
			type = cm.getPoolType(poolName);
		} else
		{
			type = poolType;
		}
		Element errors = null;
		if (type.equals(DBType.ORACLE))
		{
			errors = oracleErrors.getChild(listType);
		} else if (type.equals(DBType.UDB))
		{
			errors = db2Errors.getChild(listType);
		} else if (type.equals(DBType.MSSQL))
		{
			errors = mssqlErrors.getChild(listType);
		} else if (type.equals(DBType.HSQL)) // HSQL uses the MSSQL lists
		{
			errors = mssqlErrors.getChild(listType);
		} else
		// not fit kind
		{
			return false;
		}

		return isInList(errors, SQLCode);

	}

	/**
	 * Checks if the given code is in the given list.
	 * 
	 * @param errorList
	 *            The list in which we search for the error.
	 * @param errorCode
	 *            The code we search for.
	 * @return true/false
	 */
	private boolean isInList(Element errorList, int errorCode)
	{
		boolean result = false;
		// Matching compares the decimal form of the code with the exact element text, with no
		// trimming. For example, -803 matches the text "-803" but not " -803 ".
		String errorCodeS = Integer.toString(errorCode);
		Element tempError = null;
		if (null == errorList) // no such list? return false
		{
			return result;
		}
		List<Element> errors = XMLUtility.getChildren(errorList);
		// The loop stops at the first match.
		for (int counter = 0; counter < errors.size() && !result; counter++)
		{
			tempError = errors.get(counter);
			if (errorCodeS.equals(tempError.getText()))
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Defines which of the IFE error code should be returned when an exception is thrown by one of the modules.
	 * 
	 * @param module
	 *            The module that throw the exception.
	 * @param poolName
	 *            The pool of the SQL connection.
	 * @param poolType
	 *            poolType
	 * @param SQLCode
	 *            The SQL error code.
	 * @return The error code (GUI/Run time).
	 */
	public int returnCodeForSqlError(int module, String poolName, String poolType, int SQLCode)
	{
		boolean result = false;
		// Codes in the "gui" or "shutdown" lists get the GUI variant of the module code (for
		// example CONNECTION_POOL gives 9100). All other codes get the run time variant (9200).
		if (isGUISqlCode(poolType, poolName, SQLCode) || isShutdownSqlCode(poolType, poolName, SQLCode))
		{
			result = true;
		}
		if (result)
		{
			if (module == RETRIEVER)
			{
				return RETRIEVER_ERROR_CODE_GUI;
			} else if (module == CONNECTION_POOL)
			{
				return CONNECTION_POOL_ERROR_CODE_GUI;
			} else if (module == LOADER)
			{
				return LOADER_ERROR_CODE_GUI;
			}
		} else
		{
			if (module == RETRIEVER)
			{
				return RETRIEVER_ERROR_CODE;
			} else if (module == CONNECTION_POOL)
			{
				return CONNECTION_POOL_ERROR_CODE;
			} else if (module == LOADER)
			{
				return LOADER_ERROR_CODE;
			}
		}
		// An unrecognised module falls back to the retriever run time code, 8200.
		return RETRIEVER_ERROR_CODE;
	}

	/**
	 * Rebuilds the module specific internal exception (retriever, connection pool or loader) from an error code, wrapping an
	 * SQLException built from the external code and description when an external code is given.
	 * 
	 * @param code
	 *            The thrown error code.
	 * @param description
	 *            The description in default locale/language (english).
	 * @param externalCode
	 *            The SQL error code.
	 * @param externalDescription
	 *            The description from JDBC/ dbdriver.
	 * @return the rebuilt exception.
	 */
	public static PssInternalException rebuildException(int code, String description, Integer externalCode, String externalDescription)
	{
		SQLException sqlE = null;
		PssInternalException exception = null;
		// Without an external code the rebuilt exception has a null cause. With one, the
		// SQLException carries the SQL state "Unknown state" and the given vendor code.
		if (externalCode != null)
		{
			sqlE = new SQLException(externalDescription, "Unknown state", externalCode.intValue());
		}
		int module = ErrorCodesHolder.moduleOfCode(code);
		if (module == ErrorCodesHolder.RETRIEVER)
		{
			exception = new RetrieverException(description, sqlE);
		} else if (module == ErrorCodesHolder.CONNECTION_POOL)
		{
			exception = new ConnectionPoolException(description, sqlE);
		} else if (module == ErrorCodesHolder.LOADER)
		{
			exception = new LoaderException(description, sqlE);
		} else
		{
			exception = new PssInternalException(description, sqlE);
		}
		return exception;
	}

	/**
	 * Resolves the module according to the error code.
	 * 
	 * @param code
	 *            The error code from the IFE.
	 * @return the module, or -1 if the code belongs to no module.
	 */
	private static int moduleOfCode(int code)
	{
		// Both variants of a module map to the same module. For example, 10100 and 10200 both give
		// LOADER.
		if (code == RETRIEVER_ERROR_CODE || code == RETRIEVER_ERROR_CODE_GUI)
		{
			return RETRIEVER;
		} else if (code == CONNECTION_POOL_ERROR_CODE || code == CONNECTION_POOL_ERROR_CODE_GUI)
		{
			return CONNECTION_POOL;
		} else if (code == LOADER_ERROR_CODE || code == LOADER_ERROR_CODE_GUI)
		{
			return LOADER;
		}
		return -1;
	}

	/**
	 * Cleans up.
	 */
	public void release()
	{
	}
}
