package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Media data of some package.
 */
public abstract class MediaData implements Serializable {
    /** UID to use when serializing this object. */
    private static final long serialVersionUID = 1L;
    /** Relative timestamp. */
    public int rtime = -1;
    /** Absolute timestamp. */
    public long timestamp = -1;

    public MediaData() {
        super();
    }

    public MediaData(final int rtime) {
        super();

        this.rtime = rtime;
    }

    public MediaData(final int rtime, final long timestamp) {
        super();

        this.rtime = rtime;
        this.timestamp = timestamp;
    }

    /**
     * True whenever rtime equals timestamp. That includes the defaults of -1 and -1, so a packet
     * built with no arguments counts as absolutely timed.
     */
    public boolean hasAbsoluteTimestamp() {
        return this.rtime == this.timestamp;
    }

    public abstract int size();

    public abstract int tag();

    public abstract InputStream read() throws IOException;

    /**
     * Writes data to output.
     * 
     * @param output
     * @param offset
     * @param length
     * @return number of bytes written
     * @throws IOException
     *             on some IO exception occured
     */
    public abstract int write(OutputStream output, int offset, int length) throws IOException;

    @Override
    public String toString() {
        return "MediaData [" + size() + ' ' + this.rtime + ' ' + this.timestamp + ']';
    }
}
