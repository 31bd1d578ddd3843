package com.quanoria.uv.handshake;

import com.quanoria.filter.StreamFilter;
import com.quanoria.uv.rtmp.chunk.RtmpPacket;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pieces of the RTMP handshake: digests, Diffie-Hellman keys and the RC4 filters of RTMPE.
 * Offsets are relative to the start of the 1536-byte block, which begins at index off of the
 * array. Scheme 1 places the digest by bytes 8..11 and the public key by bytes 1532..1535,
 * scheme 2 places the digest by bytes 772..775 and the public key by bytes 768..771.
 */
public
final class HandshakeUtil {
    /**
     * "Genuine Adobe Flash Player 001": the key of the client digest.
     */
    public static final byte[] CLIENT_KEY = "Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII);

    /**
     * "Genuine Adobe Flash Media Server 001": the key of the server digest.
     */
    public static final byte[] SERVER_KEY = "Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII);

    /**
     * Appended to a key by deriveKey.
     */
    private static final byte[] KEY_SUFFIX = {
        (byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
        (byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
        (byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
        (byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE
    };

    /**
     * The 1024-bit MODP group of RFC 2409 (Oakley group 2), generator 2.
     */
    private static final BigInteger P = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
        + "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6"
        + "F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
        + "FFFFFFFFFFFFFFFF", 16);

    private static final BigInteger G = BigInteger.valueOf(2);

    /**
     * 1024 bits of the group in bytes.
     */
    private static final int KEY_LENGTH = 128;

    /**
     * One HMAC-SHA256 output.
     */
    private static final int DIGEST_LENGTH = 32;

    private static final int BLOCK_LENGTH = 1536;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The key followed by the 32 suffix bytes: the 30-byte CLIENT_KEY becomes 62 bytes.
     */
    public static
    byte[] deriveKey(final byte[] key) {
        final byte[] result = new byte[key.length + KEY_SUFFIX.length];
        System.arraycopy(key, 0, result, 0, key.length);
        System.arraycopy(KEY_SUFFIX, 0, result, key.length, KEY_SUFFIX.length);
        return result;
    }

    /**
     * The four version numbers of the "flashVer" parameter (as in "WIN 10,1,53,64"), or
     * defaultVersion when it gives none.
     */
    public static
    int[] getVersion(final Map<String, Object> params, final int[] defaultVersion) {
        final Object flashVer = (params == null) ? null : params.get("flashVer");
        if (!(flashVer instanceof String)) {
            return defaultVersion;
        }
        // "WIN 10,1,53,64" becomes "10,1,53,64". A trailing comma makes split drop the empty last
        // part, leaving 3 parts, so the default is used.
        final String[] parts = ((String) flashVer).replaceAll("[^0-9,]", "").split(",");
        if (parts.length != 4) {
            return defaultVersion;
        }
        final int[] version = new int[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty()) {
                return defaultVersion;
            }
            // Each number is kept to one byte, because writeVersion stores bytes: 300 becomes 44.
            version[i] = Integer.parseInt(parts[i]) & 0xFF;
        }
        return version;
    }

    /**
     * Scheme 2 for players from version 10 on, scheme 1 before.
     */
    public static
    int getScheme(final int[] version) {
        // Only the first version number decides.
        return (version[0] >= 10) ? 2 : 1;
    }

    public static
    byte[] newHandshakeBuffer(final int size) {
        // from 0: the whole buffer is random.
        return newBuffer(size, 0);
    }

    /**
     * A buffer of size bytes, random from index from on.
     */
    public static
    byte[] newBuffer(final int size, final int from) {
        final byte[] buffer = new byte[size];
        // from must not exceed size, or the array size is negative.
        final byte[] random = new byte[size - from];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, buffer, from, random.length);
        return buffer;
    }

    /**
     * Writes a zero time and the four version bytes at the start of the block.
     */
    public static
    void writeVersion(final byte[] buffer, final int off, final int[] version) {
        for (int i = 0; i < 4; i++) {
            buffer[off + i]     = 0;
            buffer[off + 4 + i] = (byte) version[i];
        }
    }

    /**
     * Scheme 2 gives offsets 776..1503, scheme 1 gives 12..739, because a four-byte sum is at most
     * 1020 and % 728 gives 0..727. Either way the 32 digest bytes stay inside the block and clear
     * of the bytes that place them.
     */
    public static
    int getDigestOffset(final byte[] buffer, final int off, final int scheme) {
        if (scheme == 2) {
            return sum4(buffer, off + 772) % 728 + 776;
        }
        return sum4(buffer, off + 8) % 728 + 12;
    }

    /**
     * Scheme 2 gives 8..639, so the 128-byte key ends by byte 767, before bytes 768..771. Scheme 1
     * gives 772..1403, so it ends by byte 1531, before bytes 1532..1535.
     */
    public static
    int getKeyOffset(final byte[] buffer, final int off, final int scheme) {
        if (scheme == 2) {
            return sum4(buffer, off + 768) % 632 + 8;
        }
        return sum4(buffer, off + 1532) % 632 + 772;
    }

    public static
    KeyPair generateKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(P, G));
        return generator.generateKeyPair();
    }

    /**
     * Writes the 128-byte public key at keyOffset and returns it.
     */
    public static
    byte[] writePublicKey(final KeyPair keyPair, final byte[] buffer, final int off, final int keyOffset) {
        final byte[] key = toBytes(((DHPublicKey) keyPair.getPublic()).getY(), KEY_LENGTH);
        System.arraycopy(key, 0, buffer, off + keyOffset, KEY_LENGTH);
        return key;
    }

    public static
    byte[] readPublicKey(final byte[] buffer, final int off, final int keyOffset) {
        final byte[] key = new byte[KEY_LENGTH];
        System.arraycopy(buffer, off + keyOffset, key, 0, KEY_LENGTH);
        return key;
    }

    /**
     * The shared secret, 128 bytes.
     */
    public static
    byte[] computeSharedSecret(final KeyPair keyPair, final byte[] peerKey) throws GeneralSecurityException {
        final KeyFactory factory = KeyFactory.getInstance("DH");
        final KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(keyPair.getPrivate());
        // The peer key is read as an unsigned big-endian number, so a leading byte of 0x80 or more
        // stays positive.
        agreement.doPhase(factory.generatePublic(new DHPublicKeySpec(new BigInteger(1, peerKey), P, G)), true);
        // Normalised to exactly 128 bytes whatever length the agreement returns.
        return toBytes(new BigInteger(1, agreement.generateSecret()), KEY_LENGTH);
    }

    /**
     * Sets the RC4 filters of the packet: in (firstHeader) keyed by HMAC(secret, own key), out
     * (secondHeader) by HMAC(secret, peer key), first 16 bytes each; both skip the first 1536
     * bytes of their key stream.
     */
    public static
    void setupEncryption(final RtmpPacket packet, final byte[] sharedSecret,
                         final byte[] peerKey, final byte[] ownKey) throws GeneralSecurityException {
        packet.firstHeader  = new Rc4Filter(calculateHmac(sharedSecret, ownKey, 0, ownKey.length));
        packet.secondHeader = new Rc4Filter(calculateHmac(sharedSecret, peerKey, 0, peerKey.length));
    }

    /**
     * The SWF verification answer from the "swfHash" and "swfSize" parameters: 0x01 0x01, the
     * size twice (big-endian), and the HMAC of the hash keyed by the last 32 bytes of S1.
     * handshake holds S0, S1 and S2. Null without swfHash or swfSize.
     */
    public static
    byte[] encode(final Map<String, Object> params, final byte[] handshake) {
        final Object hash = (params == null) ? null : params.get("swfHash");
        final Object size = (params == null) ? null : params.get("swfSize");
        if (!(hash instanceof byte[]) || !(size instanceof Number)) {
            return null;
        }
        final int swfSize = ((Number) size).intValue();
        final byte[] key = new byte[DIGEST_LENGTH];
        // S0 is one byte, so the last 32 bytes of S1 start at index 1 + 1536 - 32 = 1505.
        System.arraycopy(handshake, 1 + BLOCK_LENGTH - DIGEST_LENGTH, key, 0, DIGEST_LENGTH);

        // 2 marker bytes, the size twice in 4 bytes each, and 32 HMAC bytes.
        final byte[] result = new byte[42];
        result[0] = 0x01;
        result[1] = 0x01;
        for (int i = 0; i < 4; i++) {
            // Big-endian: a size of 0x0001E240 gives 00 01 E2 40.
            result[2 + i] = (byte) (swfSize >>> (24 - 8 * i));
            result[6 + i] = (byte) (swfSize >>> (24 - 8 * i));
        }
        // Only the first 32 bytes of swfHash are used; a shorter array throws.
        final byte[] hmac = calculateHmac(key, (byte[]) hash, 0, DIGEST_LENGTH);
        System.arraycopy(hmac, 0, result, 10, DIGEST_LENGTH);
        return result;
    }

    /**
     * The digest of a block: HMAC-SHA256 of its 1536 bytes without the 32 at digestOffset.
     */
    public static
    byte[] calculateDigest(final byte[] key, final byte[] buffer, final int off, final int digestOffset) {
        // 1504 bytes: with digestOffset 776, the 776 bytes before it and the 728 after it.
        final byte[] message = new byte[BLOCK_LENGTH - DIGEST_LENGTH];
        System.arraycopy(buffer, off, message, 0, digestOffset);
        System.arraycopy(buffer, off + digestOffset + DIGEST_LENGTH, message, digestOffset,
                         message.length - digestOffset);
        return calculateHmac(key, message, 0, message.length);
    }

    public static
    void writeDigest(final byte[] key, final byte[] buffer, final int off, final int digestOffset) {
        final byte[] digest = calculateDigest(key, buffer, off, digestOffset);
        System.arraycopy(digest, 0, buffer, off + digestOffset, DIGEST_LENGTH);
    }

    public static
    byte[] calculateHmac(final byte[] key, final byte[] data, final int off, final int len) {
        try {
            // A new Mac on each call, so calls share no state across threads.
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data, off, len);
            return mac.doFinal();
        }
        catch (final GeneralSecurityException e) {
            // Checked failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bytes are read unsigned, so the sum is 0..1020.
     */
    private static
    int sum4(final byte[] buffer, final int index) {
        return (buffer[index] & 0xFF) + (buffer[index + 1] & 0xFF)
               + (buffer[index + 2] & 0xFF) + (buffer[index + 3] & 0xFF);
    }

    private static
    byte[] toBytes(final BigInteger value, final int length) {
        final byte[] bytes = value.toByteArray();
        final byte[] result = new byte[length];
        final int n = Math.min(bytes.length, length);
        // Keeps the low length bytes right-aligned: a 129-byte array from a leading sign byte
        // loses that byte, and a 127-byte one gets a leading zero.
        System.arraycopy(bytes, bytes.length - n, result, length - n, n);
        return result;
    }

    /**
     * RC4 over the JDK's ARCFOUR cipher.
     */
    private static final
    class Rc4Filter implements StreamFilter {
        private final Cipher cipher;

        Rc4Filter(final byte[] hmac) throws GeneralSecurityException {
            this.cipher = Cipher.getInstance("ARCFOUR");
            // Only the first 16 of the 32 HMAC bytes form the RC4 key.
            this.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hmac, 0, 16, "ARCFOUR"));
            this.cipher.update(new byte[BLOCK_LENGTH]);
        }

        @Override
        public
        byte transform(final byte b) {
            // Each byte uses the next key-stream byte, so both transform methods must be called in
            // stream order on one filter. The filter keeps state and serves one direction only.
            return this.cipher.update(new byte[] { b })[0];
        }

        @Override
        public
        void transform(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len) {
            try {
                this.cipher.update(in, inOff, len, out, outOff);
            }
            catch (final GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private
    HandshakeUtil() {
        super();
    }
}
