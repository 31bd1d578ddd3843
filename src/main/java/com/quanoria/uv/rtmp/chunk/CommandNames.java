/*
 * Holds command names as string constants in a class that has no instances, so other code can
 * compare or send these exact texts. DISCONNECT and DISCONNECT_ALT hold the same text, so under
 * equals they match the same command and either one can be used.
 */
package com.quanoria.uv.rtmp.chunk;

/**
 * RTMP <code>NetConnection</code> command names.
 */
public final class CommandNames {

    // ///////////
    // CONSTANTS
    // ///////////

    /**
     * Command.
     */
    public static final String CONNECT = "connect";

    /**
     * Command.
     */
    public static final String ON_STATUS = "onStatus";

    /**
     * Command.
     */
    public static final String DISCONNECT = "disconnect";

    /**
     * Command.
     */
    public static final String CREATE_STREAM = "createStream";

    /**
     * Command.
     */
    public static final String DELETE_STREAM = "deleteStream";

    /**
     * Command.
     */
    public static final String CLOSE_STREAM = "closeStream";

    /**
     * Command.
     */
    public static final String RELEASE_STREAM = "releaseStream";

    /**
     * Command.
     */
    public static final String PUBLISH = "publish";

    /**
     * Command.
     */
    public static final String PAUSE = "pause";

    /**
     * Command.
     */
    public static final String PAUSE_RAW = "pauseRaw";

    /**
     * Command.
     */
    public static final String SEEK = "seek";

    /**
     * Command.
     */
    public static final String PLAY = "play";

    /**
     * Command.
     */
    public static final String PLAY2 = "play2";

    /**
     * Command.
     */
    public static final String DISCONNECT_ALT = "disconnect";

    /**
     * Command.
     */
    public static final String RECEIVE_VIDEO = "receiveVideo";

    /**
     * Command.
     */
    public static final String RECEIVE_AUDIO = "receiveAudio";

    // //////////////
    // CONSTRUCTOR
    // //////////////

    /**
     * This class cannot be instantiated.
     */
    private CommandNames() {
        // The only constructor is private and just runs Object's constructor, so no code outside
        // the class can create an instance. The constants are reached statically.
        super();

        // The explicit return changes nothing, because the constructor has no other work.
        return;
    }
}
