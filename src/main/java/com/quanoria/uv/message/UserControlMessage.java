package com.quanoria.uv.message;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Represents a user control message.
 */
public final class UserControlMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * These values are stored into the int field eventType.
     */
    public static final short STREAM_BEGIN    = 0;

    public static final short STREAM_EOF      = 1;

    public static final short STREAM_DRY      = 2;

    public static final short SET_BUFFER_LENGTH  = 3;

    public static final short STREAM_IS_RECORDED = 4;

    public static final short PING_REQUEST = 6;

    public static final short PING_RESPONSE = 7;

    public static final short SWF_VERIFICATION_REQUEST  = 26;

    public static final short SWF_VERIFICATION_RESPONSE = 27;

    public static final short BUFFER_EMPTY = 31;

    public static final short BUFFER_READY = 32;

	/**
     * Event type.
     * @see #STREAM_BEGIN
     * @see #STREAM_EOF
     * @see #STREAM_DRY
     * @see #SET_BUFFER_LENGTH
     * @see #STREAM_IS_RECORDED
     * @see #PING_REQUEST
     * @see #PING_RESPONSE
     * @see #SWF_VERIFICATION_REQUEST
     * @see #SWF_VERIFICATION_RESPONSE
     * @see #BUFFER_EMPTY
     * @see #BUFFER_READY
     */
    public final int eventType;

    /**
     * Event data.
     */
    public final int data1;

    /**
     * Event data.
     */
    public final int data2;

    public final int data3;

    /**
     * equals casts extraData to byte[], so it must be null or a byte[]. Any other type makes
     * equals throw ClassCastException.
     */
    public Object extraData;

    public UserControlMessage(final int eventType, final int data1, final int data2, final int data3)
    {
        this.eventType = eventType;
        this.data1     = data1;
        this.data2     = data2;
        this.data3     = data3;
    }

    public UserControlMessage(final int eventType, final int data1, final int data2)
    {
        // -1 fills unused data slots. equals compares them, so (7, 5) equals (7, 5, -1, -1).
        this(eventType, data1, data2, -1);
    }

    public UserControlMessage(final int eventType, final int data1)
    {
        this(eventType, data1, -1, -1);
    }

	/**
     * Indicates whether some other object is "equal to" this one.
     * @param o reference object with which to compare
     * @return <code>true</code> if this object is the same as the obj argument,
     *         <code>false</code> otherwise
     */
    @Override
    public boolean equals(final Object o)
    {
    	if (o == null) {
    	    return false;
        }

    	if (o == this) {
    	    return true;
        }

    	if (!(o instanceof UserControlMessage)) {
    	    return false;
        }

    	final UserControlMessage that = (UserControlMessage)o;

    	if (this.eventType != that.eventType) {
    	    return false;
        }

        if (this.data1 != that.data1) {
            return false;
        }

        if (this.data2 != that.data2) {
            return false;
        }

        if (this.data3 != that.data3) {
            return false;
        }

    	// Two null extraData fields are equal, while null against a byte array is not.
    	// Arrays.equals compares contents.
    	if (this.extraData != null) {
    	    if (that.extraData == null) {
    	        return false;
            }

    	    if (!Arrays.equals((byte[])this.extraData, (byte[])that.extraData)) {
    	        return false;
            }
        }
    	else if (that.extraData != null) {
    	    return false;
        }

    	return true;
	}

    /**
     * Returns a hash code value for the object.
     * @return a hash code value for this object
     */
    @Override
    public int hashCode()
    {
        // extraData is left out of the hash, which is consistent because equal messages have equal
        // data fields. For example, (6, 100) gives 6 + 100 - 1 - 1 = 104. Overflow wraps silently.
        return this.eventType + this.data1 + this.data2 + this.data3;
    }

    @Override
	public String toString()
    {
		// extraData is not printed.
		return "UserControlMessage [" + this.eventType + "," + this.data1 + "," + this.data2 + "," + this.data3 + "]";
    }
}
