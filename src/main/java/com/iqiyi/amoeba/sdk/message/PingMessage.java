/*
 * Keep-alive message of type 4 that carries only the common header (type, version and 8-character
 * client id); it adds no body, so reading and writing go entirely through the base class.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PingMessage extends PeerMessage {

    public PingMessage(String client) {
        super((short) 4);
        this.clientId = client;
    }

    public PingMessage(byte[] buffer) {
        super((short) 4);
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
