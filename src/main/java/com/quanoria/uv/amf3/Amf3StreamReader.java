/*
 * Decodes AMF3 values read byte by byte from an InputStream. readValue reads the type code and
 * readTypedValue dispatches it, and the array, object and externalizable readers recurse through
 * readValue for nested values. One ReferenceTable is threaded through every call and keeps entries
 * in first-read order: complex values in kind 1, strings in kind 2 and traits in kind 3. Each
 * container or object is appended before its contents so that inner references can point back to
 * it.
 */
package com.quanoria.uv.amf3;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IoUtils;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;
import com.quanoria.uv.amf.Undefined;
import com.quanoria.uv.amf.UnknownType;
import com.quanoria.uv.amf.XMLDocument;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF3 reader working on an InputStream.
 * <p/>
 * Reference table kinds: 1 - complex objects, 2 - strings, 3 - class definitions.
 */
public final class Amf3StreamReader {

    public static Object readValue(InputStream in, final ReferenceTable table, final IObjectCreator creator)
            throws IOException {
        // read() gives -1 at end of stream, which no case matches, so an exhausted stream yields
        // UnknownType(-1).
        int type = in.read();
        if (type == 17) {
            type = in.read(); // skip a leading marker 17
        }
        return readTypedValue(in, type, table, creator);
    }

    public static Object readTypedValue(InputStream in, final int type, final ReferenceTable table, final IObjectCreator creator)
            throws IOException {
        // Type 7 and every other unlisted code fall to the default, and the payload-free codes 0
        // to 3 read nothing more.
        switch (type) {
            default:
                return new UnknownType(type);
            case 0: {
                return Undefined.INSTANCE;
            }
            case 1: {
                return null;
            }
            case 2: {
                return Boolean.FALSE;
            }
            case 3: {
                return Boolean.TRUE;
            }
            case 4: {
                return readInteger(in);
            }
            case 5: {
                return readNumber(in);
            }
            case 6: {
                return readString(in, table);
            }
            case 8: {
                return readDate(in, table);
            }
            case 9: {
                return readArray(in, table, creator);
            }
            case 10: {
                return readObject(in, table, creator);
            }
            case 11: {
                return readXml(in, table);
            }
            case 12: {
                return readByteArray(in, table);
            }
        }
    } // readTypedValue()

    public static Number readNumber(InputStream in)
            throws IOException {
        // The 64 bits from IoUtils.readLong are reinterpreted as a double, so a whole value such
        // as 42.0 returns as Long 42 and anything with a fraction returns as a Double.
        double d = Double.longBitsToDouble(IoUtils.readLong(in));
        if (d == Math.round(d)) {
            return (long) d; // class java.lang.Long without fraction
        }
        return d;
    }

    public static Integer readInteger(InputStream in)
            throws IOException {
        // Each of the first three bytes adds 7 bits while its top bit is set; e.g. 0x82 0x01 gives
        // v = 2, then 2 << 7 | 1 = 257.
        int v, n = 0, b = in.read() & 0xff;
        for (v = 0; (b & 0x80) != 0 && n < 3; n++) {
            v = v << 7 | (b & 0x7f);
            b = in.read() & 0xff;
        }
        if (n < 3) {
            v = v << 7 | b;
        } else {
            // A fourth byte adds all 8 bits for 29 in total, and bit 28 set means negative, so
            // 0x10000000 becomes 0xF0000000 after sign extension.
            v = v << 8 | b;
            if ((v & 0x10000000) != 0) {
                v |= 0xE0000000;
            }
        }
        return v;
    }

    /**
     * Odd handles carry a length, so handle 11 means 5 UTF-8 bytes, which are then appended to
     * kind 2. Even handles index earlier strings, and that index never counts the empty string
     * because handle 1 returns before any append.
     */
    public static String readString(InputStream in, final ReferenceTable table) throws IOException {
        int handle = readInteger(in);
        if (handle == 1) {
            return "";
        }
        if ((handle & 1) == 0) {
            return (String) table.get(2, handle >> 1);
        }
        String s = IoUtils.readUtf8(in, handle >> 1);
        table.append(2, s);
        return s;
    }

