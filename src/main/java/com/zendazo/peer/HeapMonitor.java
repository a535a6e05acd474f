/*
 * Runs a daemon thread that samples heap usage every INTERVAL milliseconds and, when usage exceeds
 * HIGH_WATER_MARK percent, calls Value.callback2 with COLLECTOR and then requests a garbage
 * collection. Value.startHeapMonitor sets these static fields and CURRENT before starting it, and
 * stopHeapMonitor ends it by setting INTERVAL to 0.
 */
package com.zendazo.peer;

class HeapMonitor extends Thread {
    static volatile long INTERVAL = 100;
    static int HIGH_WATER_MARK = 85;
    static long COLLECTOR = 0;
    static volatile HeapMonitor CURRENT = null;

    private static final Value RETVAL = new Value();
    private static final Value[] ARGS = new Value[0];

    public HeapMonitor() {
        super();
        setDaemon(true);
        setName("Java.NET-HeapMonitor");
    }

    public void run() {
        // The loop ends once INTERVAL is 0 or a newer monitor has been started. That is tested only
        // after a sleep, so stopping can lag by one interval.
        while (INTERVAL != 0 && CURRENT == this) {
            try {
                // Percentage of the current heap in use: with 100 MB total and 14 MB free this is
                // 100 - 14 = 86, which exceeds a mark of 85; 15 MB free gives exactly 85 and takes
                // no action.
                int usage = 100 - (int)(100.0F * Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory());
                // A COLLECTOR of 0 means no callback is registered, so nothing is done whatever
                // the usage.
                if (usage > HIGH_WATER_MARK && COLLECTOR != 0) {
                    if (System.getProperty("com.zendazo.xmog.debug") != null) {
                        System.err.println("calling collect; total=" + Runtime.getRuntime().totalMemory()/1000000.0 + ", free=" + Runtime.getRuntime().freeMemory()/1000000.0);
                    }
                    Value.callback2(this, COLLECTOR, RETVAL, ARGS);
                    Runtime.getRuntime().gc();
                } else if (System.getProperty("com.zendazo.xmog.debug") != null) {
                    System.err.println("no action taken; total=" + Runtime.getRuntime().totalMemory()/1000000.0 + ", free=" + Runtime.getRuntime().freeMemory()/1000000.0);
                }
                sleep(INTERVAL);
            } catch (InterruptedException ie) {
                // ignore
            }
        }
    }
}
