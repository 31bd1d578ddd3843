/*
 * Applies a StreamFilter to bytes on their way to a target OutputStream; flush and close are
 * passed straight to the target.
 */
package com.quanoria.io;

import com.quanoria.filter.StreamFilter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte through the filter before it is written; with a null filter bytes go through
 * unchanged.
 */
public final class CipherOutputStream extends OutputStream
{
	private final OutputStream target;

	private final StreamFilter filter;

	public CipherOutputStream(OutputStream target, StreamFilter filter)
	{
		this.target = target;
		this.filter = filter;
	}

	@Override
	public void write(int b) throws IOException
	{
		target.write(filter == null ? b : filter.transform((byte)b));
	}

	@Override
	public void write(byte[] buff, int offset, int len) throws IOException
	{
		if ( filter == null )
		{
			target.write(buff, offset, len);
			return;
		}

		// A fresh array receives the output so the caller's buffer is left unchanged; the filter
		// keeps its state across calls, so bytes must be written in stream order.
		final byte[] out = new byte[len];
		filter.transform(buff, offset, out, 0, len);
		target.write(out, 0, len);
	}

	@Override
	public void flush() throws IOException
	{
		target.flush();
	}

	@Override
	public void close() throws IOException
	{
		target.close();
	}
}
