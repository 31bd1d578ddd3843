package com.quanoria.uv.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Socket that carries TLS through an SSLEngine, either over its own connection as the client or
 * over a wrapped plain socket as the server. Its streams exist only once connect has finished the
 * handshake.
 */
public final class SslSocket extends Socket {

    private final Socket plainSocket;

    private final SSLEngine sslEngine;

    private SslInputStream inputStream = null;

    private SslOutputStream outputStream = null;

    //
    // in/out application data buffers: decrypted input, output waiting to be encrypted
    //
    private byte[] inAppBuffer = new byte[256 * 1024];

    private byte[] outAppBuffer = new byte[256 * 1024];

    /**
     * 
     * @param in input stream 
     * @param out output stream
     * @param sslEngine SSL engine
     * @throws java.io.IOException
     */
    public static void doHandshake(final InputStream in, final OutputStream out, final SSLEngine sslEngine) throws IOException {
        // Drives the handshake by polling the engine status. Each pass that needs input reads one
        // record and writes each wrapped record straight out. Blocks the calling thread until the
        // status is FINISHED or NOT_HANDSHAKING.
        sslEngine.beginHandshake();

        boolean isActive = true;

        final byte[] netBuffer = new byte[32 * 1024];

        while (isActive) {
            final SSLEngineResult.HandshakeStatus handshakeStatus = sslEngine.getHandshakeStatus();

            switch (handshakeStatus) {
                case NOT_HANDSHAKING:
                case FINISHED: {
                    isActive = false;
                    break;
                }
                case NEED_UNWRAP: {
                    // Reads exactly one record (5-byte header, then its body) and unwraps it, so no
                    // bytes past the handshake are taken from the stream. The unwrapped output in
                    // netBuffer is not used.
                    final byte[] header = new byte[5];
                    readFully(in, header, 0, 5);
                    final byte[] record = Arrays.copyOf(header, 5 + (((header[3] & 0xFF) << 8) | (header[4] & 0xFF)));
                    readFully(in, record, 5, record.length - 5);
                    sslEngine.unwrap(ByteBuffer.wrap(record), ByteBuffer.wrap(netBuffer));
                    break;
                }
                case NEED_WRAP: {
                    // Wrapping an empty source lets the engine emit its next handshake record.
                    final SSLEngineResult result = sslEngine.wrap(ByteBuffer.wrap(new byte[0]), ByteBuffer.wrap(netBuffer));
                    out.write(netBuffer, 0, result.bytesProduced());
                    out.flush();
                    break;
                }
                case NEED_TASK: {
                    // Delegated tasks run on this thread before the status is checked again.
                    runDelegatedTasks(sslEngine);
                    break;
                }
            }
        }
    }

    private static void runDelegatedTasks(final SSLEngine sslEngine) {
        for (Runnable task; (task = sslEngine.getDelegatedTask()) != null;) {
            task.run();
        }
    }

