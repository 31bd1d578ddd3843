/*
 * Reads sequentially from a fixed window of a byte array without copying it, serving both the
 * InputStream read calls and the big-endian DataInput primitives from one cursor. position
 * advances from the window's offset towards end, and every method checks against end, so bytes
 * outside the window are never read. Stream-style reads signal the end with -1 or a short count,
 * while the DataInput reads throw EOFException.
 */
package com.quanoria.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the bytes of a byte array window, as an InputStream and as a big-endian DataInput.
 */
public final class ByteArrayInputStream extends InputStream implements DataInput
{
	private final byte[] array;

	private int position;

	private final int end;

	public ByteArrayInputStream(ByteArray bytes)
	{
		this(bytes.array, bytes.offset, bytes.length);
	}

	public ByteArrayInputStream(byte[] array, int offset)
	{
		this(array, offset, array.length - offset);
	}

	public ByteArrayInputStream(byte[] array, int offset, int length)
	{
		this.array = array;
		this.position = offset;
		// end is exclusive: a window with offset 4 and length 6 is read from index 4 up to index
		// 9.
		this.end = offset + length;
	}

	/** The unread bytes: offset is the next byte to read. */
	public ByteArray getArray()
	{
		return new ByteArray(array, position, end - position);
	}

	@Override
	public int available()
	{
		return end - position;
	}

	@Override
	public int read()
	{
		return position < end ? (array[position++] & 0xff) : -1;
	}

	@Override
	public int read(byte[] buff, int offset, int len)
	{
		// A zero-length request returns 0 even at the end of the window, because it is checked
		// before the -1 test.
		if ( len == 0 ) return 0;
		if ( position >= end ) return -1;

		final int n = Math.min(len, end - position);
		System.arraycopy(array, position, buff, offset, n);
		position += n;

		return n;
	}

	@Override
	public long skip(long n)
	{
		// Clamped to 0..available: skipping -3 moves nothing, and skipping 100 with 7 bytes left
		// moves 7.
		final int k = (int)Math.max(0, Math.min(n, end - position));
		position += k;

		return k;
	}

	private int next() throws EOFException
	{
		if ( position >= end ) throw new EOFException();

		return array[position++] & 0xff;
	}

	@Override
	public void readFully(byte[] b) throws EOFException
	{
		readFully(b, 0, b.length);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws EOFException
	{
		// Checked before copying, so a short window throws without consuming any byte.
		if ( len > end - position ) throw new EOFException();

		System.arraycopy(array, position, b, off, len);
		position += len;
	}

	@Override
	public int skipBytes(int n)
	{
		return (int)skip(n);
	}

	@Override
	public boolean readBoolean() throws EOFException
	{
		return next() != 0;
	}

	@Override
	public byte readByte() throws EOFException
	{
		return (byte)next();
	}

	@Override
	public int readUnsignedByte() throws EOFException
	{
		return next();
	}

	@Override
	public short readShort() throws EOFException
	{
		return (short)readUnsignedShort();
	}

	@Override
	public int readUnsignedShort() throws EOFException
	{
		// Java evaluates the left next() first, so the first byte is the high one: bytes 0x12 0x34
		// give 0x1234.
		return (next() << 8) | next();
	}

	@Override
	public char readChar() throws EOFException
	{
		return (char)readUnsignedShort();
	}

	@Override
	public int readInt() throws EOFException
	{
		return (next() << 24) | (next() << 16) | (next() << 8) | next();
	}

	@Override
	public long readLong() throws EOFException
	{
		// The mask keeps the low half from sign-extending over the high half.
		return ((long)readInt() << 32) | (readInt() & 0xffffffffL);
	}

	@Override
	public float readFloat() throws EOFException
	{
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public double readDouble() throws EOFException
	{
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public String readLine()
	{
		if ( position >= end ) return null;

		final StringBuilder line = new StringBuilder();

		// Splits on '\n' and drops every '\r' in the line, not only the one before the newline:
		// "ab\r\ncd" reads as "ab" then "cd", after which null is returned.
		while ( position < end )
		{
			final int c = array[position++] & 0xff;

			if ( c == '\n' ) break;
			if ( c != '\r' ) line.append((char)c);
		}

		return line.toString();
	}

	@Override
	public String readUTF() throws EOFException
	{
		final int length = readUnsignedShort();

		// When the declared length exceeds what remains, the two length bytes have already been
		// consumed by the time EOFException is thrown.
		if ( length > end - position ) throw new EOFException();

		final String s = new String(array, position, length, StandardCharsets.UTF_8);
		position += length;

		return s;
	}
}
