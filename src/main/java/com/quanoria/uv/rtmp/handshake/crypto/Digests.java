package com.quanoria.uv.rtmp.handshake.crypto;

import com.quanoria.crypto.digest.Digest;
import com.quanoria.uv.handshake.HandshakeUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests of the RTMP handshake.
 */
public final class Digests {

    /**
     * HMAC-SHA256 keyed by the client key of the handshake: the hash of a SWF file for SWF
     * verification.
     */
    public static final int SWF_VERIFICATION = 1;

    /**
     * Each call builds its own Mac, so digests never share state. A JCE without HmacSHA256 fails
     * here as IllegalStateException.
     */
    public static Digest createDigest(final int kind) {
        final Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HandshakeUtil.CLIENT_KEY, "HmacSHA256"));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return new Digest() {
            public void update(final byte b) {
                mac.update(b);
            }

            public void update(final byte[] bytes, final int offset, final int length) {
                mac.update(bytes, offset, length);
            }

            // doFinal returns the 32-byte HMAC and resets the Mac, so the same digest can take a
            // new message under the same key.
            public byte[] digest() {
                return mac.doFinal();
            }
        };
    }

    private Digests() {
    }
}
