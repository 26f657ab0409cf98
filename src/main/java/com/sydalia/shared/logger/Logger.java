/*
 * Wraps a java.util.logging logger and turns message-id calls into text. getMSGTranslation builds
 * that text, and the message-id log overloads check the level first, so a disabled level costs no
 * formatting. The instance-aware overload also prefixes server and instance names taken from the
 * translator. The convenience methods (fine, config, info, ...) forward either straight to the JDK
 * logger or to the five-argument log.
 */
package com.sydalia.shared.logger;

import java.util.Arrays;

/**
 * A PW logger over java.util.logging. A message id's text is the default text that the call gives,
 * its %s placeholders filled with the parameters (no message catalogue is shipped).
 */
public class Logger
{
	/** window, in milliseconds, in which a repeated message is logged once */
	private static final long MSG_CYCLE = 60 * 60 * 1000L;

	private java.util.logging.Logger m_logger;
	private InstanceNameTranslator m_translator;

	/**
	 * Package-private, so only code in this package can create one; LogService creates one per
	 * logger name.
	 */
	Logger(java.util.logging.Logger logger, InstanceNameTranslator translator)
	{
		m_logger = logger;
		m_translator = translator;
	}

	/**
	 * With defaultText null, msgId "2050142" and params {"x"} give "2050142 [x]". With "Unknown
	 * DBMS %s" and {"x"} the result is "Unknown DBMS x".
	 */
	public String getMSGTranslation(String msgId, String defaultText, Object[] params)
	{
		if (defaultText == null)
		{
			return params == null || params.length == 0 ? msgId : msgId + " " + Arrays.asList(params);
		}
		if (params == null || params.length == 0)
		{
			return defaultText;
		}
		try
		{
			// String.format silently ignores extra params, while too few params or a mismatched
			// conversion throws an IllegalFormatException.
			return String.format(defaultText, params);
		}
		catch (java.util.IllegalFormatException e)
		{
			// For example, "Total %d" with {"x"} fails the %d conversion and yields "Total %d
			// [x]".
			return defaultText + " " + Arrays.asList(params);
		}
	}

	public boolean isLoggerLevelEnabled(Level level)
	{
		return m_logger.isLoggable(level);
	}

	/**
	 * Only reports the window; nothing in this class suppresses repeated messages.
	 */
	public long getMsgCycle()
	{
		return MSG_CYCLE;
	}

	public void log(Level level, String message)
	{
		m_logger.log(level, message);
	}

	public void log(Level level, String message, Throwable thrown)
	{
		m_logger.log(level, message, thrown);
	}

	public void log(Level level, String msgId, String defaultText, Object[] params)
	{
		log(level, msgId, defaultText, params, null);
	}

	public void log(Level level, String msgId, Object[] params, Throwable thrown)
	{
		log(level, msgId, null, params, thrown);
	}

	public void log(Level level, String msgId, String defaultText, Object[] params, Throwable thrown)
	{
		if (m_logger.isLoggable(level))
		{
			m_logger.log(level, getMSGTranslation(msgId, defaultText, params), thrown);
		}
	}

	/**
	 * logs a message of one instance: the instance and server names are added when a translator is known
	 */
	public void log(Level level, String msgId, String defaultText, Object[] params, Object[] causes,
			Throwable thrown, String product, String component, int instanceId, String serverName, boolean alert)
	{
		if (!m_logger.isLoggable(level))
		{
			return;
		}
		String text = getMSGTranslation(msgId, defaultText, params);
		// An instance id of zero or less, or a missing translator, leaves the text unprefixed.
		// Otherwise server "srv1" and instance "inst2" give "[srv1/inst2] text".
		if (m_translator != null && instanceId > 0)
		{
			text = "[" + m_translator.getServerNameByInstanceID(instanceId) + "/"
					+ m_translator.getInstanceNameByID(instanceId) + "] " + text;
		}
		if (causes != null)
		{
			// Causes are appended in list form, for example "text [c1, c2]".
			text = text + " " + Arrays.asList(causes);
		}
		m_logger.log(level, text, thrown);
	}

	/**
	 * These direct methods skip getMSGTranslation and log the message exactly as given.
	 */
	public void fine(String message)
	{
		m_logger.log(Level.FINE, message);
	}

	public void fine(String message, Throwable thrown)
	{
		m_logger.log(Level.FINE, message, thrown);
	}

	public void fine(String msgId, String defaultText, Object[] params)
	{
		log(Level.FINE, msgId, defaultText, params, null);
	}

	public void finer(String message)
	{
		m_logger.log(Level.FINER, message);
	}

	public void config(String message, Throwable thrown)
	{
		m_logger.log(Level.CONFIG, message, thrown);
	}

	public void config(String msgId, String defaultText, Object[] params)
	{
		log(Level.CONFIG, msgId, defaultText, params, null);
	}

	public void config(String msgId, String defaultText, Object[] params, Throwable thrown)
	{
		log(Level.CONFIG, msgId, defaultText, params, thrown);
	}

	public void info(String message, Throwable thrown)
	{
		m_logger.log(Level.INFO, message, thrown);
	}

	public void info(String msgId, String defaultText, Object[] params)
	{
		log(Level.INFO, msgId, defaultText, params, null);
	}

	public void info(String msgId, String defaultText, Object[] params, Throwable thrown)
	{
		log(Level.INFO, msgId, defaultText, params, thrown);
	}

	public void warning(String message, Throwable thrown)
	{
		m_logger.log(Level.WARNING, message, thrown);
	}

	public void warning(String msgId, String defaultText, Object[] params, Throwable thrown)
	{
		log(Level.WARNING, msgId, defaultText, params, thrown);
	}

	public void severe(String message, Throwable thrown)
	{
		m_logger.log(Level.SEVERE, message, thrown);
	}

	public void severe(String msgId, String defaultText, Object[] params)
	{
		log(Level.SEVERE, msgId, defaultText, params, null);
	}

	public void severe(String msgId, String defaultText, Object[] params, Throwable thrown)
	{
		log(Level.SEVERE, msgId, defaultText, params, thrown);
	}
}
