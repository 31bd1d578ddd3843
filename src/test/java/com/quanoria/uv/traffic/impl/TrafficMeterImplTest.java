/*
 * Tests how TrafficMeterImpl reports traffic. Streams are created from a meter with the
 * inner-class syntax, so the bytes they move are counted on that meter. The expected event lists
 * fix both the byte counts at which callbacks fire and the order of acknowledgement and window
 * events. A shared recorder turns each callback into a string, so one assertion can compare a
 * whole sequence.
 */
package com.quanoria.uv.traffic.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.uv.traffic.Transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrafficMeterImplTest {

    /** Callbacks fire at each window set: the first at the constructor's, later ones at setWindowSize's. */
    @Test
    void callbacksFireAtTheWindowSizesSet() throws Exception {
        final List<String> events = new ArrayList<>();
        final TrafficMeterImpl meter = new TrafficMeterImpl(100, 50);
        meter.setListener(recorder(events));
        meter.setWindowSize(true, 30);

        // The stream is bound to this meter through "meter.new", so the 200 bytes read here count
        // toward meter's incoming total.
        final InputStream in = meter.new DualMeteredInputStream(new ByteArrayInputStream(new byte[200]));
        final byte[] buffer = new byte[10];
        for (int i = 0; i < 20; i++) {
            in.read(buffer, 0, 10);
        }
        final OutputStream out = meter.new MeteredOutputStream(new ByteArrayOutputStream());
        for (int i = 0; i < 12; i++) {
            out.write(buffer, 0, 10);
        }

        // The 200 incoming bytes give events at 100, then every 30 bytes (130, 160 and 190), with
        // each ack before its window event. The 120 outgoing bytes give only window events, at 50
        // and 100.
        assertEquals(List.of("ack in 100", "window in 100", "ack in 130", "window in 130", "ack in 160",
                "window in 160", "ack in 190", "window in 190", "window out 50", "window out 100"), events);
        assertEquals(200, meter.getCountIn());
        assertEquals(120, meter.getBytesOut());
    }

    /** A copy shares the totals, and what it records goes to the listener set on the copy. */
    @Test
    void copyNotifiesItsOwnListener() throws Exception {
        final List<String> events = new ArrayList<>();
        final TrafficMeterImpl meter = new TrafficMeterImpl(100, 100);
        final TrafficMeterImpl copy = new TrafficMeterImpl(meter);
        copy.setListener(recorder(events));

        copy.new MeteredOutputStream(new ByteArrayOutputStream()).write(new byte[100]);

        assertEquals(List.of("window out 100"), events);
        // The original meter's total includes the copy's write, even though only the copy has a
        // listener.
        assertEquals(100, meter.getBytesOut());
    }

    /**
     * Records each callback as a string tagged with its direction; for example,
     * onWindowReached(false, 50) becomes "window out 50".
     */
    private static Transport.TrafficListener recorder(final List<String> events) {
        return new Transport.TrafficListener() {
            public void onAcknowledged(final boolean in, final long bytes) {
                events.add((in ? "ack in " : "ack out ") + bytes);
            }

            public void onWindowReached(final boolean in, final long bytes) {
                events.add((in ? "window in " : "window out ") + bytes);
            }
        };
    }
}
