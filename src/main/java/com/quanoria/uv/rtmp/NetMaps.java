/*
 * Static builders for the string-keyed maps exchanged in RTMP commands: connectParams fills the
 * connect properties under the public key constants, and infoMap builds code/level/description
 * maps, with errorInfo and statusInfo fixing the level and statusWithDetails adding two more keys.
 * Every call returns a new mutable HashMap that the caller may extend; the private constructor
 * keeps the class from being instantiated.
 */
package com.quanoria.uv.rtmp;

import com.quanoria.uv.ObjectEncoding;

import java.util.HashMap;
import java.util.Map;

public final class NetMaps
{
    public static final String APP              = "app";
    public static final String FPAD             = "fpad";
    public static final String PAGE_URL         = "pageUrl";
    public static final String SWF_URL          = "swfUrl";
    public static final String TC_URL           = "tcUrl";
    public static final String FLASH_VER        = "flashVer";
    public static final String AUDIO_CODECS     = "audioCodecs";
    public static final String VIDEO_CODECS     = "videoCodecs";
    public static final String VIDEO_FUNCTION   = "videoFunction";
    public static final String CAPABILITIES     = "capabilities";
    public static final String OBJECT_ENCODING  = "objectEncoding";

    public static Map<String, Object> connectParams(String app,
                                                    boolean fpad,
                                                    String pageUrl,
                                                    String swfUrl,
                                                    String tcUrl,
                                                    String flashVer,
                                                    int videoCodecs,
                                                    int audioCodecs,
                                                    int videoFunction,
                                                    int capabilities,
                                                    ObjectEncoding objectEncoding)
    {
        // Initial capacity 16 holds all eleven entries below the default 0.75 load factor
        // threshold of 12, so no rehash happens while filling.
        final Map<String, Object> connectParams = new HashMap<String, Object>(16);

        connectParams.put(APP, app);
        // Boolean and int arguments are stored autoboxed as Boolean and Integer values.
        connectParams.put(FPAD, fpad);
        connectParams.put(PAGE_URL, pageUrl);
        connectParams.put(SWF_URL, swfUrl);
        connectParams.put(TC_URL, tcUrl);
        connectParams.put(FLASH_VER, flashVer);
        connectParams.put(VIDEO_CODECS, videoCodecs);
        connectParams.put(AUDIO_CODECS, audioCodecs);
        connectParams.put(VIDEO_FUNCTION, videoFunction);
        connectParams.put(CAPABILITIES, capabilities);
        // Compared by identity, which readResolve in ObjectEncoding keeps valid after
        // deserialization; AMF0 gives 0 and any other value, null included, gives 3.
        connectParams.put(OBJECT_ENCODING, (objectEncoding == ObjectEncoding.AMF0) ? 0 : 3); // AMF0 | AMF3

        return connectParams;
    }

    public static Map<String, Object> infoMap(String code, String level, String description)
    {
        // Capacity 8 leaves room for the three entries here plus the two that statusWithDetails
        // adds, below the resize threshold of 6.
        final Map<String, Object> infoMap = new HashMap<String, Object>(8);

        infoMap.put("code", code);
        infoMap.put("level", level);
        infoMap.put("description", description);

        return infoMap;
    }

    public static Map<String, Object> errorInfo(String code, String description)
    {
        return infoMap(code, "error", description);
    }

    public static Map<String, Object> statusInfo(String code, String description)
    {
        return infoMap(code, "status", description);
    }

    public static Map<String, Object> statusWithDetails(String code, String description, String details, String clientId)
    {
        final Map<String, Object> infoMap = infoMap(code, "status", description);

        infoMap.put("details", details);
        // Key spelled 'clientid' all in lower case, unlike the camel-case keys of connectParams.
        infoMap.put("clientid", clientId);

        return infoMap;
    }

    private NetMaps()
    {
    }
}
