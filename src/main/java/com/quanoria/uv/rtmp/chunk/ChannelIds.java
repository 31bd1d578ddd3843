package com.quanoria.uv.rtmp.chunk;

/**
 * RTMP Channel IDs.
 */
public final class ChannelIds {

    // ///////////
    // CONSTANTS
    // ///////////

    /**
     * Special ID of channel for <code>NetConnection</code> command.
     */
    public final static int COMMAND_CHANNEL_ID = 0x02;

    // ////////////
    // CONSTRUCTOR
    // ////////////

    /**
     * This class cannot be instantiated.
     */
    private ChannelIds() {
        // Holds only constants. The ID 0x02 falls within the fixed array slots of
        // ChunkStreamManager, which cover IDs 0 to 5.
        super();

        return;
    }
}
