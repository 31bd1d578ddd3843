package com.quanoria.uv.rtmp.chunk;

/**
 * RTMP strings.
 */
public final class ProtocolStrings {

    // ///////////
    // CONSTANTS
    // ///////////

    /**
     * RTMP result identifier.
     */
    public static final String RESULT_NAME = "_result";

    /**
     * RTMP error identifier.
     */
    public static final String ERROR_NAME = "_error";

    /**
     * RTMP status identifier.
     */
    public static final String ON_STATUS = "onStatus";

    /**
     * RTMP meta data identifier.
     */
    public static final String ON_META_DATA = "onMetaData";

    /**
     * RTMP play status identifier.
     */
    public static final String ON_PLAY_STATUS = "onPlayStatus";

    /**
     * RTMP cue point identifier.
     */
    public static final String ON_CUE_POINT = "onCuePoint";

    /**
     * RTMP data frame identifier.
     */
    public static final String SET_DATA_FRAME = "@setDataFrame";

    /**
     * RTMP code identifier.
     */
    public static final String CODE = "code";

    /**
     * RTMP level identifier.
     */
    public static final String LEVEL = "level";

    /**
     * RTMP status identifier.
     */
    public static final String STATUS = "status";

    /**
     * RTMP warning.
     */
    public static final String WARNING = "warning";

    /**
     * RTMP error.
     */
    public static final String ERROR = "error";

    /**
     * RTMP description identifier.
     */
    public static final String DESCRIPTION = "description";

    /**
     * RTMP details identifier.
     */
    public static final String DETAILS = "details";

    /**
     * RTMP client ID identifier.
     */
    public static final String CLIENT_ID = "clientid";

    // //////////////
    // CONSTRUCTOR
    // //////////////

    /**
     * This class cannot be instantiated.
     */
    private ProtocolStrings() {
        // Holds only constants. Values are matched as exact, case-sensitive strings, so CLIENT_ID
        // must stay all lowercase and SET_DATA_FRAME must keep its leading '@'. STATUS, WARNING
        // and ERROR are the values used with LEVEL. ON_STATUS has the same value as
        // CommandNames.ON_STATUS.
        super();

        return;
    }

    /**
     * RTMP shared object codes.
     */
    public static final class SharedObjectCodes {

        // ///////////
        // CONSTANTS
        // ///////////

        /**
         * RTMP no access.
         */
        public static final String NO_ACCESS = "SharedObject.NoAccess";

        /**
         * RTMP no read access.
         */
        public static final String NO_READ_ACCESS = "SharedObject.NoReadAccess";

        /**
         * RTMP no write access.
         */
        public static final String NO_WRITE_ACCESS = "SharedObject.NoWriteAccess";

        /**
         * RTMP object creation failed.
         */
        public static final String OBJECT_CREATION_FAILED = "SharedObject.ObjectCreationFailed";

        /**
         * RTMP bad persistence.
         */
        public static final String BAD_PERSISTENCE = "SharedObject.BadPersistence";

        /**
         * RTMP no access.
         */
        public static final String NO_ACCESS_ALT = "SharedObject.NoAccess";

        // //////////////
        // CONSTRUCTOR
        // //////////////

        /**
         * This class cannot be instantiated.
         */
        private SharedObjectCodes() {
            // Holds only constants. NO_ACCESS_ALT has the same value as NO_ACCESS, so comparing a
            // received code against either gives the same result.
            super();

            return;
        }
    }

    /**
     * RTMP application codes.
     */
    public static final class ApplicationCodes {

        // ///////////
        // CONSTANTS
        // ///////////

        /**
         * RTMP script error.
         */
        public static final String SCRIPT_ERROR = "Application.Script.Error";

        /**
         * RTMP script warning.
         */
        public static final String SCRIPT_WARNING = "Application.Script.Warning";

        /**
         * RTMP resource low memory.
         */
        public static final String RESOURCE_LOW_MEMORY = "Application.Resource.LowMemory";

        /**
         * RTMP shutdown.
         */
        public static final String SHUTDOWN = "Application.Shutdown";

        /**
         * RTMP garbage collection.
         */
        public static final String GC = "Application.GC";

        // //////////////
        // CONSTRUCTOR
        // //////////////

        /**
         * This class cannot be instantiated.
         */
        private ApplicationCodes() {
            // Holds only constants. Each value is a complete code with its 'Application.' prefix
            // included, so it must not be prefixed again.
            super();

            return;
        }
    }

    /**
     * RTMP <code>NetStream</code> codes.
     */
    public static final class NetStreamCodes {

        // ///////////
        // CONSTANTS
        // ///////////

        /**
         * RTMP invalid arg.
         */
        public static final String INVALID_ARG = "NetStream.InvalidArg";

        /**
         * RTMP clear success.
         */
        public static final String CLEAR_SUCCESS = "NetStream.Clear.Success";

        /**
         * RTMP clear failed.
         */
        public static final String CLEAR_FAILED = "NetStream.Clear.Failed";

