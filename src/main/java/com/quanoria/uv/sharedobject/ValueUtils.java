package com.quanoria.uv.sharedobject;

import com.quanoria.uv.message.InvokeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for native values.
 */
public final class ValueUtils {

    // ///////////
    // CONSTANTS
    // ///////////

    /**
     * The constant empty arguments array.
     */
    public static final Object[] EMPTY_ARGS = new Object[0];

    // /////////////
    // CONSTRUCTOR
    // /////////////

    /**
     * Constructor.
     */
    private ValueUtils() {
        super();

        return;
    }

    // //////////////////
    // PUBLIC API
    // //////////////////

    /**
     * Casts to boolean.
     * 
     * @param value
     *            native value
     * @return converted boolean, or <code>null</code> if the value could not be converted
     */
    public static final Boolean asBoolean(final Object value) {
        // Only real Boolean values count; strings such as "true" and numbers give null. An array
        // is unwrapped through its first element, recursively, so {{true}} gives true. An empty
        // array or null gives null.
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Object[]) {
            final Object[] values = (Object[]) value;
            if (values.length > 0) {
                return asBoolean(values[0]);
            }
        }

        return null;
    }

    /**
     * Casts to integer.
     * 
     * @param value
     *            native value
     * @return converted integer, or <code>null</code> if the value could not be converted
     */
    public static final Integer asInteger(final Object value) {
        // Only Integer instances count; other Number types such as Double give null. Arrays unwrap
        // through their first element as in asBoolean.
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Object[]) {
            final Object[] values = (Object[]) value;
            if (values.length > 0) {
                return asInteger(values[0]);
            }
        }

        return null;
    }

    /**
     * Casts to string.
     * 
     * @param value
     *            native value
     * @return converted string, or <code>null</code> if the value could not be converted
     */
    public static final String asString(final Object value) {
        // Only String instances count, and nothing is converted with toString. Arrays unwrap as in
        // asBoolean.
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Object[]) {
            final Object[] values = (Object[]) value;
            if (values.length > 0) {
                return asString(values[0]);
            }
        }

        return null;
    }

    /**
     * Casts to map.
     * 
     * @param value
     *            native value
     * @return converted map, or the map, containing the value with key "result", if the value
     *         could not be converted
     */
    @SuppressWarnings("unchecked")
    public static final Map<String, Object> asMap(final Object value) {
        Map<String, Object> map = null;
        if (value instanceof Map) {
            // Any Map is cast unchecked, and its keys are not checked to be strings.
            map = (Map<String, Object>) value;
        } else {
            // Anything else, including null, is wrapped under the key "result", so the returned
            // map is never null.
            map = new HashMap<String, Object>(4);
            map.put("result", value);
        }

        return map;
    }

    /**
     * Casts to array.
     * 
     * @param value
     *            native value
     * @return converted array.
     */
    public static final Object[] toArray(final Object value) {
        Object[] array = null;
        if (value == null) {
            // Null gives the shared EMPTY_ARGS, which has length 0 and so holds nothing to alter.
            array = EMPTY_ARGS;
        } else if (value instanceof Object[]) {
            // The array is returned as is, not copied, so changes show in the caller's array.
            array = (Object[]) value;
        } else {
            array = new Object[] { value };
        }

        return array;
    }

    /**
     * Concatenates values.
     * 
     * @param value1
     *            native value 1
     * @param value2
     *            native value 2
     * @return merged array
     */
    public static final Object[] concat(final Object value1, final Object value2) {
        // Null operands are dropped: concat(null, null) gives EMPTY_ARGS, and concat(x, null)
        // gives toArray(x).
        if (value1 == null) {
            return ValueUtils.toArray(value2);
        }

        if (value2 == null) {
            return ValueUtils.toArray(value1);
        }

        // Arrays are flattened one level: concat({a, b}, c) gives {a, b, c}. Arrays nested inside
        // them stay as single elements.
        final List<Object> list = new ArrayList<Object>(16);
        if (value1 instanceof Object[]) {
            for (final Object value : (Object[]) value1) {
                list.add(value);
            }
        } else {
            list.add(value1);
        }

        if (value2 instanceof Object[]) {
            for (final Object value : (Object[]) value2) {
                list.add(value);
            }
        } else {
            list.add(value2);
        }

        // Always a new array when both operands are non-null.
        return list.toArray();
    }

    /**
     * Extracts arguments.
     * 
     * @param invoke
     *            invoke message
     * @return arguments
     */
    public static final Map<String, Object> extractArguments(final InvokeMessage invoke) {
        // Parameters win, and target is used only when parameters is null. asMap wraps either
        // under "result" if it is not a map.
        final Object result = (invoke.parameters == null) ? invoke.target : invoke.parameters;
        return asMap(result);
    }
}
