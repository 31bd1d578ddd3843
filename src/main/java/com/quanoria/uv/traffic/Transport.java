package com.quanoria.uv.traffic;

/**
 * Byte and count totals for each direction, plus a listener that is told each time a total passes
 * a window boundary.
 */
public interface Transport {

    interface TrafficListener {

        /**
         * in is true for inbound; the second argument is the running total at the moment of the
         * call.
         */
        void onAcknowledged(boolean in, long bytes);

        void onWindowReached(boolean in, long bytes);
        
    }

    /**
     * Sets the listener.
     * 
     * @param listener the new listener or {@code null} if the current should be removed
     */
    void setListener(final TrafficListener listener);

    /**
     * Sets the window size.
     * 
     * @param in inbound or outbound
     * @param size the window size, the listener is notified after each window of bytes
     */
    void setWindowSize(final boolean in, final long size);

    /**
     * Returns the inbound bytes transferred/processed so far.
     * 
     * @return inbound bytes total
     */
    long getBytesIn();

    /**
     * Returns the outbound bytes transferred/processed so far.
     * 
     * @return outbound bytes total
     */
    long getBytesOut();

    /**
     * Returns the inbound count recorded so far.
     * 
     * @return inbound count total
     */
    long getCountIn();

    /**
     * Returns the outbound count recorded so far.
     * 
     * @return outbound count total
     */
    long getCountOut();

}
