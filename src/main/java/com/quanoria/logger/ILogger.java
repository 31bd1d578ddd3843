/*
 * One log method takes a level, message, optional Throwable and extra args; the level constants
 * 0..3 also index the LEVEL labels.
 */
package com.quanoria.logger;

public interface ILogger
{
	static String[] LEVEL =
	{
		" [DEBUG] ",
		" [ INFO] ",
		" [ WARN] ",
		" [ERROR] "
	};

	int DEBUG = 0;

	int INFO  = 1;

	int WARN  = 2;

	int ERROR = 3;

	void log( int level, String msg, Throwable t, Object... args );
}
