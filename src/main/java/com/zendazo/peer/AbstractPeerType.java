/*
 * Holds a peer object as a type string, an optional byte array and a lazily created table of named
 * values. The typed setters box each primitive and pass it through set into the one Hashtable. The
 * typed getters read it back through get and throw PeerException when the name is absent or the
 * stored wrapper class is not the one requested. equals, hashCode and toString all read the same
 * three fields, so instances with equal contents compare and hash alike.
 */
package com.zendazo.peer;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class AbstractPeerType implements PeerType {

    public String typeInfo = null;
    public byte[] binaryData = null;
    /**
     * Created on the first set call, so it stays null on a fresh instance until a value is stored;
     * get, equals, hashCode and toString each treat null as its own state.
     */
    public Hashtable fields = null;

    public AbstractPeerType() {
    }

    public void set_typeInfo(String s) {
        typeInfo = s;
    }

    public String get_typeInfo() {
        return typeInfo;
    }

    public void set_binaryData(byte[] ab) {
        binaryData = ab;
    }

    public byte[] get_binaryData() {
        return binaryData;
    }

    public void set_boolean(String s, boolean z) {
        set(s, z ? Boolean.TRUE : Boolean.FALSE);
    }

    public void set_byte(String s, byte b) {
        set(s, new Byte(b));
    }

    public void set_char(String s, char c) {
        set(s, new Character(c));
    }

    public void set_double(String s, double d) {
        set(s, new Double(d));
    }

    public void set_float(String s, float f) {
        set(s, new Float(f));
    }

    public void set_int(String s, int i) {
        set(s, new Integer(i));
    }

    public void set_long(String s, long l) {
        set(s, new Long(l));
    }

    public void set_short(String s, short sh) {
        set(s, new Short(sh));
    }

    public void set_Object(String s, Object o) {
        set(s, o);
    }

    /**
     * Hashtable rejects null keys and null values with NullPointerException, so a null name or
     * set_Object(s, null) throws instead of storing an entry. A second call with the same name
     * replaces the earlier value.
     */
    protected void set(String s, Object o) {
        if (fields == null) fields = new Hashtable();
        fields.put(s, o);
    }

    public boolean get_boolean(String s) throws PeerException {
        Object temp = get(s);
        // get returns null both when the table was never created and when the name has no entry;
        // since set cannot store null, null here means the name is absent.
        if (temp == null) throw new PeerException("expected Boolean value, but found nothing under '" + s + "'");
        // No widening is done: after set_int("n", 5), get_int("n") returns 5, but get_long("n")
        // finds an Integer and throws PeerException naming java.lang.Integer.
        if (!(temp instanceof java.lang.Boolean)) throw new PeerException("expected Boolean value, but found " + temp.getClass().getName());
        return ((Boolean)temp).booleanValue();
    }

    public byte get_byte(String s) throws PeerException {
        Object temp = get(s);
        if (temp == null) throw new PeerException("expected Byte value, but found nothing under '" + s + "'");
        if (!(temp instanceof java.lang.Byte)) throw new PeerException("expected Byte value, but found " + temp.getClass().getName());
        return ((Byte)temp).byteValue();
    }

    public char get_char(String s) throws PeerException {
        Object temp = get(s);
        if (temp == null) throw new PeerException("expected Character value, but found nothing under '" + s + "'");
        if (!(temp instanceof java.lang.Character)) throw new PeerException("expected Character value, but found " + temp.getClass().getName());
        return ((Character)temp).charValue();
    }

    public double get_double(String s) throws PeerException {
        Object temp = get(s);
        if (temp == null) throw new PeerException("expected Double value, but found nothing under '" + s + "'");
        if (!(temp instanceof java.lang.Double)) throw new PeerException("expected Double value, but found " + temp.getClass().getName());
        return ((Double)temp).doubleValue();
    }

    public float get_float(String s) throws PeerException {
        Object temp = get(s);
        if (temp == null) throw new PeerException("expected Float value, but found nothing under '" + s + "'");
        if (!(temp instanceof java.lang.Float)) throw new PeerException("expected Float value, but found " + temp.getClass().getName());
        return ((Float)temp).floatValue();
    }

    public int get_int(String s) throws PeerException {
        Object temp = get(s);
        if (temp == null) throw new PeerException("expected Integer value, but found nothing under '" + s + "'");
        if (!(temp instanceof java.lang.Integer)) throw new PeerException("expected Integer value, but found " + temp.getClass().getName());
        return ((Integer)temp).intValue();        
    }

    public long get_long(String s) throws PeerException {
        Object temp = get(s);
        if (temp == null) throw new PeerException("expected Long value, but found nothing under '" + s + "'");
        if (!(temp instanceof java.lang.Long)) throw new PeerException("expected Long value, but found " + temp.getClass().getName());
        return ((Long)temp).longValue();
    }

    public short get_short(String s) throws PeerException {
        Object temp = get(s);
        if (temp == null) throw new PeerException("expected Short value, but found nothing under '" + s + "'");
        if (!(temp instanceof java.lang.Short)) throw new PeerException("expected Short value, but found " + temp.getClass().getName());
        return ((Short)temp).shortValue();
    }

    /**
     * Unlike the typed getters, an absent name yields null instead of a PeerException, and a value
     * of any type is returned as stored.
     */
    public Object get_Object(String s) throws PeerException {
        return get(s);
    }

    protected Object get(String s) {
        if (fields == null) return null;
        return fields.get(s);
    }

    /**
     * Uses the same three parts that equals compares: equal instances have equal typeInfo, byte
     * arrays of the same length and equal tables, so they get the same hash. Only the array length
     * is hashed, not its bytes.
     */
    public int hashCode() {
        int hash = 0;

        try {
            if (typeInfo != null) hash += typeInfo.hashCode();
        } catch(java.lang.NullPointerException npe1) { System.err.println("npe1"); }
        try {
            if (binaryData != null) hash += binaryData.length;
        } catch(java.lang.NullPointerException npe2) { System.err.println("npe2"); }
        try {
            if (fields != null) hash += fields.hashCode();
        } catch(java.lang.NullPointerException npe3) { System.err.println("npe3"); }
        return hash;
    }

    public boolean equals(java.lang.Object o) {
        // For each of the three fields two nulls match and a null never matches a non-null value,
        // while Arrays.equals compares array contents. Example: two fresh instances are equal, but
        // one becomes unequal once set_typeInfo("x") is called on it.
        if (o == null || !(o instanceof AbstractPeerType)) return false;

        AbstractPeerType apt = (AbstractPeerType)o;
        if (!Arrays.equals(this.binaryData, apt.binaryData)) return false;
        else if (this.typeInfo != null && apt.typeInfo != null && !this.typeInfo.equals(apt.typeInfo)) return false;
        else if ((this.typeInfo == null) != (apt.typeInfo == null)) return false;
        else if (this.fields != null && apt.fields != null && !this.fields.equals(apt.fields)) return false;
        else if ((this.fields == null) != (apt.fields == null)) return false;
        return true;
    }

    public String toString() {

        StringBuffer result = new StringBuffer();
        // The number after '@' is this object's hashCode in decimal, so it changes whenever
        // typeInfo, the array length or the table changes.
        result.append(this.getClass().getName() + "@" + hashCode() + "[");
        result.append("typeInfo=" + ((typeInfo != null) ? typeInfo : "(null)") + ", ");
        if (binaryData != null) {
            result.append("binaryData=");
            for (int i = 0; i < binaryData.length; i++) {
                // Each byte is cast straight to a char, so a negative byte such as -1 prints as
                // char 0xFFFF rather than as a number.
                result.append((char)binaryData[i]);
            }
            if (fields != null) result.append(", ");
        }
        if (fields != null) {
            boolean bIsFirst = true;
            result.append("fields=[");
            // Hashtable enumeration order is unspecified and is not insertion order, so fields may
            // print in any order.
            for (Enumeration jenum = fields.keys(); jenum.hasMoreElements(); ) {
                if (bIsFirst) bIsFirst = false;
                else result.append(",");
                // Names stored through set are always Strings; this cast relies on that.
                String key = (String)jenum.nextElement();
                result.append("\"" + key + "\"=");
                Object val = fields.get(key);
                if (val == null) {
                    result.append("null");
                } else if (val instanceof String) {
                    // String values get double quotes so they can be told apart from the printed
                    // form of other values, such as numbers.
                    result.append("\"" + val + "\"");
                } else {
                    result.append(val.toString());
                }
            }
            result.append("]");
        }
        result.append("],");
        // Appends the class loader's toString after the closing bracket, naming which loader
        // defined the runtime class.
        result.append(this.getClass().getClassLoader().toString());
        return result.toString();
    }
}
