/*
 * Unit checks for three parts of log capture, each called directly without starting the SDK:
 * RedundantLogsFilter.accept, LogcatReader.timeLogcatFormat and
 * LogFileReader.formatLogFromByteArray. Both readers are built with a null listener, since only
 * their parsing is used. The entry helper builds binary log entries so the kernel parser can be
 * fed exact pids, times, priorities and payloads.
 */
package com.lanviza.modules.logs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules log capture rests on: RedundantLogsFilter, and the logcat "time" and kernel log entry parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {

    /**
     * A typed null, so each reader constructor call resolves to its LogListener parameter.
     */
    private static final LogListener NONE = null;

    @Test
    public void filterDropsNoiseByTagAndBody() {
        RedundantLogsFilter filter = new RedundantLogsFilter();
        // These tags are dropped whatever the body.
        for (String tag : new String[]{"dalvikvm", "libc", "memmalloc", "NativeCrypto", "TS_DISCARD_TEST"}) {
            assertFalse(tag, filter.accept("D", tag, "anything"));
        }
        assertFalse(filter.accept("I", "System.out", "propertyValue:false"));
        assertFalse(filter.accept("I", "System.out", "x calls detatch()"));
        assertFalse(filter.accept("I", "System.out", "a (ApacheHTTPLog):isShipBuild b"));
        // The trailing ! lets this through, so the rule does not match by prefix or substring.
        assertTrue(filter.accept("I", "System.out", "propertyValue:false!"));
        // System.out's rules apply to System.out only.
        assertTrue(filter.accept("I", "App", "propertyValue:false"));
        assertTrue(filter.accept("I", "App", "x calls detatch()"));
        // These bodies are dropped under any tag.
        assertFalse(filter.accept("I", "App", "x get result from proxy >>"));
        assertFalse(filter.accept("I", "App", "RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor"));
        // libc-netbsd is not one of the dropped tags; only its getaddrinfo bodies go.
        assertFalse(filter.accept("D", "libc-netbsd", "[getaddrinfo]: host"));
        assertTrue(filter.accept("D", "libc-netbsd", "other"));
        assertTrue(filter.accept("D", "App", "hello"));
    }

    @Test
    public void logcatTimeLines() {
        LogcatReader reader = new LogcatReader(NONE);
        // The tag runs up to the bracket before the pid, so spaces, parentheses and brackets
        // inside it are kept, and the text keeps its own colon.
        LogReader.LogObject log = reader.timeLogcatFormat("01-02 03:04:05.678 W/My Tag(x)[1]  (  123): a: b", "123");
        assertEquals("W", log.level);
        assertEquals("My Tag(x)[1]", log.tag);
        assertEquals("a: b", log.text);
        // The line has no year, so the expected time uses the current year in the local time zone.
        Calendar time = Calendar.getInstance();
        time.set(time.get(Calendar.YEAR), Calendar.JANUARY, 2, 3, 4, 5);
        time.set(Calendar.MILLISECOND, 678);
        assertEquals(time.getTimeInMillis(), log.timestemp);
        // An empty message gives an empty text, not null.
        assertEquals("", reader.timeLogcatFormat("01-02 03:04:05.678 D/T( 123): ", "123").text);
        // pid 1234 is not 123, so no prefix match: the line is skipped.
        assertNull(reader.timeLogcatFormat("01-02 03:04:05.678 D/T( 1234): other pid", "123"));
        // Lines that do not fit the format give null.
        assertNull(reader.timeLogcatFormat("--------- beginning of main", "123"));
    }

    @Test
    public void kernelLogEntries() {
        LogFileReader reader = new LogFileReader(NONE);
        // pid 70000 does not fit in a short, so it checks the pid is read as a 4-byte int.
        // Priority 4 gives I, and 1700000000 s plus 250000000 ns gives 1700000000250 ms.
        byte[] entry = entry(70000, 1700000000, 250000000, 4, "MyTag\0hello\n\0");
        LogReader.LogObject log = reader.formatLogFromByteArray(entry, entry.length, 70000);
        assertEquals("I", log.level);
        assertEquals("MyTag", log.tag);
        assertEquals("hello", log.text);
        assertEquals("70000", log.pid);
        assertEquals(1700000000250L, log.timestemp);
        // The same entry for another pid is skipped.
        assertNull(reader.formatLogFromByteArray(entry, entry.length, 70001));

        // Without a NUL after the message, it ends one byte before the data read.
        entry = entry(7, 10, 500000000, 6, "T\0bye!");
        // T\0bye! has no trailing NUL, so the text stops before the !; 10 s plus 500000000 ns is
        // 10500 ms, and priority 6 gives E.
        log = reader.formatLogFromByteArray(entry, entry.length, 7);
        assertEquals("bye", log.text);
        assertEquals("E", log.level);
        assertEquals(10500, log.timestemp);

        // Priorities 0 and 2 give V, 3 gives D, 5 gives W, 7 gives A, and 8 falls back to D.
        int[] priorities = {0, 2, 3, 5, 7, 8};
        String levels = "VVDWAD";
        for (int i = 0; i < priorities.length; i++) {
            entry = entry(7, 0, 0, priorities[i], "T\0m\0");
            assertEquals(levels.substring(i, i + 1), reader.formatLogFromByteArray(entry, entry.length, 7).level);
        }
    }

    /**
     * A kernel log entry: 20-byte little-endian header, then priority, tag, NUL, message.
     */
    private static byte[] entry(int pid, int secs, int nsecs, int priority, String tagAndMessage) {
        // The platform charset is used; the ASCII payloads here take one byte per character.
        byte[] payload = tagAndMessage.getBytes();
        // 21 bytes is the 20-byte header plus the priority byte.
        ByteBuffer buffer = ByteBuffer.allocate(21 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        // The first short is the payload length plus one for the priority byte, then a zero short,
        // the pid, and pid + 1 in the next int.
        buffer.putShort((short) (payload.length + 1)).putShort((short) 0).putInt(pid).putInt(pid + 1);
        // Seconds and nanoseconds complete the header; the priority byte and payload follow.
        buffer.putInt(secs).putInt(nsecs).put((byte) priority).put(payload);
        return buffer.array();
    }
}
