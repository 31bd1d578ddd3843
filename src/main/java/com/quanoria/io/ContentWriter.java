package com.quanoria.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes some content to a stream.
 */
public interface ContentWriter
{
	/**
	 * Writes only the content; writeContent puts the length before it.
	 */
	void write(OutputStream out) throws IOException;
}
