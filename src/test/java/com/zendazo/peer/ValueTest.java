/*
 * Tests Value's tagged constructors and toString, and the mapping from descriptor letters to type
 * codes. It also tests the non-public statics the native side reaches through JNI, getCallback,
 * getImplementedIfcs, getStackTrace and wrapIllegalException, each called by reflection.
 */
package com.zendazo.peer;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;

public class ValueTest {

    /** Calls a static of Value whatever its access, as the native side does through JNI. */
    static Object callStatic(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Value.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static long getCallback(Object obj) throws Exception {
        // invoke boxes the long result, hence the cast to Long.
        return (Long) callStatic("getCallback", new Class<?>[] {Object.class}, obj);
    }

    /**
     * result is typed Object so tests can make xmog_get_native answer null or a non-Long.
     */
    public static class Native {
        public Object result;
        public Native(Object result) { this.result = result; }
        public Object xmog_get_native() { return result; }
    }

    @Test
    public void constructorsTagTheirTypeAndPrintIt() {
        String p = "com.zendazo.peer.Value[type=";
        assertEquals(p + "VOID]", new Value().toString());
        assertEquals(p + "BOOLEAN, z=true]", new Value(true).toString());
        // A byte prints as the character of its code in single quotes, so 65 shows as 'A'.
        assertEquals(p + "BYTE, b='A']", new Value((byte) 65).toString());
        assertEquals(p + "CHAR, c='q']", new Value('q').toString());
        assertEquals(p + "DOUBLE, d=0.5]", new Value(0.5).toString());
        assertEquals(p + "FLOAT, f=1.5]", new Value(1.5f).toString());
        assertEquals(p + "INT, i=64]", new Value(64).toString());
        assertEquals(p + "LONG, j=5]", new Value(5L).toString());
        assertEquals(p + "SHORT, s=6]", new Value((short) 6).toString());
        assertEquals(p + "OBJECT, l=o]", new Value((Object) "o").toString());
        Value exc = new Value(new IllegalStateException("bad"), false);
        assertEquals(Value.EXCEPTION, exc.type);
        // An EXCEPTION value prints the throwable's toString.
        assertEquals(p + "EXCEPTION, l=java.lang.IllegalStateException: bad]", exc.toString());
    }

    @Test
    public void resultTypeMapsDescriptorLetters() {
        int[] codes = {Value.BOOLEAN, Value.BYTE, Value.CHAR, Value.DOUBLE, Value.FLOAT,
                       Value.INT, Value.LONG, Value.SHORT, Value.OBJECT};
        // Lowercase descriptor letters in the same order as codes; l stands for any object and j
        // for long.
        String letters = "zbcdfijsl";
        for (int k = 0; k < letters.length(); k++) {
            assertEquals(codes[k], Value.resultType(letters.charAt(k)));
        }
        // v, for void, has no value type and maps to -1.
        assertEquals(-1, Value.resultType('v'));
    }

    @Test
    public void getCallbackAnswersTheLongOrZero() throws Exception {
        assertEquals(1234L, getCallback(new Native(1234L)));
        assertEquals(0L, getCallback(null));
        // A String has no xmog_get_native, a null result is not a Long, and neither is the Integer
        // 7: each gives 0.
        assertEquals(0L, getCallback("no such method"));
        assertEquals(0L, getCallback(new Native(null)));
        assertEquals(0L, getCallback(new Native(7)));
    }

    @Test
    public void implementedIfcsPutSubInterfacesFirst() throws Exception {
        Class<?>[] types = {Object.class};
        // The proxy class names Collection before List; List must still come first.
        Object both = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Collection.class, List.class}, (proxy, m, args) -> null);
        List<String> names = Arrays.asList((String[]) callStatic("getImplementedIfcs", types, both));
        assertTrue(names.toString(), names.indexOf("java.util.List") < names.indexOf("java.util.Collection"));
        assertTrue(names.toString(), names.indexOf("java.util.Collection") < names.indexOf("java.lang.Iterable"));
        // Serializable is implemented by java.lang.reflect.Proxy, the proxy class's superclass, so
        // the list also covers superclass interfaces.
        assertTrue(names.toString(), names.contains("java.io.Serializable"));
        // An object with no interfaces gives null, not an empty array.
        assertNull(callStatic("getImplementedIfcs", types, new Object()));
    }

    @Test
    public void stackTraceAndWrappedExceptionCarryTheTrace() throws Exception {
        Throwable t = new Error("boom");
        String trace = (String) callStatic("getStackTrace", new Class<?>[] {Throwable.class, int.class}, t, 1);
        assertTrue(trace, trace.startsWith("java.lang.Error: boom"));
        // With 1 as the int argument, the trace still includes this test's own frame.
        assertTrue(trace, trace.contains("at com.zendazo.peer.ValueTest."));

        RuntimeException wrapped = Value.wrapIllegalException(t);
        // The message is the fixed prefix followed by exactly the text getStackTrace returned
        // above.
        assertEquals(".NET code threw this exception which is not throwable directly: " + trace,
                     wrapped.getMessage());
        // No cause is set, so the original throwable survives only as text.
        assertNull(wrapped.getCause());
    }
}
