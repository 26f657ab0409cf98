/*
 * Redefines the seven standard java.util.logging levels as instances of this subclass, so the PW
 * logger methods can take this type while the JDK still compares levels by their integer values.
 */
package com.sydalia.shared.logger;

/**
 * The log levels of the PW loggers, on top of java.util.logging's.
 */
public class Level extends java.util.logging.Level
{
	/**
	 * Each constant takes the intValue of the standard level with the same name, so isLoggable and
	 * handler thresholds treat it exactly like that level.
	 */
	public static final Level SEVERE = new Level("SEVERE", java.util.logging.Level.SEVERE.intValue());
	public static final Level WARNING = new Level("WARNING", java.util.logging.Level.WARNING.intValue());
	public static final Level INFO = new Level("INFO", java.util.logging.Level.INFO.intValue());
	public static final Level CONFIG = new Level("CONFIG", java.util.logging.Level.CONFIG.intValue());
	public static final Level FINE = new Level("FINE", java.util.logging.Level.FINE.intValue());
	public static final Level FINER = new Level("FINER", java.util.logging.Level.FINER.intValue());
	public static final Level FINEST = new Level("FINEST", java.util.logging.Level.FINEST.intValue());

	protected Level(String name, int value)
	{
		super(name, value);
	}
}