        /**
         * RTMP publish start.
         */
        public static final String PUBLISH_START = "NetStream.Publish.Start";

        /**
         * RTMP publish with bad name.
         */
        public static final String PUBLISH_BAD_NAME = "NetStream.Publish.BadName";

        /**
         * RTMP failed.
         */
        public static final String FAILED = "NetStream.Failed";

        /**
         * RTMP unpublish success.
         */
        public static final String UNPUBLISH_SUCCESS = "NetStream.Unpublish.Success";

        /**
         * RTMP record start.
         */
        public static final String RECORD_START = "NetStream.Record.Start";

        /**
         * RTMP record no access.
         */
        public static final String RECORD_NO_ACCESS = "NetStream.Record.NoAccess";

        /**
         * RTMP record stop.
         */
        public static final String RECORD_STOP = "NetStream.Record.Stop";

        /**
         * RTMP record failed.
         */
        public static final String RECORD_FAILED = "NetStream.Record.Failed";

        /**
         * RTMP play insufficient bandwidth.
         */
        public static final String PLAY_INSUFFICIENT_BW = "NetStream.Play.InsufficientBW";

        /**
         * RTMP play start.
         */
        public static final String PLAY_START = "NetStream.Play.Start";

        /**
         * RTMP play stream not found.
         */
        public static final String PLAY_STREAM_NOT_FOUND = "NetStream.Play.StreamNotFound";

        /**
         * RTMP play stop.
         */
        public static final String PLAY_STOP = "NetStream.Play.Stop";

        /**
         * RTMP play failed.
         */
        public static final String PLAY_FAILED = "NetStream.Play.Failed";

        /**
         * RTMP play reset.
         */
        public static final String PLAY_RESET = "NetStream.Play.Reset";

        /**
         * RTMP play publish notify.
         */
        public static final String PLAY_PUBLISH_NOTIFY = "NetStream.Play.PublishNotify";

        /**
         * RTMP play unpublish notify.
         */
        public static final String PLAY_UNPUBLISH_NOTIFY = "NetStream.Play.UnpublishNotify";

        /**
         * RTMP play switch.
         */
        public static final String PLAY_SWITCH = "NetStream.Play.Switch";

        /**
         * RTMP play complete.
         */
        public static final String PLAY_COMPLETE = "NetStream.Play.Complete";

        /**
         * RTMP seek notify.
         */
        public static final String SEEK_NOTIFY = "NetStream.Seek.Notify";

        /**
         * RTMP seek failed.
         */
        public static final String SEEK_FAILED = "NetStream.Seek.Failed";

        /**
         * RTMP pause notify.
         */
        public static final String PAUSE_NOTIFY = "NetStream.Pause.Notify";

        /**
         * RTMP unpause notify.
         */
        public static final String UNPAUSE_NOTIFY = "NetStream.Unpause.Notify";

        /**
         * RTMP data start.
         */
        public static final String DATA_START = "NetStream.Data.Start";

        /**
         * RTMP invalid file structure.
         */
        public static final String PLAY_FILE_STRUCTURE_INVALID = "NetStream.Play.FileStructureInvalid";

        /**
         * RTMP no supported track.
         */
        public static final String PLAY_NO_SUPPORTED_TRACK = "NetStream.Play.NoSupportedTrackFound";

        // //////////////
        // CONSTRUCTOR
        // //////////////

        /**
         * This class cannot be instantiated.
         */
        private NetStreamCodes() {
            // Holds only constants. Each value already includes the 'NetStream.' prefix and is
            // used whole.
            super();

            return;
        }
    }

    /**
     * RTMP <code>NetConnection</code> codes.
     */
    public static final class NetConnectionCodes {

        // ///////////
        // CONSTANTS
        // ///////////

        /**
         * RTMP call failed.
         */
        public static final String CALL_FAILED = "NetConnection.Call.Failed";

        /**
         * RTMP bad version.
         */
        public static final String CALL_BAD_VERSION = "NetConnection.Call.BadVersion";

        /**
         * RTMP app shutdown.
         */
        public static final String CONNECT_APP_SHUTDOWN = "NetConnection.Connect.AppShutdown";

        /**
         * RTMP connection closed.
         */
        public static final String CONNECT_CLOSED = "NetConnection.Connect.Closed";

        /**
         * RTMP connection failed.
         */
        public static final String CONNECT_FAILED = "NetConnection.Connect.Failed";

        /**
         * RTMP connection rejected.
         */
        public static final String CONNECT_REJECTED = "NetConnection.Connect.Rejected";

        /**
         * RTMP connection success.
         */
        public static final String CONNECT_SUCCESS = "NetConnection.Connect.Success";

        /**
         * RTMP connection invalid app.
         */
        public static final String CONNECT_INVALID_APP = "NetConnection.Connect.InvalidApp";

        // //////////////
        // CONSTRUCTOR
        // //////////////

        /**
         * This class cannot be instantiated.
         */
        private NetConnectionCodes() {
            // Holds only constants. Each value already includes the 'NetConnection.' prefix and is
            // used whole.
            super();

            return;
        }
    }

}
