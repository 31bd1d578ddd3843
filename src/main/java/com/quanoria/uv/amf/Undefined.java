package com.quanoria.uv.amf;

/**
 * The AMF undefined value.
 */
public final class Undefined
{
    public static final Undefined INSTANCE = new Undefined();

    /**
     * Private, so INSTANCE stays the one value and can be compared by identity.
     */
    private Undefined()
    {
    }
}
