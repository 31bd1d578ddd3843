package com.quanoria.uv.rtmp.chunk;

/**
 * RTMP default values.
 */
public final class RtmpDefaults {

    // ////////////
    // CONSTANTS
    // ////////////

    /**
     * RTMP default port.
     */
    public static final int DEFAULT_PORT = 1935;

    // //////////////
    // CONSTRUCTOR
    // //////////////

    /**
     * This class cannot be instantiated.
     */
    private RtmpDefaults() {
        // Holds only constants. 1935 is the standard RTMP TCP port.
        super();

        return;
    }
}
