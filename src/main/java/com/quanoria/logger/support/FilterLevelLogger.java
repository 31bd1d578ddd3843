/*
 * Drops messages below minLevel and forwards the rest unchanged; e.g. minLevel WARN (2) passes
 * WARN and ERROR and drops DEBUG and INFO.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class FilterLevelLogger implements ILogger
{
	private final ILogger delegate;

	private final int minLevel;

	public FilterLevelLogger(int minLevel , ILogger delegate)
	{
		this.minLevel = minLevel;

		this.delegate = delegate;
	}

	public void log( int level, String msg, Throwable t, Object... args )
	{
		if ( level < minLevel )
		{
			return ;
		}

		delegate.log( level , msg, t, args );
	}
}
