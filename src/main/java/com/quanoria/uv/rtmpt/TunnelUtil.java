/*
 * Holds the HTTP method, header, value and command strings used to build tunnel requests. Two
 * helpers go with them: one turns the server's poll interval code into milliseconds, and one
 * builds the command path carrying session id and request number.
 */
package com.quanoria.uv.rtmpt;

import com.quanoria.io.IoUtils;

/**
 * <code>TunnelUtil</code> class.
 */
public final class TunnelUtil {
    public static final String METHOD_POST              = "POST";
    public static final String HTTP_VERSION             = "HTTP/1.1";
    public static final String HEADER_SERVER            = "Server";
    public static final String HEADER_USER_AGENT        = "User-Agent";
    public static final String HEADER_HOST              = "Host";
    public static final String HEADER_CACHE_CONTROL     = "Cache-Control";
    public static final String HEADER_CONNECTION        = "Connection";
    public static final String HEADER_CONTENT_TYPE      = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH    = "Content-Length";
    public static final String VALUE_NO_CACHE           = "no-cache";
    public static final String VALUE_KEEP_ALIVE         = "Keep-Alive";
    public static final String USER_AGENT_FLASH         = "Shockwave Flash";
    public static final String FLASHCOM_VERSION         = "FlashCom/2.0.4";
    public static final String CONTENT_TYPE_AMF         = "application/x-amf";
    public static final String CONTENT_TYPE_FCS         = "application/x-fcs";
    public static final String PATH_FCS_IDENT           = "/fcs/ident";
    public static final String CMD_OPEN                 = "open";
    public static final String CMD_SEND                 = "send";
    public static final String CMD_IDLE                 = "idle";
    public static final String CMD_CLOSE                = "close";
    
    /**
     * getBytes uses the platform default charset; for these ASCII strings common charsets give the
     * same bytes.
     */
    public static final byte[] METHOD_POST_BYTES        = METHOD_POST.getBytes();
    public static final byte[] HTTP_VERSION_BYTES       = HTTP_VERSION.getBytes();
    public static final byte   SPACE                    = 0x20;
    public static final byte[] SEPARATOR_BYTES          = IoUtils.CRLF;
    
    /**
     * Get poll interval.
     * 
     * @param code poll interval code sent by the server
     * @return poll interval (ms)
     */
    public static int getPollInterval(final int code) {
        // Every listed code from 3 up equals 20 times the code, so only 0 differs from the default
        // rule (20 rather than 0). Code 2 gives 40 ms. A negative code, such as -1 from a read at
        // end of stream, gives a negative interval.
        switch (code) {
        case 0:
        case 1:
            return 20;
        case 3:
            return 60;
        case 5:
            return 100;
        case 9:
            return 180;
        case 17:
            return 340;
        case 33:
            return 660;
        default:
            return 20 * code;
        }
    }
    
    /**
     * Build path, e.g., "/send/abc123/1".
     * 
     * @param command
     * @param sessionId
     * @param requestCount
     * @return path
     */
    public static String buildPath(final String command,
                                   final String sessionId,
                                   final int    requestCount) {
        // Example: ("idle", "s1", 3) gives "/idle/s1/3"; a null session id appears as the text
        // "null".
        return "/" + command + "/" + sessionId + "/" + requestCount;
    }
    
    /**
     * Private, so the class is not instantiated from outside; all its members are static.
     */
    private TunnelUtil() {}
}
