package com.quanoria.crypto.digest;

/**
 * A message digest fed byte by byte or by ranges.
 */
public interface Digest {

    void update(byte b);

    /**
     * Feeds bytes[offset .. offset + length), as that many single-byte updates in order would.
     */
    void update(byte[] bytes, int offset, int length);

    /**
     * Completes the digest and returns it.
     */
    byte[] digest();
}
