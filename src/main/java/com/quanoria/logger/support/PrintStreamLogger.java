/*
 * Writes each entry as a line holding the level label, the message and any args after a space,
 * separated by commas. A Throwable adds its toString and up to three stack frames. log is
 * synchronized, so calls on one instance don't interleave, and the stream is flushed after each.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.io.PrintStream;

public final class PrintStreamLogger implements ILogger
{
	private final PrintStream out ;

	public PrintStreamLogger()
	{
		this(System.out);
	}

	public PrintStreamLogger(PrintStream out)
	{
		this.out = out;
	}

	public synchronized void log( int level, String msg, Throwable t, Object... args )
	{
		// level must be 0..3; any other value throws ArrayIndexOutOfBoundsException.
		out.print( LEVEL[level] );

		out.print( msg );

		if ( args.length > 0 )
		{
			out.print(" ");

			for ( int i = 0, size = args.length; i < size; i++ )
			{
				out.print(args[ i ]);

				if ( i < (size - 1) )
				{
					out.print(", ");
				}
			}
		}

		out.println();

		if ( t != null )
		{
			synchronized( out )
			{
				out.println( t );

				StackTraceElement[] stackTrace = t.getStackTrace();

				final int n = Math.min(3, stackTrace.length);

				for ( int i = 0; i < n; i++ )
				{
					out.print( "\tat " );

					out.print( stackTrace[i] );

					out.println( );
				}
			}
		}
		
		out.flush();
	}
}
