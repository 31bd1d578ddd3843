/*
 * Serializes Java values as AMF binary on a DataOutput, each as a one-byte marker followed by its
 * encoded payload. writeValue chooses an encoding from the value's type code or runtime class,
 * then calls the specific writers, which call writeValue again for nested elements and property
 * values. An optional ReferenceTable, shared across one whole write, lets a container or object
 * already written be emitted as a 16-bit reference index instead. An optional IObjectCreator turns
 * otherwise unknown objects into ClassObjects that are written as typed objects. The writeTypeCode
 * flag lets callers omit the marker where the type is implied.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IoUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Writes AMF serialized data.
 *
 */
public final class AmfWriter
{
    /**
     * Writes the value with its leading type marker.
     */
    public static boolean writeValue(final DataOutput output, final Object value, final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        return writeValue(output, value, true, referenceTable, objectCreator);
    }

    /**
     * Returns true on every path; failures surface as IOException from the output. With
     * writeTypeCode false, only the payload is written, and for null nothing at all.
     */
    public static boolean writeValue(final DataOutput output, final Object value, final boolean writeTypeCode, final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        if (value == null)
        {
            if (writeTypeCode)
            {
                output.write(5); // null marker
            }

            return true;
        }

        // A null type code sends the value to the class-based checks below; otherwise the switch
        // on the code chooses the encoding.
        final Integer typeCode = AmfTypeCodes.getTypeCode(value.getClass());
        if (typeCode == null)
        {
            if (value instanceof Date)
            {
                if (writeTypeCode)
                {
                    output.write(11); // date marker
                }

                // The time is written as epoch milliseconds with a time-zone offset of 0.
                writeDate(output, ((Date)value).getTime(), (short)0);
            }
            else if (value instanceof Reference)
            {
                if (writeTypeCode)
                {
                    output.write(7); // reference marker
                }

                writeReference(output, (Reference)value);
            }
            else
            {
                // Without a reference table, the index is -1, so every container is written in
                // full.
                final int index = referenceTable == null ? -1 : referenceTable.indexOf(4, value);
                if (index >= 0)
                {
                    if (writeTypeCode)
                    {
                        output.write(7); // reference marker
                    }

                    // Only the marker and the index are written; the contents went out at the
                    // value's first occurrence.
                    writeReference(output, new Reference(index));
                    return true;
                }

                // The value is registered before its contents are written. A nested occurrence of
                // the same value is then written as a reference instead of recursing. XML is not
                // indexed, as the readers do not index it.
                if (referenceTable != null && !(value instanceof Document))
                {
                    referenceTable.append(4, value);
                }

                if (value instanceof Object[])
                {
                    if (writeTypeCode)
                    {
                        output.write(10); // strict array marker
                    }

                    writeArray(output, (Object[])value, referenceTable, objectCreator);
                }
                else if (value instanceof Collection<?>)
                {
                    if (writeTypeCode)
                    {
                        output.write(10); // strict array marker
                    }

                    @SuppressWarnings("unchecked")
                    final Collection<Object> array = (Collection<Object>)value;
                    // A Collection is written in iteration order as a strict array with a count,
                    // just like an Object[].
                    writeArray(output, array, referenceTable, objectCreator);
                }
                else if (value instanceof Map<?, ?>)
                {
                    if (writeTypeCode)
                    {
                        output.write(3); // object marker
                    }

                    @SuppressWarnings("unchecked")
                    final Map<String, Object> map = (Map<String, Object>)value;
                    // Map keys are cast to String and written with writeUTF as property names.
                    writeObject(output, map, referenceTable, objectCreator);
                }
                else if (value instanceof ClassObject)
                {
                    if (writeTypeCode)
                    {
                        output.write(16); // typed object marker
                    }

                    writeTypedObject(output, (ClassObject)value, referenceTable, objectCreator);
                }
                else if (value instanceof Document)
                {
                    if (writeTypeCode)
                    {
                        output.write(15); // xml document marker
                    }

                    // A Document is written as its markup, without an XML declaration, as a long string.
                    final LSSerializer serializer = ((DOMImplementationLS) ((Document)value).getImplementation()).createLSSerializer();
                    // The cast above requires the Document's implementation to support DOM Load
                    // and Save.
                    serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
                    writeXml(output, new XMLDocument(serializer.writeToString((Document)value)));
                }
                else if (objectCreator != null)
                {
                    // Objects with no type code and no matching class are converted by the creator
                    // and written as typed objects.
                    final ClassObject classObject = objectCreator.toClassObject(value);
                    if (writeTypeCode)
                    {
                        output.write(16); // typed object marker
                    }

                    writeTypedObject(output, classObject, referenceTable, objectCreator);
                }
            }
        }
        else
        {
            // type codes as returned by AmfTypeCodes.getTypeCode
            switch (typeCode.intValue())
            {
                case AmfTypeCodes.BYTE:
                case AmfTypeCodes.SHORT:
                case AmfTypeCodes.INTEGER:
                case AmfTypeCodes.LONG:
                case AmfTypeCodes.NUMBER:
                {
                    if (writeTypeCode)
                    {
                        output.write(0); // number marker
                    }

                    // Every numeric type code becomes an 8-byte double, so Byte 3 and Long 3
                    // produce the same bytes.
                    writeNumber(output, (Number)value);
                    break;
                }
                case AmfTypeCodes.BOOLEAN:
                {
                    if (writeTypeCode)
                    {
                        output.write(1); // boolean marker
                    }

                    writeBoolean(output, (Boolean)value);
                    break;
                }
                case AmfTypeCodes.STRING:
                {
                    final String string = (String)value;
                    // writeUTF carries a 16-bit length and cannot hold more than 65535 encoded
                    // bytes. Longer strings switch to the long string form with a 32-bit length;
                    // for example, 70000 ASCII characters are written as a long string.
                    if (IoUtils.utf8Length(string) > 0xFFFF)
                    {
                        if (writeTypeCode)
                        {
                            output.write(12); // long string marker
                        }

                        writeLongString(output, string);
                    }
                    else
                    {
                        if (writeTypeCode)
                        {
                            output.write(2); // string marker
                        }

                        writeString(output, string);
                    }
                    break;
                }
                case AmfTypeCodes.UNDEFINED:
                {
                    if (writeTypeCode)
                    {
                        output.write(6); // undefined marker
                    }

                    break;
                }
                case AmfTypeCodes.XML_DOCUMENT:
                {
                    if (writeTypeCode)
                    {
                        output.write(15); // xml document marker
                    }

                    writeXml(output, (XMLDocument)value);
                    break;
                }
                case AmfTypeCodes.ARRAY:
                case AmfTypeCodes.ARRAY_COLLECTION:
                case AmfTypeCodes.OBJECT_PROXY:
                {
                    if (objectCreator != null)
                    {
                        final ClassObject classObject = objectCreator.toClassObject(value);
                        if (writeTypeCode)
                        {
                            output.write(16); // typed object marker
                        }

                        // The readers index every typed object they read.
                        if (referenceTable != null)
                        {
                            // The value is appended without a lookup in the table first, so each
                            // occurrence of such a value is written in full and takes a new index.
                            referenceTable.append(4, value);
                        }

                        writeTypedObject(output, classObject, referenceTable, objectCreator);
                    }
                    break;
                }
                case AmfTypeCodes.BOOLEAN_ARRAY:
                {
                    // The primitive array is boxed into a wrapper array and written through the
                    // Object[] path as a strict array.
                    writeValue(output, AmfValueUtil.box((boolean[])value), true, referenceTable, objectCreator);
                    break;
                }
                case AmfTypeCodes.RAW_BYTE_ARRAY:
                {
                    writeValue(output, AmfValueUtil.box((byte[])value), true, referenceTable, objectCreator);
                    break;
                }
                case AmfTypeCodes.DOUBLE_ARRAY:
                {
                    writeValue(output, AmfValueUtil.box((double[])value), true, referenceTable, objectCreator);
                    break;
                }
                case AmfTypeCodes.FLOAT_ARRAY:
                {
                    writeValue(output, AmfValueUtil.box((float[])value), true, referenceTable, objectCreator);
                    break;
                }
                case AmfTypeCodes.INT_ARRAY:
                {
                    writeValue(output, AmfValueUtil.box((int[])value), true, referenceTable, objectCreator);
                    break;
                }
                case AmfTypeCodes.LONG_ARRAY:
                {
                    writeValue(output, AmfValueUtil.box((long[])value), true, referenceTable, objectCreator);
                    break;
                }
                case AmfTypeCodes.SHORT_ARRAY:
                {
                    writeValue(output, AmfValueUtil.box((short[])value), true, referenceTable, objectCreator);
                    break;
                }
                case AmfTypeCodes.BYTE_ARRAY:
                {
                    // Only the length bytes from the ByteArray's offset are boxed.
                    writeValue(output, AmfValueUtil.box((ByteArray)value), true, referenceTable, objectCreator);
                    break;
                }
                default:
                {
                    // Other type codes write nothing.
                    break;
                }
            }
        }

        return true;
    }

