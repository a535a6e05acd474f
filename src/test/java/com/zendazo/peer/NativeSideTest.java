/*
 * Checks through the loaded native library that the callbacks sum their values, adding pNative
 * only when it is nonzero. Also checks that trace returns the written length, and that the heap
 * monitor thread calls the collector only above its mark, judged by the nativehost.collected
 * property.
 */
package com.zendazo.peer;

import static org.junit.Assert.*;

import org.junit.Test;

/** Calls into the native side, with the stand-in of stubs/nativehost.c loaded. */
public class NativeSideTest {

    static {
        // Static initializers run in text order, so the library loads before SUM reads its
        // property.
        System.loadLibrary("nativehost");
    }

    private static final long SUM = Long.getLong("nativehost.sum");

    @Test
    public void callbacksHandPNativeOnlyOnTheFirstPath() {
        Value[] args = {new Value(2), new Value(3)};
        Value retexc = new Value();
        assertEquals(2, Value.callback(this, 100, SUM, retexc, args));
        assertEquals(Value.INT, retexc.type);
        // 2+3 plus pNative 100; with pNative 0 only 5 remains.
        assertEquals(105, retexc.i);
        assertEquals(2, Value.callback(this, 0, SUM, retexc, args));
        assertEquals(5, retexc.i);

        assertEquals(1, Value.callback_opt(this, 100, SUM, retexc, new Value(4)));
        assertEquals(104, retexc.i);
        assertEquals(1, Value.callback_opt(this, 0, SUM, retexc, new Value(4)));
        assertEquals(4, retexc.i);
    }

    @Test
    public void traceReachesTheNativeSide() {
        // 28 characters: the formatted line with mask 1 and level 2.
        assertEquals("trace mask=1 level=2: hello\n".length(), Value.trace(1, 2, "hello"));
    }

    private static void startMonitor(int highWaterMark) throws Exception {
        ValueTest.callStatic("startHeapMonitor", new Class<?>[] {long.class, int.class, long.class},
                Long.getLong("nativehost.collector"), highWaterMark, 10L);
    }

    private static void stopMonitorAndWaitForItsEnd() throws Exception {
        // The thread is looked up before stopping, since it may end and drop out of
        // getAllStackTraces; get() fails if the thread never started.
        Thread monitor = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Java.NET-HeapMonitor")).findFirst().get();
        ValueTest.callStatic("stopHeapMonitor", new Class<?>[0]);
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }

    private static long collected() {
        // 0 until the collector has run at least once.
        return Long.getLong("nativehost.collected", 0);
    }

    @Test
    public void heapMonitorCallsTheCollectorOnlyAboveTheMark() throws Exception {
        long before = collected();
        startMonitor(100);
        Thread.sleep(100);
        stopMonitorAndWaitForItsEnd();
        // Mark 100 is never passed within 100 ms, so the count stays where it was.
        assertEquals(before, collected());

        startMonitor(0);
        for (int k = 0; k < 500 && collected() == before; k++) Thread.sleep(10);
        stopMonitorAndWaitForItsEnd();
        assertTrue(collected() > before);
    }
}
