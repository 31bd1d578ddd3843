/*
 * Reads a file opened read-only through RandomAccessFile, where seek moves the same file pointer
 * that the reads advance.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessInput over a file.
 */
public final class FileRandomAccessInput extends RandomAccessInput
{
	private final RandomAccessFile file;

	public FileRandomAccessInput(String path) throws IOException
	{
		this.file = new RandomAccessFile(path, "r");
	}

	@Override
	public void seek(long position) throws IOException
	{
		file.seek(position);
	}

	@Override
	public int read() throws IOException
	{
		return file.read();
	}

	@Override
	public int read(byte[] buff, int offset, int len) throws IOException
	{
		return file.read(buff, offset, len);
	}

	@Override
	public int available() throws IOException
	{
		// The bytes from the file pointer to the file's end, capped at Integer.MAX_VALUE to fit
		// the int result of available.
		return (int)Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
	}

	@Override
	public void close() throws IOException
	{
		file.close();
	}
}
