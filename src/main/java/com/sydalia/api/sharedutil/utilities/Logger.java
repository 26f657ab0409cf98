package com.sydalia.api.sharedutil.utilities;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;

/**
 * The static log of the api parts, on the PW loggers: messages by id (their text is the id with its
 * parameters, no catalogue being shipped) go to the "com.sydalia.api" logger, texts of a context to the
 * logger named by the context.
 */
public class Logger
{
	private static final String API_LOGGER = "com.sydalia.api";

	private static com.sydalia.shared.logger.Logger logger(String name)
	{
		return LogService.loadLogger(name, null, "IN", "INBA", null, null, false, null);
	}

	private static void log(Level level, String msgId, Object[] params, Throwable thrown)
	{
		logger(API_LOGGER).log(level, msgId, params, thrown);
	}

	/**
	 * @return the text of the message
	 */
	public static String getLogMSG(String msgId, Object[] params)
	{
		return logger(API_LOGGER).getMSGTranslation(msgId, null, params);
	}

	public static void severe(String msgId)
	{
		log(Level.SEVERE, msgId, null, null);
	}

	public static void severe(String msgId, Throwable thrown)
	{
		log(Level.SEVERE, msgId, null, thrown);
	}

	/**
	 * @param causes the first Throwable among them is logged with the message
	 */
	public static void severe(String msgId, Object[] params, Object[] causes)
	{
		Throwable thrown = null;
		for (int i = 0; causes != null && i < causes.length && thrown == null; i++)
		{
			if (causes[i] instanceof Throwable)
			{
				thrown = (Throwable) causes[i];
			}
		}
		log(Level.SEVERE, msgId, params, thrown);
	}

	public static void warning(String msgId, String[] params)
	{
		log(Level.WARNING, msgId, params, null);
	}

	public static void finest(String msgId, Object[] params)
	{
		log(Level.FINEST, msgId, params, null);
	}

	public static void fine(String message)
	{
		logger(API_LOGGER).fine(message);
	}

	public static void info(String context, String message, Throwable thrown)
	{
		logger(context).log(Level.INFO, message, thrown);
	}

	public static void fine(String context, String message, Throwable thrown)
	{
		logger(context).log(Level.FINE, message, thrown);
	}

	public static void finer(String context, String message, Throwable thrown)
	{
		logger(context).log(Level.FINER, message, thrown);
	}

	public static void finest(String context, String message, Throwable thrown)
	{
		logger(context).log(Level.FINEST, message, thrown);
	}
}
