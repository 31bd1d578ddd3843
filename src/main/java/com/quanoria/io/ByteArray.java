package com.quanoria.io;

/**
 * A window on a byte array: the bytes array[offset .. offset + length).
 */
public final class ByteArray
{
	public final byte[] array;

	public final int offset;

	public final int length;

	public ByteArray(int size)
	{
		this(new byte[size]);
	}

	public ByteArray(byte[] array)
	{
		this(array, 0, array.length);
	}

	/**
	 * No checks: offset and length are kept as given, and the array is shared, not copied.
	 */
	public ByteArray(byte[] array, int offset, int length)
	{
		this.array = array;
		this.offset = offset;
		this.length = length;
	}
}
