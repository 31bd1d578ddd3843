package com.quanoria.uv.amf;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents an object of a given class as defined in ActionScript/ActionMessageFormat.
 */
public final class ClassObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Class name of the object.
     */
    public String className = null;

    /**
     * Mapping of property names/values of the object which converted into an ActionScript class instance.
     */
    public Map<String, Object> propertyValues = null;

    /**
     * Creates a new <code>ClassObject</code> object.
     * @param className the name of the class
     * @param propertyValues the mapping of property names/values
     */
    public ClassObject(final String className, final Map<String, Object> propertyValues)
    {
        // hashCode dereferences className, so this constructor refuses null.
        if (className == null) {
            throw new IllegalArgumentException("Parameter 'className' is null");
        }

        this.className      = className;
        // The map is copied, so later changes to the caller's map do not show here. A null map
        // throws NullPointerException.
        this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);
    }

    /**
     * Creates a new <code>ClassObject</code> object with empty mapping of property names/values.
     * @param className the name of the class
     */
    public ClassObject(final String className)
    {
        this(className, new LinkedHashMap<String, Object>(16));
    }

    /**
     * Creates a new <code>ClassObject</code> object with an unknown class name.
     */
    public ClassObject()
    {
        // This is a placeholder name; readTypedObjectBody replaces it with the name read from the
        // input.
        this("Unknown Class");
    }

    /**
     * Creates a new <code>ClassObject</code> object with an empty class name.
     * @param propertyValues the mapping of property names/values
     */
    public ClassObject(final Map<String, Object> propertyValues)
    {
        // This constructor sets className to "" instead of taking one, so no null check is needed.
        this.className      = "";
        this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     * @param o the reference object with which to compare
     * @return <code>true</code> if this object is the same as the obj argument, <code>false</code> otherwise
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

        if (!(o instanceof ClassObject)) {
            return false;
        }

        return AmfValueUtil.deepEquals(this, o);
    }

    /**
     * Returns a hash code value for the object.
     * @return a hash code value for this object
     */
    @Override
    public int hashCode()
    {
        // A null propertyValues contributes 0; className must not be null here.
        return this.className.hashCode() + ((this.propertyValues == null) ? 0 : this.propertyValues.hashCode());
    }

    @Override
    public String toString()
    {
        // Only the class name is printed, not the properties.
        return "ClassObject [" + this.className + "]";
    }
}
