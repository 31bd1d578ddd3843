/*
 * Puts the class name in brackets before each message and passes level, Throwable and args
 * unchanged to the delegate.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class ClassLogger implements ILogger
{
	private final ILogger delegate;

	private final String prefix;

	public ClassLogger( final String className, ILogger delegate )
	{
		this.prefix = " [" + className + "] ";

		this.delegate = delegate;
	}

	public void log( int level, String msg, Throwable t, Object... args )
	{
		delegate.log( level , prefix + msg, t, args );
	}
}
