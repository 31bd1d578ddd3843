/*
 * Static helpers for binary stream I/O: fixed-width integers in big- or little-endian order,
 * blocking and polling byte reads, UTF-8 over streams, DataInput/DataOutput and byte arrays, and a
 * CR-terminated line reader. The class holds no state, so each method touches only the stream or
 * array passed in. The encoders write each char on its own in one to three bytes, and utf8Length
 * counts the same way, so its result is the exact size encodeUtf8 fills. The decoders also accept
 * four-byte sequences and turn them into surrogate pairs.
 */
package com.quanoria.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils
{
	public static final int LF   = 10;				// перевод строки
	
	public static final int CR   = 13;				// возврат каретки
	
	/**
	 * Carriage return then line feed; readLine stops at the CR and skips the byte after it.
	 */
	public static final byte[] CRLF = new byte[]{CR,LF};
	
	private IoUtils ()
	{
		
	}
	/**
	 * Allocates exactly length bytes and fills them through readFullyWithTimeout, so a slow source
	 * ends in an IOException rather than a short array.
	 */
	public static byte[] readBytesWithTimeout(InputStream in, int length, int timeout) throws IOException
	{
		return readFullyWithTimeout(in, new byte[length], 0, length, timeout );
	}

	/**
	 * Blocks until length bytes arrive; if the stream ends first, EOFException is thrown and the
	 * partly filled buffer is lost. A length of 0 returns an empty array without reading.
	 */
	public static byte[] readBytes(InputStream in, int length) throws IOException
	{
		byte[] buff = new byte[length];

		// read may return fewer bytes than asked, so read until buff is full.
		for ( int count = 0, n; count < length; count += n )
		{
			if ( (n = in.read(buff, count, length - count)) < 0 ) throw new EOFException();
		}

		return buff;
	}

	/**
	 * Polls available() instead of blocking in read, so the deadline can be checked between reads.
	 * timeout is in seconds, and the result is buff itself, filled from offset.
	 */
	public static byte[] readFullyWithTimeout( InputStream in,  byte[] buff, int offset, int length, int timeout ) throws IOException
	{
		final long startTime = System.currentTimeMillis();

		while ( length > 0 )
		{
			// Asking for no more than available lets read return without waiting, and capping by
			// length keeps it inside offset..offset+length.
			final int available = Math.min(length, in.available());

			if ( available > 0 )
			{
				int count = in.read(buff, offset, available);

				offset += count;
				length -= count;
			}
			else
			{
				try
				{
					// Nothing is available yet, so wait 10 ms before polling again; an
					// interruption is swallowed and the loop goes on.
					Thread.sleep(10);
				}
				catch ( Exception eSleep )
				{

				}
			}


			// The budget covers the whole read, not each chunk: timeout 5 gives 5000 ms from
			// startTime.
			if ( System.currentTimeMillis() - startTime >= (timeout*1000) )
			{
				throw new IOException("Timeout expired!");
			}
		}

		return buff;
	}

	/**
	 * Two bytes, high byte first, giving 0..65535; e.g. 0x12 then 0x34 gives 0x1234. Java
	 * evaluates the left read first, which fixes the order.
	 */
	public static final int readUnsignedShort( InputStream is ) throws IOException
	{
		return (is.read() << 8) + (is.read() << 0);
	}

	/**
	 * Writes the low 16 bits, high byte first; any higher bits of value are dropped.
	 */
	public static final void writeUnsignedShort( OutputStream os, int value ) throws IOException
	{
		os.write( (value >> 8) & 0xff );
		os.write( (value >> 0) & 0xff );
	}

	/**
	 * When bigEndian is false the first byte is the low one: 0x34 then 0x12 gives 0x1234. There is
	 * no sign extension, so the result stays in 0..65535.
	 */
	public static final int readShort( InputStream is, boolean bigEndian ) throws IOException
	{
		if ( bigEndian ) return (is.read() << 8) + (is.read() << 0);

		return (is.read() << 0) + (is.read() << 8);
	}

	/**
	 * Mirror of readShort: the same flag must be used on both sides for the value to round-trip.
	 */
	public static final void writeShort( OutputStream os, int value, boolean bigEndian ) throws IOException
	{
		if ( bigEndian )
		{
			os.write( (value >> 8) & 0xff );
			os.write( (value >> 0) & 0xff );
		}
		else
		{
			os.write( (value >> 0) & 0xff );
			os.write( (value >> 8) & 0xff );
		}
	}

	/**
	 * Three bytes, high first, giving 0..0xFFFFFF.
	 */
	public static final int readUnsignedMedium( InputStream is ) throws IOException
	{
		return (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
	}

	/**
	 * Writes the low 24 bits high byte first, matching readUnsignedMedium.
	 */
	public static final void writeMedium( OutputStream os, int value ) throws IOException
	{
		os.write( (value >> 16) & 0xff );
		os.write( (value >>  8) & 0xff );
		os.write( (value >>  0) & 0xff );
	}

	/**
	 * Big-endian; the top byte shifted by 24 lands in the sign bit, e.g. 0xFF,0,0,1 gives
	 * -16777215.
	 */
	public static final int readInt( InputStream is ) throws IOException
	{
		return (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
	}

	public static final void writeInt( OutputStream os, int value ) throws IOException
	{
		os.write( (value >> 24) & 0xff );
		os.write( (value >> 16) & 0xff );
		os.write( (value >>  8) & 0xff );
		os.write( (value >>  0) & 0xff );
	}

	/**
	 * Big-endian into dest[offset..offset+3]; each (byte) cast keeps only the low 8 bits of its
	 * shift.
	 */
	public static final void putInt( byte[] dest, int offset, int value )
	{
		dest[ offset + 0 ] = (byte)(value >> 24);
		dest[ offset + 1 ] = (byte)(value >> 16);
		dest[ offset + 2 ] = (byte)(value >> 8);
		dest[ offset + 3 ] = (byte)(value >> 0);
	}

	/**
	 * With bigEndian false the first byte read is the lowest, so 1,0,0,0 gives 1.
	 */
	public static final int readInt( InputStream is, boolean bigEndian ) throws IOException
	{
		if ( bigEndian ) return (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);

		return (is.read() << 0) + (is.read() << 8) + (is.read() << 16) + (is.read() << 24);
	}

	public static final void writeInt( OutputStream os, int value, boolean bigEndian ) throws IOException
	{
		if ( bigEndian )
		{
			os.write( (value >> 24) & 0xff );
			os.write( (value >> 16) & 0xff );
			os.write( (value >>  8) & 0xff );
			os.write( (value >>  0) & 0xff );
		}
		else
		{
			os.write( (value >> 0) & 0xff );
			os.write( (value >> 8) & 0xff );
			os.write( (value >> 16) & 0xff );
			os.write( (value >> 24) & 0xff );
		}
	}

	/**
	 * Each byte is widened to long before shifting, because int shifts use only the low 5 bits of
	 * the distance and a shift by 32 or more would wrap.
	 */
	public static final long readLong( InputStream is, boolean bigEndian ) throws IOException
	{
		if ( bigEndian )
		{
			return
				(((long)is.read()) << 56) + (((long)is.read()) << 48) +
				(((long)is.read()) << 40) + (((long)is.read()) << 32) +
				(((long)is.read()) << 24) + (((long)is.read()) << 16) +
				(((long)is.read()) <<  8) + (((long)is.read()) <<  0);
		}
		else
		{
			return
				(((long)is.read()) << 0) + (((long)is.read()) << 8) +
				(((long)is.read()) << 16) + (((long)is.read()) << 24) +
				(((long)is.read()) << 32) + (((long)is.read()) << 40) +
				(((long)is.read()) << 48) + (((long)is.read()) << 56);
		}
	}

	/**
	 * Same as the big-endian branch of readLong(is, bigEndian).
	 */
	public static final long readLong( InputStream is ) throws IOException
	{
			return
				(((long)is.read()) << 56) + (((long)is.read()) << 48) +
				(((long)is.read()) << 40) + (((long)is.read()) << 32) +
				(((long)is.read()) << 24) + (((long)is.read()) << 16) +
				(((long)is.read()) <<  8) + (((long)is.read()) <<  0);
	}

	/**
	 * length counts encoded bytes, not chars; a char needs at least one byte, so charBuff of
	 * length always suffices. Decodes one- to four-byte sequences.
	 */
	public static String readUtf8( DataInput in, int length ) throws IOException
	{
		final char[] charBuff = new char[length]; int charCount = 0;

		// i counts encoded bytes consumed, jumping by the sequence length the lead byte implies;
		// charCount counts chars stored.
		for ( int i = 0; i < length; )
		{
			final int b = in.readByte() & 0xff;

			if ( (b >= 0x00) && (b <= 0x7F) )
			{
				i++;

				charBuff[charCount++] = (char)b;
			}
			else
			if ( (b >= 0xC0) && (b <= 0xDF) )
			{
				// Continuation bytes are masked to their low six bits, not checked for the
				// 10xxxxxx pattern.
				i += 2;

				final int c = in.readByte() & 0xff;

				// e.g. C3 A9: (0x03<<6) | 0x29 = 0xE9, which is é.
				charBuff[charCount++] = (char)(((b&0x1F)<<6) | ((c&0x3F)<<0));
			}
			else
			if ( (b >= 0xE0) && (b <= 0xEF) )
			{
				i += 3;

				final int c = in.readByte() & 0xff, d = in.readByte() & 0xff;

				// e.g. E2 82 AC: (2<<12) | (2<<6) | 0x2C = U+20AC, the euro sign.
				charBuff[charCount++] = (char)(((b&0x0F)<<12) | ((c&0x3F)<<6) | ((d&0x3F)<<0));
			}
			else
			if ( (b >= 0xF0) && (b <= 0xF7) )
			{
				i += 4;

				final int c = in.readByte() & 0xff, d = in.readByte() & 0xff, e = in.readByte() & 0xff;

				// e.g. F0 9F 98 80 gives U+1F600, stored as a surrogate pair.
				charCount += Character.toChars(((b&0x07)<<18) | ((c&0x3F)<<12) | ((d&0x3F)<<6) | ((e&0x3F)<<0), charBuff, charCount);
			}
			else
			{
				// A stray continuation or invalid lead byte is dropped, as decodeUtf8 does.
				i++;
			}
		}

		// Only the first charCount chars are used; the rest of charBuff is discarded.
		return new String(charBuff, 0, charCount);
	}

	public static String readUtf8( InputStream in, int length ) throws IOException
	{
		final char[] charBuff = new char[length]; int charCount = 0;

		for ( int i = 0; i < length; )
		{
			// read gives -1 at end of stream, which matches none of the ranges and reaches the
			// last branch.
			final int b = in.read();

			if ( (b >= 0x00) && (b <= 0x7F) )
			{
				i++;

				charBuff[charCount++] = (char)b;
			}
			else
			if ( (b >= 0xC0) && (b <= 0xDF) )
			{
				i += 2;

				final int c = in.read();

				charBuff[charCount++] = (char)(((b&0x1F)<<6) | ((c&0x3F)<<0));
			}
			else
			if ( (b >= 0xE0) && (b <= 0xEF) )
			{
				i += 3;

				final int c = in.read(), d = in.read();

				charBuff[charCount++] = (char)(((b&0x0F)<<12) | ((c&0x3F)<<6) | ((d&0x3F)<<0));
			}
			else
			if ( (b >= 0xF0) && (b <= 0xF7) )
			{
				i += 4;

				final int c = in.read(), d = in.read(), e = in.read();

				charCount += Character.toChars(((b&0x07)<<18) | ((c&0x3F)<<12) | ((d&0x3F)<<6) | ((e&0x3F)<<0), charBuff, charCount);
			}
			else
			{
				// End of stream, like readByte of the DataInput version; other bytes are dropped.
				if ( b < 0 ) throw new EOFException();

				i++;
			}
		}

		return new String(charBuff, 0, charCount);
	}

	/**
	 * Decodes length bytes from offset with the same lead-byte rules; i advances inside each
	 * branch as continuation bytes are taken. Lead bytes 0x80..0xBF and 0xF8..0xFF advance i by
	 * one and yield nothing.
	 */
	public static String decodeUtf8( byte[] buff, int offset, int length )
	{
		final char[] charBuff = new char[length]; int charCount = 0;

		for ( int i = 0; i < length; )
		{
			final int b = buff[ offset + i++ ] & 0xff;

			if ( (b >= 0x00) && (b <= 0x7F) )
			{
				charBuff[charCount++] = (char)b;
			}
			else
			if ( (b >= 0xC0) && (b <= 0xDF) )
			{
				final int c = buff[ offset + i++ ] & 0xff;

				charBuff[charCount++] = (char)(((b&0x1F)<<6) | ((c&0x3F)<<0));
			}
			else
			if ( (b >= 0xE0) && (b <= 0xEF) )
			{
				final int c = buff[ offset + i++ ] & 0xff, d = buff[ offset + i++ ] & 0xff;

				charBuff[charCount++] = (char)(((b&0x0F)<<12) | ((c&0x3F)<<6) | ((d&0x3F)<<0));
			}
			else
			if ( (b >= 0xF0) && (b <= 0xF7) )
			{
				final int c = buff[ offset + i++ ] & 0xff, d = buff[ offset + i++ ] & 0xff, e = buff[ offset + i++ ] & 0xff;

				charCount += Character.toChars(((b&0x07)<<18) | ((c&0x3F)<<12) | ((d&0x3F)<<6) | ((e&0x3F)<<0), charBuff, charCount);
			}
		}

		return new String(charBuff, 0, charCount);
	}

	/**
	 * Counts per char: 1 for 0..0x7F, 2 up to 0x7FF, 3 above, so each half of a surrogate pair
	 * adds 3; e.g. "aé€" gives 1+2+3 = 6.
	 */
	public static int utf8Length( final String s )
	{
		int count = 0;

		for ( int i = 0, charCount = s.length(); i < charCount; i++ )
		{
			final char c = s.charAt( i );

			// Char 0 is one byte, as the encoders write it.
			if ( (c >= 0x0000) && (c <= 0x007F) )
			{
				count++;
			}
			else
			if ( c > 0x07FF )
			{
				count += 3;
			}
			else
			{
				count += 2;
			}
		}

		return count;
	}

	/**
	 * buff needs utf8Length(s) bytes free from offset, since exactly that many are written; e.g. €
	 * U+20AC becomes E2 82 AC.
	 */
	public static void encodeUtf8( byte[] buff, int offset, String s )
	{
		int index = offset;

		for ( int i = 0, charCount = s.length(); i < charCount; i++ )
		{
			int c = s.charAt( i );

			if ( (c >= 0x0000) && (c <= 0x007F) )
			{
				buff[ index++ ] = (byte) c;
			}
			else
			if ( c > 0x07FF )
			{
				buff[ index++ ] = (byte)(0xE0 | ((c >> 12) & 0x0F));
				buff[ index++ ] = (byte)(0x80 | ((c >>  6) & 0x3F));
				buff[ index++ ] = (byte)(0x80 | (c & 0x3F));
			}
			else
			{
				buff[ index++ ] = (byte)(0xC0 | ((c >> 6) & 0x1F));
				buff[ index++ ] = (byte)(0x80 | (c & 0x3F));
			}
		}
	}

	/**
	 * Streams the same bytes encodeUtf8 puts in an array, one write per byte; OutputStream.write
	 * keeps only the low 8 bits.
	 */
	public static void writeUtf8( OutputStream out, final String s ) throws IOException
	{
		for ( int i = 0, charCount = s.length(); i < charCount; i++ )
		{
			int c = s.charAt( i );

			if ( (c >= 0x0000) && (c <= 0x007F) )
			{
				out.write( (byte) c );
			}
			else
			if ( c > 0x07FF )
			{
				out.write( (byte)(0xE0 | ((c >> 12) & 0x0F)) );
				out.write( (byte)(0x80 | ((c >>  6) & 0x3F)) );
				out.write( (byte)(0x80 | (c & 0x3F))         );
			}
			else
			{
				out.write( (byte)(0xC0 | ((c >> 6) & 0x1F)) );
				out.write( (byte)(0x80 | (c & 0x3F))        );
			}
		}
	}

	/**
	 * Unlike DataOutput.writeUTF, no length prefix is written and char 0 is a single zero byte.
	 */
	public static void writeUtf8( DataOutput out, final String s ) throws IOException
	{
		for ( int i = 0, charCount = s.length(); i < charCount; i++ )
		{
			int c = s.charAt( i );

			if ( (c >= 0x0000) && (c <= 0x007F) )
			{
				out.writeByte( (byte) c );
			}
			else
			if ( c > 0x07FF )
			{
				out.writeByte( (byte)(0xE0 | ((c >> 12) & 0x0F)) );
				out.writeByte( (byte)(0x80 | ((c >>  6) & 0x3F)) );
				out.writeByte( (byte)(0x80 | (c & 0x3F))         );
			}
			else
			{
				out.writeByte( (byte)(0xC0 | ((c >> 6) & 0x1F)) );
				out.writeByte( (byte)(0x80 | (c & 0x3F))        );
			}
		}
	}
	
	/**
	 * Метод читает строку из потока до CR (следующий байт пропускается)
	 * и возвращает число прочитанных байт
	 */
	public static int readLine(final InputStream is, final byte[] buf) throws IOException
	{
		// buf must hold the whole line. "ab" CR LF stores a and b, consumes four bytes and returns
		// 2. An empty line and an immediate end of stream both return 0, and an LF with no CR
		// before it is stored as data.
		int count = 0;
		
		int c;
		
		while ((c = is.read()) != -1)
		{
			if (c == CR)
			{
				 is.read();
				 break;
			}
			
			buf[count++] = (byte)c;
		}
		
		return count;
	}
}