    public static void writeBoolean(final DataOutput output, final Boolean value) throws IOException
    {
        // One byte: 1 for true, 0 for false.
        output.write(value.booleanValue() ? 0x01 : 0x00);
    }

    public static void writeNumber(final DataOutput output, final Number value) throws IOException
    {
        output.writeDouble(value.doubleValue());
    }

    public static void writeDate(final DataOutput output, final long time, final short timeZoneOffset) throws IOException
    {
        // The long is widened to a double, then the offset follows as a signed 16-bit value, 10
        // bytes in all.
        output.writeDouble(time);
        output.writeShort(timeZoneOffset);
    }

    public static void writeString(final DataOutput output, final String value) throws IOException
    {
        // writeUTF writes a 2-byte length followed by modified UTF-8, and throws
        // UTFDataFormatException past 65535 encoded bytes.
        output.writeUTF(value);
    }

    public static void writeLongString(final DataOutput output, final String value) throws IOException
    {
        // The length from IoUtils.utf8Length must agree with the bytes IoUtils.writeUtf8 emits, or
        // a reader will misplace the next value.
        output.writeInt(IoUtils.utf8Length(value));
        IoUtils.writeUtf8(output, value);
    }

    public static void writeArray(final DataOutput output, final Object[] array, final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        // The count comes first, then each element with its own marker; elements can nest to any
        // depth.
        output.writeInt(array.length);
        for (final Object elem : array)
        {
            writeValue(output, elem, referenceTable, objectCreator);
        }
    }

