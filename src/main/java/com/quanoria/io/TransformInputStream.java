/*
 * Wraps an InputStream and passes each byte through an optional StreamFilter before returning it;
 * with no filter, bytes pass unchanged. Both reads and skip call the filter once per source byte,
 * in stream order, so a filter that keeps state stays in step. setFilter may swap the filter
 * between reads.
 */
package com.quanoria.io;

import com.quanoria.filter.StreamFilter;

import java.io.IOException;
import java.io.InputStream;

public final class TransformInputStream extends InputStream
{
	private final InputStream source;

	/**
	 * null means bytes pass through untransformed.
	 */
	private StreamFilter filter = null;

	public TransformInputStream(InputStream source)
	{
		this.source = source;
	}

	public TransformInputStream(InputStream source, StreamFilter filter)
	{
		this.source = source;
		this.filter = filter;
	}

	public void setFilter(StreamFilter filter)
	{
		this.filter = filter;
	}

	@Override
	public int available() throws IOException
	{
		return source.available();
	}

	@Override
	public int read() throws IOException
	{
		final int c = source.read();

		if ( c < 0 ) return c;

		// The filter works on signed bytes; masking maps its result back to 0..255 so it can't
		// look like -1, e.g. (byte)0xFF returns 255.
		return (filter == null) ? c : (filter.transform( (byte)c ) & 0xff);
	}
	
	@Override
	public int read(byte[] buff, int offset, int len) throws IOException
	{
		final int n = source.read(buff, offset, len);
		
		if ( filter != null && n > 0 )
		{
			// Transforms the n bytes just read, in place; n is -1 at end of stream.
			filter.transform(buff, offset, buff, offset, n) ;
		}
		
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		// Skips no more than available reports, so it may skip fewer than n bytes, or none.
		n = Math.min(n, available());

		if ( n <= 0 || (n = source.skip(n)) <= 0 )
		{
			return 0;
		}
		else
		if ( filter != null )
		{
			// keep the filter state in step with the bytes the source skipped
			for ( int i = 0; i < n; i++ )
			{
				filter.transform((byte)0);
			}
		}

		return n;
	}

	@Override
	public void close() throws IOException
	{
		// Only the source is closed; the filter is left as it is.
		source.close();
	}
}
