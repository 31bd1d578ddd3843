package com.quanoria.uv.amf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.amf.support.ObjectCreator;
import com.quanoria.uv.amf3.ArrayCollection;

import java.io.EOFException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class Amf0CodecTest
{
    public static class Point
    {
        public int x;
        public String name;

        @Override
        public boolean equals(final Object o)
        {
            return (o instanceof Point) && ((Point) o).x == x && java.util.Objects.equals(((Point) o).name, name);
        }

        @Override
        public int hashCode()
        {
            return x;
        }
    }

    private static byte[] write(final Object value) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[8192]);
        AmfWriter.writeValue(out, value, new AmfContext(), new ObjectCreator());
        return Arrays.copyOf(out.getArray().array, out.getWritten());
    }

    /** Reads with the DataInput reader and the stream reader, checks both agree and returns one. */
    private static Object readBoth(final byte[] bytes) throws Exception
    {
        return assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            final Object a = Amf0DataReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), new ObjectCreator(Point.class));
            final Object b = Amf0StreamReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), new ObjectCreator(Point.class));
            assertEquals(a, b);
            return a;
        });
    }

    @Test
    void ioUtilsReadsShortReadsStrayBytesAndEndOfStream() throws Exception
    {
        // a stray continuation byte in a string is dropped; the string ends at its length
        final byte[] stray = {10, 0, 0, 0, 2, 2, 0, 3, 'a', (byte) 0x80, 'b', 2, 0, 1, 'c'};
        assertEquals(Arrays.asList("ab", "c"), readBoth(stray));

        // a string cut short by the end of the stream
        final byte[] cut = {2, 0, 3, 'a'};
        assertThrows(EOFException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> Amf0StreamReader.readValue(new ByteArrayInputStream(cut, 0), new AmfContext(), null)));

        // a read that returns fewer bytes than asked
        final java.io.InputStream in = new java.io.SequenceInputStream(
                new ByteArrayInputStream(new byte[] {1, 2}, 0), new ByteArrayInputStream(new byte[] {3}, 0));
        assertEquals("[1, 2, 3]", Arrays.toString(com.quanoria.io.IoUtils.readBytes(in, 3)));
    }

    @Test
    void valuesRoundTripWithReferences() throws Exception
    {
        final Point point = new Point();
        point.x = 7;
        point.name = "p";
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("k", "v");
        map.put("n", 1.5);
        final Date date = new Date(1700000000123L);

        final Object[] values = {
            42, 2.5, Boolean.TRUE, "plain", "non-BMP \uD83D\uDE00 text", null, Undefined.INSTANCE,
            date, new XMLDocument("<a>\u0000</a>"), map, Arrays.asList(1, "two"), point, map, point
        };
        final List<?> read = (List<?>) readBoth(write(values));

        assertEquals(Arrays.asList(values), read);
        assertSame(read.get(9), read.get(12));
        assertSame(read.get(11), read.get(13));
    }

    @Test
    void writerNumbersReferencesAsTheReadersDo() throws Exception
    {
        final Map<String, Object> p = new LinkedHashMap<>();
        p.put("p", 1.0);
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("m", "v");
        final ArrayCollection ac = new ArrayCollection(new ArrayList<>(List.of(p)));
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("a"));

        // a typed object from a type code is indexed; an XML document is not
        for (final Object first : new Object[] {ac, doc})
        {
            final List<?> read = (List<?>) readBoth(write(Arrays.asList(first, m, m)));
            assertEquals(m, read.get(2));
            assertSame(read.get(1), read.get(2));
        }
        // a DOM document goes out as its markup
        assertEquals(new XMLDocument("<a/>"), readBoth(write(doc)));
    }

    @Test
    void ecmaArrayCarriesItsCount() throws Exception
    {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", "x");
        final ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[256]);
        AmfWriter.writeEcmaArray(out, map, new AmfContext(), null);
        final byte[] bytes = Arrays.copyOf(out.getArray().array, out.getWritten());

        final Map<?, ?> read = (Map<?, ?>) readBoth(bytes);
        assertEquals(1, read.get("a"));
        assertEquals("x", read.get("b"));
    }

    @Test
    void recordSetKeepsItsClassName() throws Exception
    {
        final byte[] bytes = {14, 0, 1, 'k', 2, 0, 1, 'v', 0, 0, 9};
        final ClassObject a = (ClassObject) Amf0DataReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), null);
        final ClassObject b = (ClassObject) Amf0StreamReader.readValue(new ByteArrayInputStream(bytes, 0), new AmfContext(), null);
        assertEquals(RecordSet.CLASS_NAME, a.className);
        assertEquals(a, b);
    }

    public static class Counted
    {
        static int made;

        public int x;

        public Counted()
        {
            made++;
        }
    }

    @Test
    void objectCreatorMakesOnlyTheClassesItWasGiven() throws Exception
    {
        final Map<String, Object> props = new LinkedHashMap<>();
        props.put("x", 7);
        props.put("name", "p");
        props.put("color", "red");
        final Point point = new Point();
        point.x = 7;
        point.name = "p";

        // a property the class has no field for is skipped
        assertEquals(point, new ObjectCreator(Point.class).toObject(new ClassObject(Point.class.getName(), props)));
        // a class the creator was not given stays a ClassObject
        final ClassObject unknown = new ClassObject(Point.class.getName(), props);
        assertSame(unknown, new ObjectCreator().toObject(unknown));
        // a class that is not Externalizable is not created as one
        assertEquals(null, new ObjectCreator(Counted.class).getExternalizable(Counted.class.getName()));
        assertEquals(0, Counted.made);
    }

    @Test
    void deepEqualsEndsOnListsAndArraysHoldingEachOther() throws Exception
    {
        final List<Object> list = new ArrayList<>();
        final Object[] array = {list};
        list.add(array);
        final List<Object> list2 = new ArrayList<>();
        final Object[] array2 = {list2};
        list2.add(array2);

        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertTrue(AmfValueUtil.deepEquals(list, array2)));
    }

    @Test
    void objectEncodingStaysOneOfItsTwoInstances() throws Exception
    {
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes))
        {
            out.writeObject(ObjectEncoding.AMF3);
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())))
        {
            assertSame(ObjectEncoding.AMF3, in.readObject());
        }
    }
}
