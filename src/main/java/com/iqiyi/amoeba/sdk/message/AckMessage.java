/*
 * Acknowledgement message of type 3 that carries only the common header (type, version and
 * 8-character client id); it adds no body, so reading and writing go entirely through the base
 * class.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AckMessage extends PeerMessage {

    public AckMessage(String client) {
        super((short) 3);
        this.clientId = client;
    }

    public AckMessage(byte[] buffer) {
        super((short) 3);
        parse(buffer);
    }

    @Override
    protected void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
    }

    @Override
    protected void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
    }
}
