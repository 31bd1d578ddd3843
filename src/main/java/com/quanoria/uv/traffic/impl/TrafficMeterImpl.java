package com.quanoria.uv.traffic.impl;

import com.quanoria.uv.traffic.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Meters traffic in both directions. Each Window keeps a byte total and a count total and calls
 * the listener when a total reaches its next threshold. The metered stream wrappers feed these
 * totals.
 */
public class TrafficMeterImpl implements Transport {

    /**
     * A shared no-op listener, so Window can always call the listener without a null check.
     */
    private static final TrafficListener NO_OP_LISTENER = new NoOpTrafficListener();

    private final Window inbound;

    private final Window outbound;

    /**
     * Listener, a no-op one if none specified.
     */
    private TrafficListener listener = NO_OP_LISTENER;

    public TrafficMeterImpl() {
        // The default window is 131072 bytes (128 KiB) in each direction.
        this(131072, 131072);
    }

    public TrafficMeterImpl(final int inboundWindow, final int outboundWindow) {
        inbound = new Window(true, inboundWindow);
        outbound = new Window(false, outboundWindow);
    }

    /**
     * Copy constructor. This instance shares the windows of the one passed as argument.
     * 
     * @param that the instance to copy
     */
    public TrafficMeterImpl(final TrafficMeterImpl that) {
        // The windows are shared, so recording on either instance moves both totals. Each record
        // call passes its own instance's listener, so notifications go to the listener of the
        // instance that records.
        inbound = that.inbound;
        outbound = that.outbound;
    }

    /**
     * Sets the listener.
     * 
     * @param listener the new listener or {@code null} if the current should be removed
     */
    @Override
    public void setListener(final TrafficListener listener) {
        // Null maps to the no-op listener, so the field is never null.
        this.listener = listener == null ? NO_OP_LISTENER : listener;
    }

    /**
     * Sets the window size.
     * 
     * @param in inbound or outbound
     * @param size the window size, the listener is notified after each window of bytes
     */
    @Override
    public void setWindowSize(final boolean in, final long size) {
        (in ? inbound : outbound).windowStep = size;
    }

    /**
     * Returns the inbound bytes transferred/processed so far.
     * 
     * @return inbound bytes total
     */
    @Override
    public final long getBytesIn() {
        return inbound.bytesTotal;
    }

    /**
     * Returns the outbound bytes transferred/processed so far.
     * 
     * @return outbound bytes total
     */
    @Override
    public final long getBytesOut() {
        return outbound.bytesTotal;
    }

    /**
     * Returns the inbound count recorded so far.
     * 
     * @return inbound count total
     */
    @Override
    public long getCountIn() {
        return inbound.countTotal;
    }

    /**
     * Returns the outbound count recorded so far.
     * 
     * @return outbound count total
     */
    @Override
    public long getCountOut() {
        return outbound.countTotal;
    }

    /**
     * Counts and bytes keep separate totals and thresholds, but both advance by the same window
     * step.
     */
    public void recordInboundCount(final long c) {
        inbound.addCount(c, listener);
    }

    public void recordOutboundCount(final long c) {
        outbound.addCount(c, listener);
    }

    public void recordInboundBytes(final long n) {
        inbound.addBytes(n, listener);
    }

    public void recordOutboundBytes(final long n) {
        outbound.addBytes(n, listener);
    }

    /**
     * Resets the traffic meter.
     */
    public void reset() {
        // Only the listener is cleared; the totals and thresholds keep their values.
        setListener(null);
    }

    //
    // Inner classes
    //
    private static class NoOpTrafficListener implements TrafficListener {

        /**
         * Creates a new instance of NoOpTrafficListener.
         */
        public NoOpTrafficListener() {
        }

        @Override
        public void onAcknowledged(final boolean in, final long total) {
        }

        @Override
        public void onWindowReached(final boolean in, final long total) {
        }

    }

    /**
     * Totals for one direction. Each threshold starts at one window step and moves forward one
     * step per notification.
     */
    private final class Window {

        private final boolean inbound;

        //
        // Window size.
        //
        private long windowStep;

        //
        // Count total.
        //
        private long countTotal;

        //
        // Bytes transferred/processed total.
        //
        private long bytesTotal;

        /**
         * The next total at which the listener fires.
         */
        private long nextCountThreshold;

        private long nextBytesThreshold;

