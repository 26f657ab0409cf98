/*
 * Builds and caches java.util.logging loggers wrapped in Logger. The first loadLogger call for a
 * name creates the logger and attaches a file handler shared by every logger with the same product
 * and component type. Later calls for that name return the first wrapper, whatever their other
 * arguments.
 */
package com.sydalia.shared.logger;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

/**
 * Hands out the PW loggers: one per logger name, writing to logs/&lt;product&gt;_&lt;component type&gt;.log
 * under the working directory (the i3 root).
 */
public class LogService
{
	public static final String LOGS_DIR = "logs";

	/**
	 * Keyed by logger name; read and written only inside the synchronized loadLogger.
	 */
	private static Hashtable<String, Logger> s_loggers = new Hashtable<String, Logger>();
	/**
	 * Keyed by the lowercased file name, so loggers of one product and component type append to a
	 * single FileHandler instead of each opening the file.
	 */
	private static Hashtable<String, FileHandler> s_files = new Hashtable<String, FileHandler>();

	public static Logger loadLogger(String loggerName, String component, String product, String componentType,
			String version, String buildNumber, boolean useConsoleHandler, Locale locale)
	{
		return loadLogger(loggerName, component, product, componentType, version, buildNumber, useConsoleHandler,
				locale, null);
	}

	/**
	 * Synchronized so two threads asking for the same new name can't create two wrappers or open
	 * two handlers on one file.
	 */
	public static synchronized Logger loadLogger(String loggerName, String component, String product,
			String componentType, String version, String buildNumber, boolean useConsoleHandler, Locale locale,
			InstanceNameTranslator translator)
	{
		Logger logger = s_loggers.get(loggerName);
		if (logger == null)
		{
			java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(loggerName);
			// For example, product "PW" and component type "Loader" give "pw_loader.log".
			String fileName = (product + "_" + componentType).toLowerCase() + ".log";
			FileHandler handler = s_files.get(fileName);
			try
			{
				if (handler == null)
				{
					new File(LOGS_DIR).mkdirs();
					// Opened in append mode, so a restart adds to the existing file rather than
					// truncating it.
					handler = new FileHandler(LOGS_DIR + File.separator + fileName, true);
					handler.setFormatter(new SimpleFormatter());
					// The handler accepts every level, so the logger's own level is the only
					// filter.
					handler.setLevel(java.util.logging.Level.ALL);
					s_files.put(fileName, handler);
				}
				julLogger.addHandler(handler);
			}
			catch (IOException e)
			{
				// no log file: the messages still go to the parent (console) handlers
			}
			// With false, records reach only the file handler attached above, or no handler if the
			// file could not be opened.
			julLogger.setUseParentHandlers(useConsoleHandler);
			logger = new Logger(julLogger, translator);
			s_loggers.put(loggerName, logger);
		}
		return logger;
	}
}
