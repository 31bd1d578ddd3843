package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;

import java.io.File;

/**
 * Implements file media stream basic operations.
 */
public abstract class FileMediaStream implements IMediaStream {

    /**
     * Cleared on release, after which getSource returns null and toString fails.
     */
    private File file = null;

    /**
     * Sole constructor.
     *
     * @param file
     *            source file
     */
    public FileMediaStream(File file) {
        this.file = file;
    }

    /**
     * Returns source file that the stream is read from.
     *
     * @return source {@link File} object
     */
    @Override
    public Object getSource() {
        return this.file;
    }

    /**
     * Implements {@link IMediaStream} interface method.
     */
    @Override
    public void release() {
        this.file = null;
    }

    /**
     * Returns source file path.
     */
    @Override
    public String toString() {
        return this.getSource().toString();
    }
}