    private static void readFully(final InputStream in, final byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            final int n = in.read(b, off, len);
            if (n < 0) {
                throw new IOException("Connection closed during the TLS handshake");
            }
            off += n;
            len -= n;
        }
    }

    /**
     * 
     * @param sslEngine SSL engine
     */
    public SslSocket(final SSLEngine sslEngine) {
        plainSocket = null;

        this.sslEngine = sslEngine;
        // No socket is supplied, so this side connects by itself and acts as the TLS client.
        this.sslEngine.setUseClientMode(true);
    }

    /**
     * 
     * @param plainSocket plain socket
     * @param sslEngine SSL engine
     * @throws java.io.IOException
     */
    public SslSocket(final Socket plainSocket, final SSLEngine sslEngine) throws IOException {
        this.plainSocket = plainSocket;

        this.sslEngine = sslEngine;
        // A wrapped socket makes this side the TLS server. The handshake runs inside the
        // constructor; if it fails, the wrapped socket is closed and the IOException is thrown.
        this.sslEngine.setUseClientMode(false);

        try {
            connect(null);
        } catch (final IOException ex) {
            plainSocket.close();
            throw ex;
        }
    }

    /**
     * 
     * @param address address
     * @throws java.io.IOException
     */
    @Override
    public void connect(SocketAddress address) throws IOException {
        final InputStream in;
        final OutputStream out;
        // A null plain socket means this object makes the connection itself; otherwise the wrapped
        // socket's streams carry the TLS records.
        if (plainSocket == null) {
            super.connect(address);
            in = super.getInputStream();
            out = super.getOutputStream();
        } else {
            in = plainSocket.getInputStream();
            out = plainSocket.getOutputStream();
        }

        SslSocket.doHandshake(in, out, sslEngine);

        // Streams are created only after the handshake, so getInputStream and getOutputStream
        // return null until then.
        inputStream = new SslInputStream(in);
        outputStream = new SslOutputStream(out);
    }

    @Override
    public InetAddress getInetAddress() {
        return plainSocket == null ? super.getInetAddress() : plainSocket.getInetAddress();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    /**
     * 
     * @throws java.io.IOException
     */
    @Override
    public synchronized void close() throws IOException {
        // Closes this socket first, then the wrapped one if there is one.
        super.close();

        if (plainSocket != null) {
            plainSocket.close();
        }
    }

    //
    // SSL input/output streams implementation
    //
    private class SslOutputStream extends OutputStream {

        /**
         * Writes are staged in outAppBuffer; encryption and sending to target happen on flush,
         * and before a write that would overrun the buffer.
         */
        private final OutputStream target;

        private int pendingOffset = 0;

        private int pendingLength = 0;

        private byte[] buffer = new byte[32 * 1024];

        public SslOutputStream(OutputStream out) {
            this.target = out;
        }

        @Override
        public void write(int b) throws IOException {
            // pendingOffset + pendingLength marks the end of the staged data, and new bytes go
            // there; a full buffer is flushed first.
            if (pendingOffset + pendingLength == outAppBuffer.length) {
                flush();
            }
            outAppBuffer[pendingOffset + pendingLength] = (byte) b; // reuse output application buffer for pending data

            pendingLength++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Stages what fits, flushing whenever the buffer is full.
            while (len > 0) {
                if (pendingOffset + pendingLength == outAppBuffer.length) {
                    flush();
                }
                final int n = Math.min(len, outAppBuffer.length - (pendingOffset + pendingLength));
                System.arraycopy(b, off, outAppBuffer, pendingOffset + pendingLength, n);

                pendingLength += n;
                off += n;
                len -= n;
            }
        }

        @Override
        public void flush() throws IOException {
            if (pendingLength > 0) {
                int offset = 0, count = pendingLength;
                final ByteBuffer dst = ByteBuffer.wrap(buffer);
                // Each wrap fills at most the 32 KB buffer, so a large amount of pending data goes
                // out as several records, each written and flushed as soon as it is produced.
                while (offset < count) {
                    dst.clear();
                    final SSLEngineResult result = sslEngine.wrap(ByteBuffer.wrap(outAppBuffer, offset, count - offset), dst);

                    target.write(dst.array(), 0, result.bytesProduced());
                    target.flush();

                    // A closed engine takes no more data, so the rest cannot be sent.
                    if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                        throw new IOException("TLS connection closed");
                    }
                    offset += result.bytesConsumed();
                }

                pendingLength -= offset;

                // Once everything is consumed, staging starts again at index zero.
                if (pendingLength == 0) {
                    pendingOffset = 0;
                } else {
                    pendingOffset += offset;
                }
            }

            target.flush();
        }

    }

    private class SslInputStream extends InputStream {

        /**
         * Decrypted bytes sit in inAppBuffer from readOffset for availableCount bytes. Encrypted
         * bytes of an incomplete record wait at the start of buffer (carried bytes).
         */
        private final InputStream source;

        private int readOffset = 0;

        private int availableCount = 0;

        private int carried = 0;

        private byte[] buffer = new byte[32 * 1024];

        public SslInputStream(InputStream in) {
            this.source = in;
        }

        @Override
        public int available() throws IOException {
            // Decrypts only when the source already holds bytes, so this call does not wait for
            // data.
            if (source.available() > 0) {
                pull();
            }

            return availableCount;
        }

        /**
         * Reads once from the source (blocking) and decrypts every whole record; returns false at
         * the end of the source.
         */
        private boolean pull() throws IOException {
            // Unread data moves to the front so that a whole record's output fits after it.
            if (readOffset > 0) {
                System.arraycopy(inAppBuffer, readOffset, inAppBuffer, 0, availableCount);
                readOffset = 0;
            }
            final int count = source.read(buffer, carried, buffer.length - carried); // read from source
            if (count < 0) {
                return false;
            }
            final int n = carried + count;
            int offset = 0;
            // Unwrapped output is appended after the unread data, so bytes not yet read are
            // kept.
            while (offset < n) {
                // decrypt data
                final SSLEngineResult result = sslEngine.unwrap(ByteBuffer.wrap(buffer, offset, n - offset),
                    ByteBuffer.wrap(inAppBuffer, readOffset + availableCount, inAppBuffer.length - (readOffset + availableCount)));
                runDelegatedTasks(sslEngine);

                // No room for a record's output: the buffer grows, so every whole record read is
                // decrypted now.
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    inAppBuffer = Arrays.copyOf(inAppBuffer, inAppBuffer.length * 2);
                    continue;
                }
                // Nothing consumed: an incomplete record waits for the next pull.
                if (result.bytesConsumed() == 0) {
                    break;
                }
                offset += result.bytesConsumed();
                availableCount += result.bytesProduced();
            }
            carried = n - offset;
            System.arraycopy(buffer, offset, buffer, 0, carried);
            return true;
        }

        @Override
        public int read() throws IOException {
            // Waits for the source when nothing is decrypted yet.
            while (availableCount == 0) {
                if (!pull()) {
                    return -1;
                }
            }
            final int res = inAppBuffer[readOffset] & 0xFF;

            // Taking the last byte rewinds both indices, so the next decryption starts at the
            // front of the buffer.
            if (availableCount == 1) {
                readOffset = 0;
                availableCount = 0;
            } else {
                readOffset++;
                availableCount--;
            }

            return res;
        }

        /**
         * 
         * @param b buffer
         * @param off offset
         * @param len length
         * @return number of bytes
         * @throws java.io.IOException
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Waits for the source when nothing has been decrypted yet.
            while (availableCount == 0) {
                if (len == 0) {
                    return 0;
                }
                if (!pull()) {
                    return -1;
                }
            }

            // Example: with 10 bytes available and len 4, it copies 4 bytes and leaves 6 starting
            // at readOffset + 4.
            final int bytesToRead = Math.min(availableCount, len);
            final int rem = availableCount - bytesToRead;

            System.arraycopy(inAppBuffer, readOffset, b, off, bytesToRead); // data to application

            if (rem == 0) {
                readOffset = 0;
                availableCount = 0;
            } else {
                readOffset += bytesToRead;
                availableCount = rem;
            }

            return bytesToRead;
        }

    }

}
