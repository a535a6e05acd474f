package com.zendazo.peer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * AbstractPeerType is not Serializable, so deserialization requires its public no-arg constructor.
 * Its fields are therefore written and read back by writeObject and readObject.
 */
public class SerializablePeer extends AbstractPeerType implements Serializable {

    public SerializablePeer() {
        super();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(typeInfo);
        out.writeObject(binaryData);
        out.writeObject(fields);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        typeInfo = (String)in.readObject();
        binaryData = (byte[])in.readObject();
        fields = (Hashtable)in.readObject();
    }
}
