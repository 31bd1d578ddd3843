package com.quanoria.logger.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.logger.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LoggersTest
{
    @Test
    void createLoggerPassesLevelsFromTheMinimum()
    {
        final List<String> lines = new ArrayList<>();
        // The sink records the level number followed by the formatted line. WARN is the minimum,
        // so only the last two calls should reach it.
        final ILogger logger = Loggers.createLogger(ILogger.WARN, "Foo", (level, msg, t, args) -> lines.add(level + msg));
        logger.log(ILogger.DEBUG, "d", null);
        logger.log(ILogger.INFO, "i", null);
        logger.log(ILogger.WARN, "w", null);
        logger.log(ILogger.ERROR, "e", null);

        assertEquals(2, lines.size());
        // WARN appears as 2 and ERROR as 3 at the start of each line. Each line ends with the tag
        // in brackets and then the message.
        assertTrue(lines.get(0).startsWith("2") && lines.get(0).endsWith(" [Foo] w"), lines.get(0));
        assertTrue(lines.get(1).startsWith("3") && lines.get(1).endsWith(" [Foo] e"), lines.get(1));
    }

    @Test
    void soLoggerPrintsToStandardOutputAndNullLoggerDrops()
    {
        final PrintStream saved = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try
        {
            // System.out is swapped for a buffer. The finally restores it even if logging throws,
            // so later tests print normally.
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            final ILogger logger = Loggers.createSoLogger(ILogger.INFO, "Bar");
            logger.log(ILogger.DEBUG, "hidden", null);
            logger.log(ILogger.INFO, "hello", null, 1, "two");
            Loggers.createNullLogger().log(ILogger.ERROR, "dropped", null);
        }
        finally
        {
            System.setOut(saved);
        }
        final String out = buffer.toString(StandardCharsets.UTF_8);
        // The arguments after the throwable are appended to the message, joined by ", ".
        assertTrue(out.startsWith(" [ INFO] ") && out.contains(" [Bar] hello 1, two"), out);
        assertFalse(out.contains("hidden") || out.contains("dropped"), out);
        // The null logger is a single shared instance.
        assertSame(Loggers.createNullLogger(), Loggers.createNullLogger());
    }

    @Test
    void dateTimeLoggerFormatsOneThreadAtATime() throws Exception
    {
        final AtomicInteger inside = new AtomicInteger(), overlaps = new AtomicInteger();
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss ")
        {
            @Override
            public StringBuffer format(final Date date, final StringBuffer to, final FieldPosition pos)
            {
                // An overlap is counted whenever a call starts while another thread is still
                // inside. The sleep widens that window, so formatting without locking would show
                // up as overlaps.
                if (inside.getAndIncrement() > 0) overlaps.incrementAndGet();
                try
                {
                    Thread.sleep(1);
                    return super.format(date, to, pos);
                }
                catch (final InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
                finally
                {
                    inside.decrementAndGet();
                }
            }
        };
        // Four threads add to this list at once, so it must be synchronized.
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        final ILogger logger = new DateTimeLogger(format, (level, msg, t, args) -> lines.add(msg));
        final List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++)
        {
            threads.add(new Thread(() -> { for (int j = 0; j < 20; j++) logger.log(ILogger.INFO, "m", null); }));
        }
        threads.forEach(Thread::start);
        for (final Thread thread : threads) thread.join();

        assertEquals(0, overlaps.get());
        // 4 threads × 20 messages = 80 lines.
        assertEquals(80, lines.size());
        assertTrue(lines.stream().allMatch(line -> line.matches("\\d\\d:\\d\\d:\\d\\d m")), lines.toString());
    }
}
