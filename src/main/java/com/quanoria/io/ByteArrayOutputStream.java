/*
 * Serialises into a caller-supplied byte array starting at a given offset, with one cursor shared
 * by the OutputStream and DataOutput methods; multi-byte values are split into single-byte writes,
 * high byte first. writeContent reserves a four-byte length, lets a ContentWriter fill in the
 * content through this same stream, then patches the length in place.
 */
package com.quanoria.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes into a fixed byte array, big-endian for DataOutput; the buffer never grows: writing past
 * its end throws IndexOutOfBoundsException.
 */
public final class ByteArrayOutputStream extends OutputStream implements DataOutput
{
	private final byte[] array;

	private final int start;

	private int position;

	public ByteArrayOutputStream(byte[] array)
	{
		this(array, 0);
	}

	public ByteArrayOutputStream(byte[] array, int offset)
	{
		this.array = array;
		this.start = offset;
		this.position = offset;
	}

	public ByteArrayOutputStream(ByteArray bytes)
	{
		this(bytes.array, bytes.offset);
	}

	/** Writes a 4-byte big-endian length, then the content the writer writes; the length counts the content. */
	public static void writeContent(ByteArrayOutputStream out, ContentWriter writer) throws IOException
	{
		final int lengthAt = out.position;
		out.writeInt(0);
		writer.write(out);
		// Example: starting at position 10, the placeholder takes indexes 10..13, the writer adds
		// 6 bytes ending at 20, and 20 - 10 - 4 = 6 is stored at index 10.
		IoUtils.putInt(out.array, lengthAt, out.position - lengthAt - 4);
	}

	/** The count of bytes written. */
	public int getWritten()
	{
		// Counts from the construction offset, not from index 0.
		return position - start;
	}

	/** The whole backing buffer. */
	public ByteArray getArray()
	{
		// Includes the bytes before the construction offset and after the cursor; getWritten tells
		// how much was written from the offset.
		return new ByteArray(array);
	}

	@Override
	public void write(int b)
	{
		if ( position >= array.length ) throw new IndexOutOfBoundsException("buffer full: " + array.length);

		// The cast keeps only the low 8 bits of b.
		array[position++] = (byte)b;
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		// Checked before copying, so a write that does not fit leaves the buffer unchanged.
		if ( len > array.length - position ) throw new IndexOutOfBoundsException("buffer full: " + array.length);

		System.arraycopy(b, off, array, position, len);
		position += len;
	}

	@Override
	public void writeBoolean(boolean v)
	{
		write(v ? 1 : 0);
	}

	@Override
	public void writeByte(int v)
	{
		write(v);
	}

	@Override
	public void writeShort(int v)
	{
		// write keeps the low byte of each argument, so 0x1234 is written as 0x12 then 0x34.
		write(v >>> 8);
		write(v);
	}

	@Override
	public void writeChar(int v)
	{
		writeShort(v);
	}

	@Override
	public void writeInt(int v)
	{
		writeShort(v >>> 16);
		writeShort(v);
	}

	@Override
	public void writeLong(long v)
	{
		writeInt((int)(v >>> 32));
		writeInt((int)v);
	}

	@Override
	public void writeFloat(float v)
	{
		writeInt(Float.floatToIntBits(v));
	}

	@Override
	public void writeDouble(double v)
	{
		writeLong(Double.doubleToLongBits(v));
	}

	@Override
	public void writeBytes(String s)
	{
		for ( int i = 0; i < s.length(); i++ ) write(s.charAt(i));
	}

	@Override
	public void writeChars(String s)
	{
		for ( int i = 0; i < s.length(); i++ ) writeChar(s.charAt(i));
	}

	@Override
	public void writeUTF(String s)
	{
		final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeShort(bytes.length);
		write(bytes, 0, bytes.length);
	}
}
