/*
 * Carries one typed value between Java and native code: type holds one of the constants and only
 * the field for that type is meaningful. The static callback methods route a call to one of four
 * native entry points, and the heap monitor methods configure and start or stop HeapMonitor
 * through its static fields. The private helpers use reflection to read a native handle from an
 * object, list its interfaces and print stack traces to strings.
 */
package com.zendazo.peer;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class Value {

    /**
     * Return type constants
     */
    public static final int VOID = 0;
    /**
     * Each type from BOOLEAN to OBJECT is its own bit, 2 through 512, with EXCEPTION at 1 and VOID
     * at 0, so no two of the eleven constants share a value.
     */
    public static final int BOOLEAN = 1<<1;
    public static final int BYTE = 1<<2;
    public static final int CHAR = 1<<3;
    public static final int DOUBLE = 1<<4;
    public static final int FLOAT = 1<<5;
    public static final int INT = 1<<6;
    public static final int LONG = 1<<7;
    public static final int SHORT = 1<<8;
    public static final int OBJECT = 1<<9;
    public static final int EXCEPTION = 1;

    /**
     * Value members
     */
    public int type = VOID;
    public boolean z;
    public byte b;
    public char c;
    public double d;
    public float  f;
    public int i;
    public long j;
    public short s;
    public Object l; // 'l' is not a typo--it holds the 'Object' value

    /**
     * Value constructors.
     */
    public Value() {
    }
    public Value(boolean z) {
        this.type = BOOLEAN;
        this.z = z;
    }
    public Value(byte b) {
        this.type = BYTE;
        this.b = b;
    }
    public Value(char c) {
        this.type = CHAR;
        this.c = c;
    }
    public Value(double d) {
        this.type = DOUBLE;
        this.d = d;
    }
    public Value(float f) {
        this.type = FLOAT;
        this.f = f;
    }
    public Value(int i) {
        this.type = INT;
        this.i = i;
    }
    public Value(long j) {
        this.type = LONG;
        this.j = j;
    }
    public Value(short s) {
        this.type = SHORT;
        this.s = s;
    }
    public Value(Object l) {
        this.type = OBJECT;
        this.l = l;
    }
    /**
     * The boolean only tells this constructor apart from Value(Object); its value is never read.
     */
    public Value(Exception e, boolean bIsException) {
        this.type = EXCEPTION;
        this.l = e;
    }

    private static long COLLECTOR = 0;
    private static long INTERVAL = 100;
    private static int HIGH_WATER_MARK = 80;

    /**
     * Starts monitoring the java heap.
     */
    protected static void startHeapMonitor(long collector, int highWaterMark, long interval) {
        if (System.getProperty("com.zendazo.xmog.debug") != null) {
            System.err.println("in startHeapMonitor()");
        }
        // The new HeapMonitor thread inherits this thread's context class loader, so both end up
        // using the loader that defined Value.
        Thread.currentThread().setContextClassLoader(com.zendazo.peer.Value.class.getClassLoader());
        try {
            Class.forName("com.zendazo.peer.HeapMonitor");
        } catch (Exception e) {
            System.err.println("CNFE?: " + e.toString());
        }
        // Settings are written before the thread starts, and CURRENT points to the new monitor
        // before start, so its loop test passes at once while any earlier monitor sees CURRENT
        // changed and exits after its next sleep.
        HeapMonitor.INTERVAL = interval;
        HeapMonitor.HIGH_WATER_MARK = highWaterMark;
        HeapMonitor.COLLECTOR = collector;
        (HeapMonitor.CURRENT = new HeapMonitor()).start();
    }

    /**
     * Stops monitoring the java heap.
     */
    protected static void stopHeapMonitor() {
        // The monitor exits only after its current sleep ends; a later startHeapMonitor sets a
        // nonzero interval again.
        HeapMonitor.INTERVAL = 0;
    }

    /*
     * Empty array constants
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    public static final native int trace(int mask, int level, String message);

    public static final int callback(Object peer, long pNative, long pCbFunc, Value retexc, Value[] args) {
        int result = 0;
        // A nonzero pNative selects callback1, which also receives pNative; 0 selects callback2,
        // which does not. The native status is returned unchanged.
        if (pNative != 0) {
            result = callback1(peer, pNative, pCbFunc, retexc, args);
        } else {
            result = callback2(peer, pCbFunc, retexc, args);
        }
        return result;
    }
    /**
     * Same dispatch as callback, but with a single Object argument instead of a Value array.
     */
    public static final int callback_opt(Object peer, long pNative, long pCbFunc, Value retexc, Object arg) {
        int result = 0;
        if (pNative != 0) {
            result = callback1_object_arg(peer, pNative, pCbFunc, retexc, arg);
        } else {
            result = callback2_object_arg(peer, pCbFunc, retexc, arg);
        }
        return result;
    }

    static final native int callback1(Object peer, long pNative, long pCbFunc, Value retexc, Value[] args);
    static final native int callback1_object_arg(Object peer, long pNative, long pCbFunc, Value retexc, Object arg);
    static final native int callback2(Object peer, long pCbFunc, Value retexc, Value[] args);
    static final native int callback2_object_arg(Object peer, long pCbFunc, Value retexc, Object arg);

    /**
     * Accepts a character indicating the result type, returns a
     * value as defined by the Value class's public static final integer
     * members, the result type can be defined by one of the following single
     * characters:
     *    z - boolean
     *    b - byte
     *    c - char
     *    d - double
     *    f - float
     *    i - int
     *    j - long (yes, j)
     *    s - short
     *    l - object (yes, l)
     *
     * Return -1 if not found.
     */
    public static int resultType(char t) {
        // For example 'j' gives LONG (128) and 'l' gives OBJECT (512); uppercase letters fall
        // through to -1.
        switch(t) {
            case 'z': return Value.BOOLEAN;
            case 'b': return Value.BYTE;
            case 'c': return Value.CHAR;
            case 'd': return Value.DOUBLE;
            case 'f': return Value.FLOAT;
            case 'i': return Value.INT;
            case 'j': return Value.LONG;
            case 's': return Value.SHORT;
            case 'l': return Value.OBJECT;
        default:    return -1;
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("com.zendazo.peer.Value[type=");
        switch (type) {
        case Value.BOOLEAN:     buffer.append("BOOLEAN, z=" + z + "]");               break;
        case Value.BYTE:        buffer.append("BYTE, b='" + (char)b + "']"); break;
        case Value.CHAR:        buffer.append("CHAR, c='" + c + "']");               break;
        case Value.DOUBLE:      buffer.append("DOUBLE, d=" + d + "]");           break;
        case Value.FLOAT:       buffer.append("FLOAT, f=" + f + "]");             break;
        case Value.INT:         buffer.append("INT, i=" + i + "]");                   break;
        case Value.LONG:        buffer.append("LONG, j=" + j + "]");                 break;
        case Value.SHORT:       buffer.append("SHORT, s=" + s + "]");                 break;
        case Value.OBJECT:      buffer.append("OBJECT, l=" + l + "]");   break;
        case Value.EXCEPTION:   buffer.append("EXCEPTION, l=" + l + "]");   break;
        case Value.VOID:        buffer.append("VOID]");                                      break;
        default: break;
        }
        return buffer.toString();
    }

    private static long getCallback(Object obj) {
        if (obj == null) return 0;

        Method m;
        Class clazz = obj.getClass();
        try {
            // Looks up a public no-argument method named xmog_get_native on the object's class and
            // unboxes its Long result; a missing method, a null or non-Long result, or any
            // Exception thrown by the call all give 0.
            m = clazz.getMethod("xmog_get_native", EMPTY_CLASS_ARRAY);
            Object result = m.invoke(obj, EMPTY_OBJECT_ARRAY);
            return (result != null) ? ((Long)result).longValue() : 0;
        } catch(Exception e) {}


        return 0;
    }

    private static String[] getImplementedIfcs(Object o) {


        // Returns the names of every interface the class, its superclasses and superinterfaces
        // implement, each listed once, or null when there are none.
        Class cl = o.getClass();
        Vector v = new Vector();
        Hashtable ht = new Hashtable();
        addInterfaces(cl, ht, v);
        if (v.size() > 0) {
            String[] result = new String[v.size()];
            for (int i = 0; i < v.size(); i++) {

                result[i] = ((Class)v.elementAt(i)).getName();

            }
            return result;
        }
        return null;
    }

    private static void addInterfaces(Class cl, Hashtable ht, Vector v) {
        if (cl != null) {
            // ht records interfaces already visited, so one reached along several paths is added
            // only once.
            if (cl.isInterface() && !ht.containsKey(cl)) {
                ht.put(cl, cl);
                // These four interfaces are always appended at the end instead of being placed
                // before their supertypes.
                if (cl.getName().equals("java.lang.Cloneable") ||
                    cl.getName().equals("java.lang.Comparable") ||
                    cl.getName().equals("java.io.Serializable") ||
                    cl.getName().equals("java.io.Externalizable")) {

                    v.add(cl);
                } else {
                    boolean bAdded = false;
                    for (int i = 0; i < v.size(); i++) {

                        // Inserts the interface before the first listed supertype so subinterfaces
                        // come first. Example: for a class declaring Collection then List, the
                        // list grows to [Collection, Iterable], then List goes in front, giving
                        // [List, Collection, Iterable].
                        if (((Class)v.elementAt(i)).isAssignableFrom(cl)) {
                            v.add(i, cl);
                            bAdded = true;
                            break;
                        }
                    }
                    if (!bAdded) v.add(cl);
                }
            }
            Class[] ifcs = cl.getInterfaces();
            for (int i = 0; i < ifcs.length; i++) {
                addInterfaces(ifcs[i], ht, v);
            }
            // Interfaces have no superclass chain to follow; for classes the walk continues up to
            // Object, whose superclass null ends the recursion.
            if (!cl.isInterface()) addInterfaces(cl.getSuperclass(), ht, v);
        }
    }

    /**
     * Prints the stack trace of a throwable into a string.
     * @param t Throwable
     * @param sizeLimit int, initial buffer size in chars
     * @return the printed stack trace
     */
    private static String getStackTrace(Throwable t, int sizeLimit) {
        // sizeLimit is only the initial capacity; longer traces still print in full.
        CharArrayWriter caw = new CharArrayWriter(sizeLimit);
        PrintWriter pw = new PrintWriter(caw);
        try
        {
            // Any Throwable raised while printing is swallowed, so the result holds whatever was
            // written before it.
            t.printStackTrace(pw);
        }
        catch(Throwable tt){}
        finally
        {
            // Closing flushes the PrintWriter, so the whole printed trace is in caw before it is
            // read.
            pw.close();
        }
        return caw.toString();
    }

    /**
     * Wraps a throwable that cannot be thrown directly in a RuntimeException.
     * The original stack trace is kept in the message.
     */
    public static RuntimeException wrapIllegalException(Throwable th) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        // The trace is printed into bytes and decoded with the platform default charset, so the
        // returned exception's message carries the full original trace.
        th.printStackTrace(ps);
        return new RuntimeException(
                ".NET code threw this exception which is not throwable directly: "
                                    + baos.toString());
    }
}
