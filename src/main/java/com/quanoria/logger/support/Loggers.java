/*
 * Builds logger chains with the level filter first, so dropped messages are never prefixed or
 * timestamped, then the class prefix, then the timestamp, giving "time [Class] msg". The null
 * logger is one shared instance.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class Loggers
{
	private static final ILogger nullLogger = new EmptyLogger();

	public static ILogger createNullLogger ()
	{
		return nullLogger;
	}

	public static ILogger createSoLogger(int minLevel, String className )
	{
		return new FilterLevelLogger(minLevel, new ClassLogger(className, new DateTimeLogger(new PrintStreamLogger())));
	}

	public static ILogger createLogger(int minLevel, String className , ILogger destLogger)
	{
		return new FilterLevelLogger(minLevel, new ClassLogger(className, new DateTimeLogger(destLogger)));
	}

	private Loggers ()
	{

	}

}
