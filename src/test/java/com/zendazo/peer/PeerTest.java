/*
 * Tests the name-keyed store of PeerType. Typed values read back under their names, and misses and
 * type mismatches throw PeerException while get_Object answers null. Equality and hashCode compare
 * content across AbstractPeerType and SerializablePeer, toString follows a fixed layout, and a
 * SerializablePeer survives Java serialization.
 */
package com.zendazo.peer;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;

public class PeerTest {

    /**
     * One setter of each type, each under its own name, plus typeInfo and two bytes.
     */
    private static SerializablePeer filled() {
        SerializablePeer peer = new SerializablePeer();
        peer.set_typeInfo("Demo.Point");
        peer.set_binaryData(new byte[] {'a', 'b'});
        peer.set_boolean("z", true);
        peer.set_byte("b", (byte) 7);
        peer.set_char("c", 'x');
        peer.set_double("d", 1.5);
        peer.set_float("f", 2.5f);
        peer.set_int("i", 42);
        // 2^40 lies past the int range, so the long must come back without truncation.
        peer.set_long("j", 1L << 40);
        peer.set_short("s", (short) -3);
        peer.set_Object("l", "text");
        return peer;
    }

    @Test
    public void valuesReadBackUnderTheirNames() throws PeerException {
        PeerType peer = filled();
        assertEquals("Demo.Point", peer.get_typeInfo());
        assertArrayEquals(new byte[] {'a', 'b'}, peer.get_binaryData());
        assertTrue(peer.get_boolean("z"));
        assertEquals(7, peer.get_byte("b"));
        assertEquals('x', peer.get_char("c"));
        assertEquals(1.5, peer.get_double("d"), 0);
        assertEquals(2.5f, peer.get_float("f"), 0);
        assertEquals(42, peer.get_int("i"));
        assertEquals(1L << 40, peer.get_long("j"));
        assertEquals(-3, peer.get_short("s"));
        assertEquals("text", peer.get_Object("l"));
    }

    @Test
    public void missingNameOrOtherTypeThrowsButGetObjectAnswersNull() throws PeerException {
        AbstractPeerType empty = new AbstractPeerType();
        assertNull(empty.get_Object("none"));
        try {
            empty.get_int("none");
            fail();
        } catch (PeerException e) {
            // The message quotes the missing name in single quotes.
            assertTrue(e.getMessage(), e.getMessage().contains("'none'"));
        }
        PeerType peer = filled();
        assertNull(peer.get_Object("none"));
        try {
            peer.get_long("i"); // no widening from Integer
            fail();
        } catch (PeerException e) {
            // Names the expected wrapper and the class actually found.
            assertEquals("expected Long value, but found java.lang.Integer", e.getMessage());
        }
    }

    @Test
    public void equalityComparesBytesByContentAndNullsAlike() {
        AbstractPeerType plain = new AbstractPeerType();
        SerializablePeer other = new SerializablePeer();
        // Two empty peers of different classes are equal, so the class takes no part in equality.
        assertEquals(plain, other);
        plain.set_binaryData(new byte[] {1, 2});
        // Separate arrays with equal content, so bytes compare by content, not by reference.
        other.set_binaryData(new byte[] {1, 2});
        plain.set_int("i", 1);
        other.set_int("i", 1);
        assertEquals(plain, other);
        assertEquals(plain.hashCode(), other.hashCode());

        other.set_typeInfo("T");
        // A null typeInfo against T, then U against T, both differ.
        assertNotEquals(plain, other);
        plain.set_typeInfo("U");
        assertNotEquals(plain, other);
        plain.set_typeInfo("T");
        other.set_binaryData(new byte[] {1, 3});
        assertNotEquals(plain, other);
        AbstractPeerType noFields = new AbstractPeerType();
        noFields.set_typeInfo("T");
        noFields.set_binaryData(new byte[] {1, 2});
        // Same type and bytes but no field i; after that, i=2 against 1 also differs.
        assertNotEquals(noFields, plain);
        noFields.set_int("i", 2);
        assertNotEquals(noFields, plain);
        // A String is never equal to a peer.
        assertNotEquals(plain, "T");
    }

    @Test
    public void toStringShowsTypeBytesAndFields() {
        AbstractPeerType peer = new AbstractPeerType();
        assertTrue(peer.toString().startsWith(
                "com.zendazo.peer.AbstractPeerType@" + peer.hashCode() + "[typeInfo=(null), ],"));
        peer.set_typeInfo("T");
        peer.set_binaryData(new byte[] {'h', 'i'});
        peer.set_Object("name", "x");
        // Bytes print as text, and field names and values print in double quotes.
        assertTrue(peer.toString(), peer.toString().contains("[typeInfo=T, binaryData=hi, fields=[\"name\"=\"x\"]],"));
    }

    @Test
    public void serializablePeerReadsBackEqual() throws Exception {
        SerializablePeer peer = filled();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffer, so toByteArray below sees the whole object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(peer);
        }
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(peer, back);
        assertEquals(42, ((SerializablePeer) back).get_int("i"));
    }
}
