package com.quanoria.uv.amf;

import com.quanoria.io.IoUtils;
import com.quanoria.uv.amf3.Amf3StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows you to deserialize primitive AMF0 data types, objects, records sets and associative arrays using the provided <code>InputStream</code>.
 */
public final class Amf0StreamReader
{
    /**
     * Reads from <code>InputStream</code> complex (array, object, etc.) or enhanced (ActionScript 3.0) object.
     * @param in the input stream
     * @param globalReferences the global reference table
     * @param objectCreator the object creator, may be <code>null</code>
     * @return deserialized object
     * @throws IOException for I/O errors
     */
    public static Object readValue(final InputStream in, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // InputStream.read returns 0 to 255, or -1 at end of stream. Markers 0x80 and above
        // therefore stay positive here, and end of stream yields UnknownType(-1) rather than an
        // exception.
        return readValueOfType(in, in.read(), globalReferences, objectCreator);
    }

    /**
     * Reads from <code>InputStream</code> object of the specified type.
     * @param in the input stream
     * @param type the type of object to read
     * @param globalReferences the global reference table
     * @param objectCreator the object creator, may be <code>null</code>
     * @return deserialized object
     * @throws IOException for I/O errors
     */
    public static Object readValueOfType(final InputStream in, final int type, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        switch (type)
        {
            case 0: // number
            {
                return readNumber(in);
            }

            case 1: // boolean
            {
                return readBoolean(in);
            }

            case 2: // string
            {
                return readStringWithLength(in, false);
            }

            case 12: // long string
            {
                return readStringWithLength(in, true);
            }

            case 3: // object
            {
                // object has only one owner
                final Map<String, Object> object = new LinkedHashMap<String, Object>(16);
                // The map is registered before its properties are read, so a reference inside
                // resolves to this instance. Owner 0 is the top-level table.
                globalReferences.append(0, object);
                return readObjectProperties(in, object, globalReferences, objectCreator);
            }

            case 8: // ECMA array
            {
                // array has only one owner
                final Map<String, Object> array = new LinkedHashMap<String, Object>(16);
                // Registration follows the same order as for objects. Dates and XML documents take
                // no slot, so indexes count only the container types.
                globalReferences.append(0, array);
                return readEcmaArray(in, array, globalReferences, objectCreator);
            }

            case 10: // strict array
            {
                // array has only one owner
                final List<Object> array = new ArrayList<Object>(16);
                globalReferences.append(0, array);
                return readStrictArray(in, array, globalReferences, objectCreator);
            }

            case 11: // date
            {
                // dates and XML documents are not kept for references (the writer does not count them)
                return readDate(in);
            }

            case 14: // record set
            {
                // record set has only one owner
                final ClassObject recordSet = new ClassObject(RecordSet.CLASS_NAME);
                final int referenceIndex = globalReferences.append(0, recordSet);
                // readObjectBody fills recordSet in place and returns it, so recordSet itself is
                // passed on.
                readObjectBody(in, recordSet, globalReferences, objectCreator);
                final Object result = (objectCreator == null) ? recordSet : objectCreator.toObject(recordSet);
                // The slot is overwritten so later references resolve to the converted result.
                // References read inside the body got the ClassObject.
                globalReferences.put(0, referenceIndex, result);
                return result;
            }

            case 15: // XML document
            {
                return new XMLDocument(readStringWithLength(in, true));
            }

            case 16: // typed object
            {
                // object has only one owner
                final ClassObject typedObject = new ClassObject();
                final int referenceIndex = globalReferences.append(0, typedObject);
                // typedObject keeps the className "Unknown Class" until readTypedObjectBody
                // overwrites it.
                readTypedObjectBody(in, typedObject, globalReferences, objectCreator);
                final Object result = (objectCreator == null) ? typedObject : objectCreator.toObject(typedObject);
                globalReferences.put(0, referenceIndex, result);
                return result;
            }

            case 17: // AMF3 object
            {
                // The AMF3 value uses this same reference table.
                return Amf3StreamReader.readValue(in, globalReferences, objectCreator);
            }

            case 4: // movie clip, reserved, not supported
            case 13: // unsupported
            case 5: // null
                // These markers carry no payload, so nothing more is read.
                return null;

            case 6: // undefined
                return Undefined.INSTANCE;

            case 7: // reference
                // The index is an unsigned 16-bit value resolved against owner 0.
                return readReference(in, globalReferences).resolve();

            default:
                // This also covers -1 at end of stream.
                return new UnknownType(type);
        }
    }