    public static void writeArray(final DataOutput output, final Collection<Object> array, final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        output.writeInt(array.size());
        for (final Object elem : array)
        {
            writeValue(output, elem, referenceTable, objectCreator);
        }
    }

    public static void writeObject(final DataOutput output, final Map<String, Object> map, final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        // Pairs are written in the map's iteration order.
        for (final Map.Entry<String, Object> entry : map.entrySet())
        {
            writeString(output, entry.getKey());
            writeValue(output, entry.getValue(), referenceTable, objectCreator);
        }

        // The two zero bytes form an empty name with a 16-bit length of 0, which, followed by the
        // end marker, closes the object.
        output.write(0x00);
        output.write(0x00);
        output.write(9); // object end marker
    }

    public static void writeEcmaArray(final DataOutput output, final Map<String, Object> ecmaArray, final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        // Unlike writeObject, this method writes its own marker, so callers must not write one.
        output.write(8); // ecma array marker
        output.writeInt(ecmaArray.size()); // ecma array count

        for (final Map.Entry<String, Object> entry : ecmaArray.entrySet())
        {
            writeString(output, entry.getKey());
            writeValue(output, entry.getValue(), referenceTable, objectCreator);
        }

        // A non-empty map gets an extra "length" property set to size plus one; with two entries
        // the count written is 2 and "length" is 3. An empty map gets neither.
        if (ecmaArray.size() > 0)
        {
            writeString(output, "length");
            // The Integer goes through writeValue, so it is encoded as a number marker and a
            // double.
            writeValue(output, Integer.valueOf(ecmaArray.size() + 1), referenceTable, objectCreator);
        }

        output.write(0x00);
        output.write(0x00);
        output.write(9); // object end marker
    }

    public static void writeTypedObject(final DataOutput output, final ClassObject classObject, final ReferenceTable referenceTable, final IObjectCreator objectCreator) throws IOException
    {
        // The class name comes first, then the properties and end marker exactly as in an
        // anonymous object.
        writeString(output, classObject.className);
        writeObject(output, classObject.propertyValues, referenceTable, objectCreator);
    }

    public static void writeReference(final DataOutput output, final Reference reference) throws IOException
    {
        // writeShort keeps the low 16 bits of the index.
        output.writeShort(reference.index);
    }

    public static void writeXml(final DataOutput output, final XMLDocument value) throws IOException
    {
        // XML content always uses the 4-byte long string length, whatever its size.
        writeLongString(output, value.content);
    }

    // private methods

    private AmfWriter()
    {
    }
}
