package com.quanoria.uv.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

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
    // in/out encrypted or decrypted buffers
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
        // Drives the handshake by polling the engine status. Each pass reads whatever input is
        // already available and writes each wrapped record straight out. Blocks the calling thread
        // until the status is FINISHED or NOT_HANDSHAKING.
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
                    // Reads only bytes that are already available, so the loop never blocks on
                    // read; when nothing is ready it sleeps and checks the status again.
                    final int count = in.available();
                    if (count > 0) {
                        final byte[] buf = new byte[count];
                        in.read(buf);
                        // One chunk may hold several records, so unwrap repeats until the whole
                        // chunk is consumed. The unwrapped output in netBuffer is not used.
                        for (int offset = 0; offset < buf.length;) {
                            offset += sslEngine.unwrap(
                                ByteBuffer.wrap(buf, offset, buf.length - offset),
                                ByteBuffer.wrap(netBuffer)).bytesConsumed();
                        }
                    }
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
                    final Runnable run = sslEngine.getDelegatedTask();
                    if (run != null) {
                        run.run();
                    }
                    break;
                }
            }

            // Pause between polls so that waiting for peer data does not spin.
            try {
                Thread.sleep(10);
            } catch (final Exception e) {
            }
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
     */
    public SslSocket(final Socket plainSocket, final SSLEngine sslEngine) {
        this.plainSocket = plainSocket;

        this.sslEngine = sslEngine;
        // A wrapped socket makes this side the TLS server. The handshake runs inside the
        // constructor, and an IOException is only printed, which leaves both streams null.
        this.sslEngine.setUseClientMode(false);

        try {
            connect(null);
        } catch (final IOException ex) {
            ex.printStackTrace();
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
         * Writes are only staged in outAppBuffer; encryption and sending to target happen on
         * flush.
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
            // there.
            outAppBuffer[pendingOffset + pendingLength] = (byte) b; // reuse output application buffer for pending data

            pendingLength++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            System.arraycopy(b, off, outAppBuffer, pendingOffset + pendingLength, len);

            pendingLength += len;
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
         * Decrypted bytes sit in inAppBuffer from readOffset for availableCount bytes. They are
         * produced only inside available().
         */
        private final InputStream source;

        private int readOffset = 0;

        private int availableCount = 0;

        private byte[] buffer = new byte[32 * 1024];

        public SslInputStream(InputStream in) {
            this.source = in;
        }

        @Override
        public int available() throws IOException {
            // Decrypts only when the source already holds bytes, so this call does not wait for
            // data.
            if (source.available() > 0) {
                final int n = source.read(buffer); // read from source
                int offset = 0;
                // Unwrapped output is appended after the unread data, so bytes not yet read are
                // kept.
                while (offset < n) {
                    // decrypt data
                    final SSLEngineResult result = sslEngine.unwrap(ByteBuffer.wrap(buffer, offset, n - offset),
                        ByteBuffer.wrap(inAppBuffer, readOffset + availableCount, inAppBuffer.length - (readOffset + availableCount)));

                    offset += result.bytesConsumed();
                    availableCount += result.bytesProduced();
                }
            }

            return availableCount;
        }

        @Override
        public int read() throws IOException {
            // Precondition: available() has reported at least one byte. This method never pulls
            // from the source.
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
            // Returns 0 instead of blocking when nothing has been decrypted yet.
            if (availableCount == 0) {
                return 0;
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
