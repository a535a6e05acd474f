/*
 * Declares a peer as a type string, a byte array and named values set and read by primitive type
 * or as Object. The typed getters throw PeerException, while set_Object and get_Object take or
 * return any object.
 */
package com.zendazo.peer;

public interface PeerType {
    void set_typeInfo(String s);
    String get_typeInfo();

    void set_binaryData(byte[] ab);
    byte[] get_binaryData();

    void set_boolean(String s, boolean z);
    void set_byte(String s, byte b);
    void set_char(String s, char c);
    void set_double(String s, double d);
    void set_float(String s, float f);
    void set_int(String s, int i);
    void set_long(String s, long l);
    void set_short(String s, short sh);
    void set_Object(String s, Object o);

    /**
     * Each typed getter reads back only what the matching setter stored under the same name.
     */
    boolean get_boolean(String s) throws PeerException;
    byte get_byte(String s) throws PeerException;
    char get_char(String s) throws PeerException;
    double get_double(String s) throws PeerException;
    float get_float(String s) throws PeerException;
    int get_int(String s) throws PeerException;
    long get_long(String s) throws PeerException;
    short get_short(String s) throws PeerException;
    Object get_Object(String s) throws PeerException;
}
