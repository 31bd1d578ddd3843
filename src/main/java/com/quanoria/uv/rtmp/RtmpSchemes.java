/*
 * Lower-case scheme names for the five RTMP variants, kept as constants; the private constructor
 * prevents instances.
 */
package com.quanoria.uv.rtmp;

/**
 * RTMP protocol schemes.
 */
public final class RtmpSchemes
{
    public static final String RTMP   = "rtmp";
    public static final String RTMPT  = "rtmpt";
    public static final String RTMPS  = "rtmps";
    public static final String RTMPE  = "rtmpe";
    public static final String RTMPTE = "rtmpte";

    private RtmpSchemes()
    {
    }
}
