/*
 * Ignores every call, producing no output for any argument.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class EmptyLogger implements ILogger
{
	public void log( int level, String msg, Throwable t, Object... args )
	{

	}
}
