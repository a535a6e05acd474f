/*
 * Checked, message-only exception for PeerType getters that find no value or another type.
 */
package com.zendazo.peer;

/**
 * Thrown by the typed getters of a PeerType when a name holds nothing or a value of another type.
 */
public class PeerException extends Exception {

    public PeerException(String message) {
        super(message);
    }
}