    /**
     * Reads boolean value from <code>InputStream</code>.
     * @param in the input stream
     * @return <code>true</code> if the read value is 1, <code>false</code> otherwise
     * @throws IOException if an I/O error occurs
     */
    public static Boolean readBoolean(final InputStream in) throws IOException
    {
        // A -1 at end of stream gives false instead of throwing.
        return (in.read() == 1) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Reads number from <code>InputStream</code>.
     * @param in the input stream
     * @return <code>Double</code>, <code>Integer</code> or <code>Long</code> value
     * @throws IOException if an I/O error occurs
     */
    public static Number readNumber(final InputStream in) throws IOException
    {
        // The eight bytes are taken as the IEEE 754 bit pattern of a double.
        final double d = Double.longBitsToDouble(IoUtils.readLong(in));
        // The narrowing matches the DataInput reader. 3.5 stays Double, 42.0 becomes Integer 42,
        // and 2147483647.0 becomes Long because both int bounds are excluded.
        if (d != Math.round(d))
        {
            return d;
        }
        if (d > Integer.MIN_VALUE && d < Integer.MAX_VALUE)
        {
            return (int)d;
        }
        return (long)d;
    }

    /**
     * Reads <code>Date</code> value from <code>InputStream</code>.
     * @param in the input stream
     * @return the <code>Date</code> object
     * @throws IOException if an I/O error occurs
     */
    public static Date readDate(final InputStream in) throws IOException
    {
        // The fractional milliseconds are truncated toward zero, e.g. 1500.9 gives 1500.
        final long date = (long)Double.longBitsToDouble(IoUtils.readLong(in));
        in.skip(2);
        return new Date(date);
    }

    /**
     * Reads <code>String</code> value with a short length from <code>InputStream</code>.
     * @param in the input stream
     * @return a string
     * @throws IOException if an I/O error occurs
     */
    public static String readString(final InputStream in) throws IOException
    {
        return readStringWithLength(in, false);
    }

    /**
     * Reads string value with the length of string from <code>InputStream</code>.
     * @param in the input stream
     * @param useLongLength whether a 32-bit value should be used as length of string
     * @return a string
     * @throws IOException if an I/O error occurs
     */
    public static String readStringWithLength(final InputStream in, final boolean useLongLength) throws IOException
    {
        // The two bytes combine big-endian into 0 to 65535; bytes 0x01 0x02 give 258.
        final int length = useLongLength ? IoUtils.readInt(in) : (in.read() << 8) + (in.read() << 0);

        // A zero length returns "" without reading further.
        return (length == 0) ? "" : IoUtils.readUtf8(in, length);
    }

    /**
     * Reads strict array from <code>InputStream</code> and puts objects into <code>list</code>.
     * <pre>
     * <code>
     *     and 0x0a, followed by an unsigned, 32-bit integer that is the length of the list,
     *     followed by that many Values.
     * </code>
     * </pre>
     * @param in the input stream
     * @param list the list into which parsed objects should be stored
     * @param globalReferences the global reference table
     * @param objectCreator the object creator
     * @return the <code>list</code> instance
     * @throws IOException if an I/O error occurs
     */
    public static List<Object> readStrictArray(final InputStream in, final List<Object> list, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // This is read as a signed int; a negative count reads no elements.
        final int length = IoUtils.readInt(in);

        for (int i = 0; i < length; ++i)
        {
            list.add(readValue(in, globalReferences, objectCreator));
        }

        return list;
    }

    /**
     * Reads ECMA array from <code>InputStream</code> and puts values into <code>map</code>.
     * <pre>
     * <code>
     *     and 0x08, followed by an unsigned, 32-bit integer that is the length of the
     *     array, followed by that many ECMA Properties.
     * </code>
     * </pre>
     * @param in the input stream
     * @param map the map into which values should be stored
     * @param globalReferences the global reference table
     * @param objectCreator the object creator
     * @return the <code>map</code> instance
     * @throws IOException if an I/O error occurs
     */
    public static Map<String, Object> readEcmaArray(final InputStream in, final Map<String, Object> map, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // The entries end at the empty key, not by this count.
        IoUtils.readInt(in); // skip length as we do not need it

        return readObjectProperties(in, map, globalReferences, objectCreator);
    }

    /**
     * Reads key-value sequence from <code>InputStream</code> and puts values into <code>properties</code> and returns this parameter.
     * @param in the input stream
     * @param properties the map into which values should be stored
     * @param globalReferences the global reference table
     * @param objectCreator the object creator
     * @return the <code>properties</code> parameter
     * @throws IOException if an I/O error occurs
     */
    public static Map<String, Object> readObjectProperties(final InputStream in, final Map<String, Object> properties, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        while (true)
        {
            final String key = readString(in);

            // An empty key ends the sequence.
            if (key.length() == 0)
            {
                // The marker byte's value is not checked.
                in.read(); // throw away end of object marker
                break;
            }

            // A repeated key overwrites the earlier value and keeps its first position.
            properties.put(key, readValue(in, globalReferences, objectCreator));
        }

        return properties;
    }

    /**
     * Reads object body from <code>InputStream</code> as a ClassObject and puts key-value sequence into the <code>object</code>'s <code>propertyValues</code> field and returns
     * it.
     * @param in the input stream
     * @param object the class object for the reading result
     * @param globalReferences the global reference table
     * @param objectCreator the object creator
     * @return the <code>object</code>
     * @throws IOException if an I/O error occurs
     */
    public static ClassObject readObjectBody(final InputStream in, final ClassObject object, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        // A fresh map replaces whatever the object held.
        object.propertyValues = readObjectProperties(in, new LinkedHashMap<String, Object>(), globalReferences, objectCreator);
        return object;
    }

    /**
     * Reads typed object body from <code>InputStream</code> as a {@link ClassObject} and puts key-value sequence into the <code>object</code>'s
     * <code>propertyValues</code> field and returns it.
     * <pre>
     * <code>
     *     and 0x10, followed by {@link #readString(InputStream)} (classname),
     *     followed by a sequence of key-value pairs (actual object content),
     *     followed by 0x00, 0x00, 0x09 (object-end marker).
     * </code>
     * </pre>
     * @param in the input stream
     * @param object the class object instance for the reading result
     * @param globalReferences the global reference table
     * @param objectCreator the object creator
     * @return the <code>object</code>
     * @throws IOException if an I/O error occurs
     */
    public static ClassObject readTypedObjectBody(final InputStream in, final ClassObject object, final ReferenceTable globalReferences, final IObjectCreator objectCreator) throws IOException
    {
        object.className = readString(in);
        // Properties are added to the object's existing map rather than to a new one.
        readObjectProperties(in, object.propertyValues, globalReferences, objectCreator);
        return object;
    }

    /**
     * Reads reference from <code>InputStream</code> and associates it with reference table.
     * @param in the input stream
     * @param table the reference table of resolved objects
     * @return the reference instance
     * @throws IOException if an I/O error occurs
     */
    public static Reference readReference(final InputStream in, final ReferenceTable table) throws IOException
    {
        // The index is unsigned, 0 to 65535.
        return new Reference(IoUtils.readUnsignedShort(in), table);
    }

    /**
     * Prevents to instantiate
     */
    private Amf0StreamReader()
    {
        // empty
    }
}
