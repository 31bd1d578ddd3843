package com.quanoria.uv.message;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Represents invoke and notify messages.
 */
public final class InvokeMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Invoke id. Represents transaction number of remote procedure call in
     * invoke message only. Is equal to zero in notify message case.
     */
    public int invokeId;

    /**
     * The name of remote procedure that should be called.
     */
    public String methodName;

    /**
     * The target of the invoke.
     */
    public Object target;

    /**
     * Arguments that are passed to procedure (invoke) or from procedure (notify).
     */
    public Object parameters;

    /**
     * Creates a new invoke message object.
     * @param invokeId invoke id ({@link #invokeId})
     * @param methodName the name of remote procedure that should be called
     *            ({@link #methodName})
     * @param target the target of the invoke ({@link #target})
     * @param parameters arguments proper to the method ({@link #parameters})
     */
    public InvokeMessage(final int invokeId, final String methodName, final Object target, final Object parameters)
    {
        this.invokeId   = invokeId;
        this.methodName = methodName;
        this.target     = target;
        this.parameters = parameters;
    }

    /**
     * Creates a new notify message object.
     * @param methodName the name of remote procedure that should be called
     *            ({@link #methodName})
     * @param target the target of the invoke ({@link #target})
     * @param parameters arguments proper to the method ({@link #parameters})
     */
    public InvokeMessage(final String methodName, final Object target, final Object parameters)
    {
        // An invokeId of 0 marks a notify; hashCode and toString both branch on it.
        this.invokeId   = 0;
        this.methodName = methodName;
        this.target     = target;
        this.parameters = parameters;
    }

    /**
     * This leaves invokeId 0 and the other fields null. methodName must be set before hashCode or
     * equals, which dereference it.
     */
    public InvokeMessage()
    {
        // empty
    }

	/**
     * Indicates whether some other object is "equal to" this one.
     * @param o the reference object with which to compare
     * @return <code>true</code> if this object is the same as the obj argument,
     *         <code>false</code> otherwise
     */
    @Override
    @SuppressWarnings("boxing")
	public boolean equals(final Object o)
    {
    	if (o == null) {
    	    return false;
        }

    	if (o == this) {
    	    return true;
        }

    	if (!(o instanceof InvokeMessage)) {
    	    return false;
        }

    	final InvokeMessage r = (InvokeMessage)o;
    	return MessageComparator.equalsInvoke(this, r);
	}

    /**
     * Returns a hash code value for the object.
     * @return a hash code value for this object
     */
    @Override
    public int hashCode()
    {
    	// Equal messages share invokeId and methodName, so this agrees with equals. Invoke 5
    	// hashes to 5, and a notify hashes its method name.
    	return (this.invokeId == 0) ? this.methodName.hashCode() : this.invokeId;
    }

    @Override
	public String toString()
    {
		// An Object[] of parameters is printed element by element, e.g. "Invoke
		// [3,connect,null,[a, b]]". A notify prints as "Notify [onStatus,...]".
		return ((this.invokeId == 0)
				         ? "Notify ["
				         : "Invoke [" + this.invokeId + ",")
				+ this.methodName + "," + this.target + "," + ((this.parameters instanceof Object[])
						? Arrays.toString((Object[])this.parameters)
						: this.parameters) + "]";
    }
}
