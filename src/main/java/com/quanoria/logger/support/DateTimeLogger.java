package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.text.DateFormat;
import java.util.Date;

public final class DateTimeLogger implements ILogger
{
	private final ILogger delegate;

	private final DateFormat dateFormat;

	public DateTimeLogger(ILogger delegate)
	{
		// Short date with medium time in the default locale.
		this(DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM ), delegate);
	}

	public DateTimeLogger(DateFormat dateFormat, ILogger delegate)
	{
		this.dateFormat = dateFormat;
		this.delegate   = delegate;
	}

	public void log( int level, String msg, Throwable t, Object... args )
	{
		// The timestamp is taken when log is called and placed before msg; DateFormat is not thread-safe.
		final String time;

		synchronized ( dateFormat ) { time = dateFormat.format(new Date()); }

		delegate.log( level , time + msg, t, args );
	}
}
