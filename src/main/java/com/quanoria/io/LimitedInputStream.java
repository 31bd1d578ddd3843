/*
 * Caps reads from a wrapped stream at a byte count, counting the allowance down as bytes arrive.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes of the wrapped stream; closing it leaves the wrapped stream open.
 */
public final class LimitedInputStream extends InputStream
{
	private final InputStream source;

	private int left;

	public LimitedInputStream(InputStream source, int limit)
	{
		this.source = source;
		this.left = limit;
	}

	@Override
	public int available()
	{
		return left;
	}

	@Override
	public int read() throws IOException
	{
		if ( left <= 0 ) return -1;

		final int c = source.read();

		// Only bytes actually read count: reaching the end of the wrapped stream leaves left
		// unchanged.
		if ( c >= 0 ) left--;

		return c;
	}

	@Override
	public int read(byte[] buff, int offset, int len) throws IOException
	{
		if ( len == 0 ) return 0;
		if ( left <= 0 ) return -1;

		// The request is shortened to the remaining allowance: with 5 left and a 100-byte request,
		// at most 5 bytes are read.
		final int n = source.read(buff, offset, Math.min(len, left));

		if ( n > 0 ) left -= n;

		return n;
	}

	@Override
	public void close()
	{
	}
}
