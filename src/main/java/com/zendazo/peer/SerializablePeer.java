package com.zendazo.peer;

import java.io.Serializable;

/**
 * AbstractPeerType is not Serializable, so deserialization requires its public no-arg constructor.
 */
public class SerializablePeer extends AbstractPeerType implements Serializable {

    public SerializablePeer() {
        super();
    }
}
