package com.quanoria.uv;

import java.io.Serializable;

/**
 * Object encoding (or AMF) version of RTMP message payload.
 */
public final class ObjectEncoding implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The only two instances, since the constructor is private, so code across the library
     * compares encodings by reference with ==.
     */
    public static final ObjectEncoding AMF0 = new ObjectEncoding("AMF0");
    public static final ObjectEncoding AMF3 = new ObjectEncoding("AMF3");

    private final String name;

    private ObjectEncoding(String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return this.name;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    /**
     * A deserialized encoding is replaced by the instance of the same name, so == still holds.
     */
    private Object readResolve()
    {
        return AMF3.name.equals(this.name) ? AMF3 : AMF0;
    }
}
