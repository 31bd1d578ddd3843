/*
 * Maps a Java class to its integer AMF type code through a table filled once when the class loads
 * and only read afterwards. Lookup matches the exact class, so a subclass or an unlisted type
 * yields null rather than the code of a supertype.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains type codes of data types supported by Action Message Format (AMF).
 */
public final class AmfTypeCodes
{
    public static final int BOOLEAN = 1;

    public static final int BYTE  = 2;

    public static final int SHORT = 3;

    public static final int INTEGER = 4;

    public static final int LONG = 5;

    public static final int STRING = 6;

    public static final int NUMBER = 7;

    public static final int BOOLEAN_ARRAY = 11;

    public static final int RAW_BYTE_ARRAY = 12;

    public static final int SHORT_ARRAY = 13;

    public static final int INT_ARRAY = 14;

    public static final int LONG_ARRAY  = 15;

    public static final int FLOAT_ARRAY  = 16;

    public static final int DOUBLE_ARRAY = 17;

    public static final int UNDEFINED = 20;

    public static final int BYTE_ARRAY = 21;

    public static final int XML_DOCUMENT = 100;

    public static final int ARRAY = 101;

    public static final int ARRAY_COLLECTION = 200;

    public static final int OBJECT_PROXY = 201;

    /**
     * Built by createTypeCodes during static initialization and never modified afterwards.
     */
    private static final Map<Class, Integer> TYPE_CODES = createTypeCodes();

    /**
     * Returns null when the class has no entry, such as int.class (only boxed types are
     * registered), or for a null argument, since no null key is stored.
     */
    public static final Integer getTypeCode(final Class type)
    {
        return TYPE_CODES.get(type);
    }

    private static final Map<Class, Integer> createTypeCodes()
    {
        // Capacity 64 holds the 22 entries without resizing, because the default 0.75 load factor
        // puts the resize threshold at 48.
        final Map<Class, Integer> map = new HashMap<Class, Integer>(64);
        map.put(Boolean.class, AmfTypeCodes.BOOLEAN);
        map.put(Byte.class, AmfTypeCodes.BYTE);
        map.put(Short.class, AmfTypeCodes.SHORT);
        map.put(Integer.class, AmfTypeCodes.INTEGER);
        map.put(Long.class, AmfTypeCodes.LONG);
        // Number.class matches only when the argument is exactly Number.
        map.put(Number.class, AmfTypeCodes.NUMBER);
        // Float and Double share code 7 with Number, so the code alone does not tell them apart.
        map.put(Float.class, AmfTypeCodes.NUMBER);
        map.put(Double.class, AmfTypeCodes.NUMBER);
        map.put(String.class, AmfTypeCodes.STRING);
        map.put(boolean[].class, AmfTypeCodes.BOOLEAN_ARRAY);
        // A plain byte[] gets RAW_BYTE_ARRAY (12), which is distinct from ByteArray's BYTE_ARRAY
        // (21).
        map.put(byte[].class, AmfTypeCodes.RAW_BYTE_ARRAY);
        map.put(short[].class, AmfTypeCodes.SHORT_ARRAY);
        map.put(int[].class, AmfTypeCodes.INT_ARRAY);
        map.put(long[].class, AmfTypeCodes.LONG_ARRAY);
        map.put(float[].class, AmfTypeCodes.FLOAT_ARRAY);
        map.put(double[].class, AmfTypeCodes.DOUBLE_ARRAY);
        map.put(Undefined.class, AmfTypeCodes.UNDEFINED);
        map.put(ByteArray.class, AmfTypeCodes.BYTE_ARRAY);
        map.put(XMLDocument.class, AmfTypeCodes.XML_DOCUMENT);
        map.put(Array.class, AmfTypeCodes.ARRAY);
        map.put(ArrayCollection.class, AmfTypeCodes.ARRAY_COLLECTION);
        map.put(ObjectProxy.class, AmfTypeCodes.OBJECT_PROXY);
        return map;
    }

    /**
     * Prevents to instantiate.
     */
    private AmfTypeCodes()
    {
        // empty
    }
}