        public Window(final boolean inbound, final long windowStep) {
            this.inbound = inbound;
            this.windowStep = windowStep;

            nextCountThreshold = windowStep;
            nextBytesThreshold = windowStep;
        }

        public void addBytes(final long n, final TrafficListener listener) {
            bytesTotal += n;

            // Example with step 100: a jump from 90 to 250 fires once and moves the threshold to
            // 200, so the next add fires again even if it adds only 1 byte.
            if (bytesTotal < nextBytesThreshold) {
                return;
            }

            // A step changed through setWindowSize applies from the next advance; the current
            // threshold stays as it is.
            nextBytesThreshold += windowStep;

            listener.onWindowReached(inbound, bytesTotal);
        }

        public void addCount(final long c, final TrafficListener listener) {
            countTotal += c;

            if (countTotal < nextCountThreshold) {
                return;
            }

            nextCountThreshold += windowStep;

            listener.onAcknowledged(inbound, countTotal);
        }

    }

    //
    // Metered streams.
    //
    public final class MeteredOutputStream extends OutputStream {

        /**
         * Bytes are recorded only after the target write returns, so a write that throws is not
         * counted.
         */
        private final OutputStream target; // the actual OutputStream

        /**
         * Creates a new instance of MeteredOutputStream.
         * 
         * @param stream the stream
         */
        public MeteredOutputStream(final OutputStream stream) {
            this.target = stream;
        }

        @Override
        public void write(final int b) throws IOException {
            target.write(b);

            recordOutboundBytes(1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            target.write(b, off, len);

            recordOutboundBytes(len);
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

        @Override
        public void close() throws IOException {
            target.close();
        }
    }

    public final class MeteredInputStream extends InputStream {

        private final InputStream target; // the actual InputStream

        /**
         * Creates a new instance of MeteredInputStream.
         * 
         * @param stream the stream
         */
        public MeteredInputStream(final InputStream stream) {
            this.target = stream;
        }

        @Override
        public int available() throws IOException {
            return target.available();
        }

        @Override
        public int read() throws IOException {
            final int b = target.read();

            // The value -1 at end of stream is not a byte and is not counted.
            if (b >= 0) {
                recordInboundBytes(1);
            }

            return b;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int n = target.read(b, off, len);

            // n is -1 at end of stream, which records nothing.
            if (n >= 0) {
                recordInboundBytes(n);
            }

            return n;
        }

        @Override
        public long skip(final long n) throws IOException {
            final long discarded = target.skip(n);

            // Skipped bytes count as inbound traffic.
            recordInboundBytes(discarded);

            return discarded;
        }

        @Override
        public void close() throws IOException {
            target.close();
        }

    }

    public final class DualMeteredOutputStream extends OutputStream {

        /**
         * Each byte is recorded both as a count and as bytes, so both thresholds advance together.
         */
        private final OutputStream target; // the actual OutputStream

        /**
         * Creates a new instance of DualMeteredOutputStream.
         * 
         * @param stream the stream
         */
        public DualMeteredOutputStream(final OutputStream stream) {
            this.target = stream;
        }

        @Override
        public void write(final int b) throws IOException {
            target.write(b);

            recordOutboundCount(1);
            recordOutboundBytes(1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            target.write(b, off, len);

            recordOutboundCount(len);
            recordOutboundBytes(len);
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

        @Override
        public void close() throws IOException {
            target.close();
        }

    }

    public final class DualMeteredInputStream extends InputStream {

        /**
         * Each byte read or skipped is recorded both as a count and as bytes.
         */
        private final InputStream target; // the actual InputStream

        /**
         * Creates a new instance of DualMeteredInputStream.
         * 
         * @param stream the stream
         */
        public DualMeteredInputStream(final InputStream stream) {
            this.target = stream;
        }

        @Override
        public int available() throws IOException {
            return target.available();
        }

        @Override
        public int read() throws IOException {
            final int b = target.read();

            if (b >= 0) {
                recordInboundCount(1);
                recordInboundBytes(1);
            }

            return b;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int n = target.read(b, off, len);

            if (n >= 0) {
                recordInboundCount(n);
                recordInboundBytes(n);
            }

            return n;
        }

        @Override
        public long skip(final long n) throws IOException {
            final long discarded = target.skip(n);

            recordInboundCount(discarded);
            recordInboundBytes(discarded);

            return discarded;
        }

        @Override
        public void close() throws IOException {
            target.close();
        }

    }

}