    /**
     * XML shares kind 1 with the other complex values, so its indexes interleave with those of
     * arrays, objects, dates and byte arrays.
     */
    public static XMLDocument readXml(InputStream in, final ReferenceTable table) throws IOException {
        int handle = readInteger(in);
        if (handle == 1) {
            return new XMLDocument("");
        }
        if ((handle & 1) == 0) {
            return (XMLDocument) table.get(1, handle >> 1);
        }
        XMLDocument doc = new XMLDocument(IoUtils.readUtf8(in, handle >> 1));
        table.append(1, doc);
        return doc;
    }

    /**
     * A date is either inline or a reference, with no empty shortcut, and the milliseconds double
     * is cast to long, dropping any fraction.
     */
    public static Date readDate(InputStream in, final ReferenceTable table) throws IOException {
        int handle = readInteger(in);
        if ((handle & 1) == 0) {
            return (Date) table.get(1, handle >> 1);
        }
        Date date = new Date((long) Double.longBitsToDouble(IoUtils.readLong(in)));
        table.append(1, date);
        return date;
    }

    /**
     * Handle 5 with an empty first key gives a List of 2 values, handle 1 with key "a" gives a
     * Map, and handle 5 with key "a" gives an Array holding both parts.
     */
    public static Object readArray(InputStream in, final ReferenceTable table, final IObjectCreator creator)
            throws IOException {
        final int handle = readInteger(in);
        if ((handle & 1) == 0) {
            return table.get(1, handle >> 1); // even = reference, odd = array size that follows
        }
        final int n = handle >> 1; // size of dense portion of the array
        final String keyName = readString(in, table);
        if ("".equals(keyName)) { // no name, read a plain dense array
            final List<Object> list = new ArrayList<Object>(n + 8);
            table.append(1, list);
            return fillList(list, n, in, table, creator);
        }
        if (n == 0) { // no size, name is the first key of map, just read a map
            final Map<String, Object> map = new LinkedHashMap<String, Object>();
            table.append(1, map);
            return fillMap(map, keyName, in, table, creator);
        }
        final Array array = new Array(new LinkedHashMap<String, Object>(), new ArrayList<Object>(n + 8));
        table.append(1, array);
        fillMap(array.map, keyName, in, table, creator);
        fillList(array.list, n, in, table, creator);
        return array;
    } // readArray()

    /**
     * The caller has already consumed the first key, so the do-while stores a value before
     * testing; keyName must not be empty.
     */
    public static Map<String, Object> fillMap(final Map<String, Object> map, String keyName, InputStream in, final ReferenceTable table, final IObjectCreator creator)
            throws IOException {
        do {
            map.put(keyName, readValue(in, table, creator));
        } while (!"".equals(keyName = readString(in, table)));
        return map;
    }

    public static List<Object> fillList(final List<Object> list, final int n, InputStream in, final ReferenceTable table, final IObjectCreator creator)
            throws IOException {
        for (int i = 0; i < n; i++) {
            list.add(readValue(in, table, creator));
        }
        return list;
    }

    public static ByteArray readByteArray(InputStream in, final ReferenceTable table) throws IOException {
        int handle = readInteger(in);
        if ((handle & 1) == 0) {
            return (ByteArray) table.get(1, handle >> 1);
        }
        // handle >> 1 is the byte count, so handle 21 means 10 bytes.
        final byte[] data = new byte[handle >> 1];
        // a single read may return fewer bytes than requested
        int offset = 0;
        while (offset < data.length) {
            final int count = in.read(data, offset, data.length - offset);
            if (count < 0) {
                break;
            }
            offset += count;
        }
        final ByteArray byteArray = new ByteArray(data);
        table.append(1, byteArray);
        return byteArray;
    }

