/*
 * Performs the client side of the RTMP handshake over a blocking stream pair. performHandshake
 * builds and sends the client packet with version, optional public key and digest, then reads the
 * server's reply with a timeout. It uses detectVersion to find which digest layout the server
 * used, optionally sets up encryption, and then sends the final reply packet. The returned packet
 * holds all three buffers and their timestamps.
 */
package com.quanoria.uv.handshake;

import com.quanoria.io.IoUtils;
import com.quanoria.uv.rtmp.chunk.RtmpPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.util.Map;

public
final class Handshake {
    /**
     * Computed once when the class loads; it derives the key that signs the final reply.
     */
    public static final byte[] sharedKey = HandshakeUtil.deriveKey(HandshakeUtil.CLIENT_KEY);

    public static
    RtmpPacket performHandshake(final boolean encrypted,
                                final InputStream in, final OutputStream out,
                                final int timeout, final Map<String, Object> params) throws IOException {
        // client version, with a default used when the parameters give none
        final int[] version = HandshakeUtil.getVersion(params, new int[] { 10, 1, 53, 64 });
        // The scheme picked from the client version decides where the key and digest go in the
        // client packet.
        final int   scheme = HandshakeUtil.getScheme(version);

        try {
            // key pair for the encrypted handshake
            final KeyPair keyPair;
            if (encrypted) {
                keyPair = HandshakeUtil.generateKeyPair();
            }
            else {
                keyPair = null;
            }

            final RtmpPacket responsePacket = new RtmpPacket(System.currentTimeMillis(), HandshakeUtil.newHandshakeBuffer(1537));

            // byte 0: 6 requests encryption, 3 is the plain protocol
            responsePacket.data1[0] = encrypted
                                      ? RtmpPacket.MARKER_B
                                      : RtmpPacket.MARKER_A;

            // version bytes
            HandshakeUtil.writeVersion(responsePacket.data1, 1, version);

            final byte[] ownKey = encrypted
                              ? HandshakeUtil.writePublicKey(keyPair, responsePacket.data1, 1, HandshakeUtil.getKeyOffset(responsePacket.data1, 1, scheme))
                              : null;

            HandshakeUtil.writeDigest(HandshakeUtil.CLIENT_KEY, responsePacket.data1, 1, HandshakeUtil.getDigestOffset(responsePacket.data1, 1, scheme));

            out.write(responsePacket.data1);
            out.flush();

            // the server's reply
            final byte[] handshake = IoUtils.readBytesWithTimeout(in, 3073, timeout);

            responsePacket.data2   = handshake;
            responsePacket.timestamp2 = System.currentTimeMillis(); // the time of recv

            // DetectVersion returns -1 when neither layout matches; the value is then raised to 1
            // so the peer's key and digest are looked up with layout 1.
            int peerVersion = detectVersion(handshake, 1);
            if (peerVersion < 1) {
                peerVersion = 1;
            }

            if (encrypted) {
                final int peerKeyOffset = HandshakeUtil.getKeyOffset(handshake, 1, peerVersion);

                final byte[] peerKey = HandshakeUtil.readPublicKey(handshake, 1, peerKeyOffset);

                final byte[] sharedSecret = HandshakeUtil.computeSharedSecret(keyPair, peerKey);

                // OwnKey is non-null here because it was written under the same encrypted flag.
                HandshakeUtil.setupEncryption(responsePacket, sharedSecret, peerKey, ownKey);
            }

            responsePacket.encodedCache = HandshakeUtil.encode(params, responsePacket.data2);

            responsePacket.data3      = HandshakeUtil.newBuffer(RtmpPacket.HANDSHAKE_SIZE, 0);
            responsePacket.timestamp3 = System.currentTimeMillis();

            // Data2 starts with the server's one-byte marker, so index 5 is the fifth byte after
            // it.
            switch (responsePacket.data2[5]) // version
            {
                case 0:
                case 1:
                {
                    // echo the server's packet back
                    System.arraycopy(responsePacket.data2, 1, responsePacket.data3, 0, responsePacket.data3.length);
                    break;
                }
                default:
                {
                    // sign the reply with a key derived from the server's digest
                    final byte[] replyKey = HandshakeUtil.calculateHmac(sharedKey, responsePacket.data2, 1 + HandshakeUtil.getDigestOffset(responsePacket.data2, 1, peerVersion), 32);
                    // The HMAC is taken over data3 from index 0 with length 1504, and its first 32
                    // bytes go into the last 32 bytes of data3.
                    final byte[] hmac = HandshakeUtil.calculateHmac(replyKey, responsePacket.data3, 0, 1504);
                    System.arraycopy(hmac, 0, responsePacket.data3, responsePacket.data3.length - 32, 32);
                    break;
                }
            }

            out.write(responsePacket.data3, 0, responsePacket.data3.length);
            out.flush();

            return responsePacket;
        }
        catch (final Exception e) {
            // Any failure becomes an IOException that keeps only the caught exception's message.
            throw new IOException("Handshake phase failure (" + e.getMessage()
                                  + ")");
        }
    }

    /**
     * Tries digest layouts 1 and 2 in that order. For each it computes the digest over the packet
     * with SERVER_KEY and compares it byte by byte with the bytes stored at that layout's digest
     * offset. The first layout that matches is returned, so if only layout 2 matches the result is
     * 2; -1 means neither did.
     */
    public static
    int detectVersion(final byte[] handshake, final int offset) {
        for (int i = 1; i < 3; i++) {
            final int digestOffset = HandshakeUtil.getDigestOffset(handshake, offset, i);
            final byte[] digest  = HandshakeUtil.calculateDigest(HandshakeUtil.SERVER_KEY, handshake, offset, digestOffset);
            boolean isGood   = true;

            for (int j = 0; j < digest.length; j++) {
                // Each comparison overwrites isGood and the first mismatch ends the loop, so
                // isGood stays true only if every byte matched.
                isGood = digest[j] == handshake[offset + digestOffset + j];

                if (!isGood) {
                    break;
                }
            }

            if (isGood) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Holds only static members and is not instantiated.
     */
    private
    Handshake() {
        super();
    }
}
