package com.quanoria.uv.amf;

/**
 * Simple unknown type class. Is returned for unknown AMF data types.
 */
public final class UnknownType
{
	/**
     * Unknown data type.
     */
    public final int type;

    /**
     * This holds the marker as read, which is -1 at end of stream for the stream reader.
     */
    public UnknownType(final int type)
	{
		this.type = type;
	}

    @Override
	public String toString()
    {
		return "UnknownType [" + this.type + "]";
    }
}
