package com.quanoria.uv.client;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class ByteArrayUtils {

    /**
     * RFC 1950 compressed data format.
     * 
     * @param data data to compress
     * @return compressed data
     * @throws java.lang.Exception
     */
    public static ByteArray compress(final ByteArray data) throws Exception {
        // Presized to the input length; the array grows if the compressed output is larger.
        final ByteArrayOutputStream array = new ByteArrayOutputStream(data.length);

        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        final DeflaterOutputStream out = new DeflaterOutputStream(array, deflater);
        out.write(data.array, data.offset, data.length);
        // finish writes the remaining deflate output and trailer without closing the target array
        // stream.
        out.finish();
        // a deflater given to the stream is not ended by it, so its native memory is released here
        deflater.end();

        return new ByteArray(array.toByteArray());
    }

    /**
     * RFC 1950 compressed data format.
     * 
     * @param data compressed data
     * @return uncompressed data
     * @throws java.lang.Exception
     */
    public static ByteArray uncompress(final ByteArray data) throws Exception {        
        // Presized to twice the compressed length; it grows as needed.
        final ByteArrayOutputStream array = new ByteArrayOutputStream(data.length * 2);

        final InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
        final byte[] buf = new byte[8192];
        // Reads while the inflater reports data; a negative n marks the end of the compressed
        // stream.
        while (in.available() > 0) {
            final int n = in.read(buf);
            if (n < 0) {
                break;
            }

            array.write(buf, 0, n);
        }
        // releases the stream's own inflater
        in.close();

        return new ByteArray(array.toByteArray());
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ByteArrayUtils() {
    }

}
