package com.quanoria.uv.message;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Represents a shared object message.
 */
public final class SharedObjectMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The name of the shared object.
     */
    public String name;

    /**
     * Current version of shared object.
     */
    public int version;

    /**
     * If set to true then shared object is persistent and non-persistent otherwise.
     */
    public boolean persistent;

    /**
     * List of shared object events.
     */
    public List<SharedObjectEvent> events;

    /**
     * Creates a new shared object message.
     * @param name the name of the shared object ({@link #name})
     * @param version shared object current version ({@link #version})
     * @param persistent shared object persistence ({@link #persistent})
     */
    public SharedObjectMessage(final String name, final int version, final boolean persistent)
    {
        // The message starts with an empty, mutable event list.
        this(name, version, persistent, new LinkedList<SharedObjectEvent>());
    }

    /**
     * Creates a new shared object message.
     * @param name the name of the shared object ({@link #name})
     * @param version shared object current version ({@link #version})
     * @param persistent shared object persistence ({@link #persistent})
     * @param events list of shared object events ({@link #events})
     */
    public SharedObjectMessage(final String name, final int version, final boolean persistent, final List<SharedObjectEvent> events)
    {
        this.name       = name;
        this.version    = version;
        this.persistent = persistent;
        // The list is stored as given, not copied.
        this.events     = events;
    }

    /**
     * This leaves name and events null. events must be set before equals or toString, which call
     * events.size() and events.toArray().
     */
    public SharedObjectMessage()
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
	public boolean equals(final Object o)
    {
    	if (o == null) {
    	    return false;
        }

    	if (o == this) {
    	    return true;
        }

    	if (!(o instanceof SharedObjectMessage)) {
    	    return false;
        }

    	final SharedObjectMessage r = (SharedObjectMessage)o;
    	return MessageComparator.equalsSharedObject(this, r);
	}

    /**
     * Returns a hash code value for the object.
     * @return a hash code value for this object
     */
    @Override
    public int hashCode()
    {
    	// Lowercasing with Locale.ROOT keeps the hash independent of the default locale. "Chat"
    	// and "CHAT", which equals treats as the same, therefore hash alike.
    	return (this.name == null) ? 0 : this.name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
	public String toString()
    {
		// Each event prints through its own toString.
		return "SharedObjectMessage [" + this.name + ","
						               + this.version + ","
						               + this.persistent + ","
						               + Arrays.toString(this.events.toArray()) + "]";
    }

    /**
     * Represents a single shared object event of a shared object message.
     */
    public static final class SharedObjectEvent implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Type of the shared object event.
         */
        public int type;

        /**
         * Event name (depends on {@link #type} value). May be set to
         * <code>null</code> if is unused.
         */
        public String name;

        /**
         * Event data (depends on {@link #type} value). May be set to
         * <code>null</code> if is unused.
         */
        public Object data;

        /**
         * Creates a new shared object event.
         * @param type type of the shared object event ({@link #type})
         * @param name event name ({@link #name})
         * @param data event data ({@link #data})
         */
        public SharedObjectEvent(final int type, final String name, final Object data)
        {
            this.type = type;
            this.name = name;
            this.data = data;
        }

        /**
         * name and data stay null for event types that do not use them.
         */
        public SharedObjectEvent(final int type)
        {
            this.type = type;
            this.name = null;
            this.data = null;
        }

        /**
         * This leaves type 0 and name and data null.
         */
        public SharedObjectEvent()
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
		public boolean equals(final Object o)
        {
        	if (o == null) {
        	    return false;
            }

        	if (o == this) {
        	    return true;
            }

        	if (!(o instanceof SharedObjectEvent)) {
        	    return false;
            }

        	final SharedObjectEvent r = (SharedObjectEvent)o;

			return MessageComparator.equalsSharedObjectEvent(this, r);
		}

        /**
         * Returns a hash code value for the object.
         * @return a hash code value for this object
         */
        @Override
        public int hashCode()
        {
        	// Only the name feeds the hash; a null name hashes to 0.
        	return (this.name == null) ? 0 : this.name.hashCode();
        }

        @Override
		public String toString()
        {
			// An Object[] of data is printed element by element.
			return "SharedObjectMessage.Event [" + this.type + "," + this.name + "," + ((this.data instanceof Object[])
					                                                           ? Arrays.toString((Object[])this.data)
					                                                           : this.data) + "]";
        }
    }
}
