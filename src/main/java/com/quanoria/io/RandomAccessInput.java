package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be positioned.
 */
public abstract class RandomAccessInput extends InputStream
{
	/**
	 * Moves the next read to this byte offset from the start.
	 */
	public abstract void seek(long position) throws IOException;
}