    /**
     * Strips flags one shift at a time. First it tells reference from inline object, then trait
     * reference from inline traits, and last externalizable from inline traits that carry a
     * dynamic flag and a sealed count.
     */
    public static Object readObject(InputStream in, final ReferenceTable table, final IObjectCreator creator)
            throws IOException {
        int handle = readInteger(in);
        if ((handle & 1) == 0) {
            return table.get(1, handle >> 1);
        }
        handle = handle >> 1;

        if ((handle & 1) == 0) {
            final ClassObject classObject = (ClassObject) table.get(3, handle >> 1);
            return readTypedObject(in, classObject, table, creator);
        }

        handle = handle >> 1;
        if ((handle & 1) == 0) {
            // For example, handle 0x13 (binary 10011) shifts to 9 and then 4, leaving
            // dynamicAndCount = 2, which means one sealed member and not dynamic.
            final int dynamicAndCount = handle >> 1;
            final boolean isDynamic = (dynamicAndCount & 1) != 0;
            final String className = readString(in, table);
            final Map<String, Object> propertyValues = new LinkedHashMap<String, Object>();
            for (int i = 0; i < (dynamicAndCount >> 1); i++) {
                propertyValues.put(readString(in, table), "<>");
            }
            if (isDynamic) {
                propertyValues.put(DYNAMIC_MEMBER_KEY, "<>");
            }
            final ClassObject classObject = new ClassObject(className, propertyValues);
            // Traits are stored before the body is read, so objects nested in it can refer to them
            // by their kind-3 index.
            table.append(3, classObject);
            return readTypedObject(in, classObject, table, creator);
        }

        final String className = readString(in, table);
        // Externalizable traits carry no member names, so only the class name is stored, still
        // taking the next kind-3 index.
        table.append(3, new ClassObject(className));
        if (ArrayCollection.CLASS_NAME.equals(className)) {
            final ArrayCollection array = new ArrayCollection();
            table.append(1, array);
            // The wrapper's contents are the next value, read in full and then added into its own
            // array.
            array.array.addAll((Collection) readValue(in, table, creator));
            return array;

        } else if (ObjectProxy.CLASS_NAME.equals(className)) {
            final ObjectProxy object = new ObjectProxy();
            table.append(1, object);
            // The proxy's body must decode to a Map, whose entries are copied in.
            object.object.putAll((Map<String, Object>) readValue(in, table, creator));
            return object;
        } else {
            // Other externalizable classes rely on the creator for an instance, which is appended
            // before readExternal runs so that references back to it resolve.
            final Externalizable externalizable = creator.getExternalizable(className);
            if (externalizable != null) {
                table.append(1, externalizable);
                try {
                    // AmfInput wraps the same stream with the same table and creator, keeping
                    // reference indexes continuous.
                    externalizable.readExternal(new AmfInput(in, table, creator));
                } catch (ClassNotFoundException ex) {
                    throw new IOException(ex.getMessage());
                }
            } else {
                // only the class knows how its body is written, so the rest cannot be read
                throw new IOException("Unknown externalizable class " + className);
            }
            return externalizable;
        }
    } // readObject()

    private static final String DYNAMIC_MEMBER_KEY = "__dynamic__";

    public static Object readTypedObject(
            InputStream in, final ClassObject classObject, final ReferenceTable table, final IObjectCreator creator)
            throws IOException {
        final ClassObject result = new ClassObject(classObject.className);
        // The index from append is kept because the placeholder is replaced by table.put once the
        // final object is known.
        final int index = table.append(1, result);
        final boolean isDynamic = classObject.propertyValues.containsKey(DYNAMIC_MEMBER_KEY);
        final Map<String, Object> propertyValues = new LinkedHashMap<String, Object>();
        // Trait keys keep insertion order, so values are read in sealed-name order, skipping the
        // dynamic marker.
        for (String key : classObject.propertyValues.keySet()) {
            if (DYNAMIC_MEMBER_KEY.equals(key)) {
                continue;
            }
            propertyValues.put(key, readValue(in, table, creator));
        }
        if (isDynamic) {
            String key = "";
            while (!"".equals(key = readString(in, table))) {
                propertyValues.put(key, readValue(in, table, creator));
            }
        }
        // Anonymous objects, those with an empty class name, become the plain map; otherwise the
        // creator, if present, converts the filled ClassObject.
        if (result.className.length() == 0) {
            table.put(1, index, propertyValues);
            return propertyValues;
        }
        result.propertyValues = propertyValues;
        Object o = creator == null ? result : creator.toObject(result);
        table.put(1, index, o);
        return o;
    }

    private Amf3StreamReader() {
    }
} // Amf3StreamReader
