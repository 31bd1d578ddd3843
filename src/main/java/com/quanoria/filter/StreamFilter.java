package com.quanoria.filter;

/**
 * A stream cipher: transforms bytes one after another, keeping its state between calls.
 */
public interface StreamFilter
{
	byte transform(byte b);

	/**
	 * Transforms in[inOff .. inOff + len) into out at outOff, advancing the same state.
	 */
	void transform(byte[] in, int inOff, byte[] out, int outOff, int len);
}
