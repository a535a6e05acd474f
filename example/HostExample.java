/*
 * Exercises the native host's calls on the Java side: fills a SerializablePeer, sends it through
 * the native callbacks and trace, runs the heap monitor briefly, then calls Value's non-public
 * statics by reflection as JNI would. Every system property here is read only after
 * System.loadLibrary.
 */
import com.zendazo.peer.SerializablePeer;
import com.zendazo.peer.Value;
import java.lang.reflect.Method;

/**
 * Does the native host's part with the stand-in of stubs/nativehost.c, and prints each result.
 * Run after the build: java -Djava.library.path=target -cp target/classes example/HostExample.java
 */
public class HostExample {

    /** Calls a static of Value whatever its access, as the host does through JNI. */
    static Object jni(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod needs the exact parameter types; setAccessible opens non-public
        // members, and the null receiver works only for statics.
        Method m = Value.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** A Java object that knows the native peer it stands for. */
    public static class Handle {
        private final long address;
        public Handle(long address) { this.address = address; }
        /**
         * Returns a boxed Long, since getCallback answers 0 for a non-Long result such as an
         * Integer.
         */
        public Long xmog_get_native() { return address; }
    }

    public static void main(String[] argv) throws Exception {
        System.loadLibrary("nativehost");
        // Unboxing a missing property's null would throw NullPointerException.
        long sum = Long.getLong("nativehost.sum");

        SerializablePeer peer = new SerializablePeer();
        peer.set_typeInfo("Geometry.Point");
        peer.set_binaryData("xy".getBytes());
        peer.set_int("x", 3);
        peer.set_double("y", 4.5);
        peer.set_Object("label", "origin");
        System.out.println("peer: " + peer.get_typeInfo() + " " + new String(peer.get_binaryData())
                + " x=" + peer.get_int("x") + " y=" + peer.get_double("y") + " label=" + peer.get_Object("label"));

        Value[] values = {new Value(1), new Value(2), new Value(39)};
        Value retexc = new Value();
        // By the sums NativeSideTest expects, a nonzero pNative is added to the values:
        // 1+2+39+1000 puts 1042 in retexc, pNative 0 gives 42, and the count is 3.
        int count = Value.callback(peer, 1000, sum, retexc, values);
        System.out.println("callback with pNative 1000: " + count + " values, retexc " + retexc);
        count = Value.callback(peer, 0, sum, retexc, values);
        System.out.println("callback with pNative 0: " + count + " values, retexc " + retexc);
        // One value: 35+7 gives 42.
        count = Value.callback_opt(peer, 7, sum, retexc, new Value(35));
        System.out.println("callback_opt with pNative 7: " + count + " value, retexc " + retexc);

        // By the format NativeSideTest expects, mask 4 and level 1 give a 50-character line.
        System.out.println("trace wrote " + Value.trace(4, 1, "hello from the host example") + " characters");

        Class<?>[] start = {long.class, int.class, long.class};
        jni("startHeapMonitor", start, Long.getLong("nativehost.collector"), 0, 10L);
        // By NativeSideTest, mark 0 makes the collector run; this polls every 10 ms, up to 500
        // times, and the line below prints null if it never ran.
        for (int k = 0; k < 500 && System.getProperty("nativehost.collected") == null; k++) Thread.sleep(10);
        jni("stopHeapMonitor", new Class<?>[0]);
        System.out.println("heap monitor called the collector " + System.getProperty("nativehost.collected") + " time(s)");

        Class<?>[] object = {Object.class};
        // 0x7f00 prints as 32512; the peer's result depends on whether its class has an
        // xmog_get_native answering a Long.
        System.out.println("getCallback(handle of 0x7f00) = " + jni("getCallback", object, new Handle(0x7f00)));
        System.out.println("getCallback(peer) = " + jni("getCallback", object, peer));
        System.out.println("getImplementedIfcs(ArrayList) = "
                + String.join(", ", (String[]) jni("getImplementedIfcs", object, new java.util.ArrayList<>())));
        Throwable error = new IllegalStateException("from the example");
        String trace = (String) jni("getStackTrace", new Class<?>[] {Throwable.class, int.class}, error, 256);
        System.out.println("getStackTrace: " + trace.lines().limit(2).reduce((a, b) -> a + " | " + b).get());
        System.out.println("wrapIllegalException: " + Value.wrapIllegalException(error).getMessage().lines().findFirst().get());
    }
}
