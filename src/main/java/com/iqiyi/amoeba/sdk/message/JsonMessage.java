/*
 * Carries a destination string and a message string after the common header, using message type
 * 0x08. Both strings are length-prefixed. The head/stream constructor reads only the body from a
 * stream whose header was already consumed, while parse reads header and body together.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonMessage extends PeerMessage {
    public String to = "";
    public String msg = "";

    public JsonMessage(PeerMessage head, InputStream instream) throws IOException {
        super(head);
        DataInputStream dis = new DataInputStream(instream);
        readBody(dis);
    }

    public JsonMessage(String client) {
        super((short) 0x08);
        this.clientId = client;
    }

    public JsonMessage(byte[] buffer) {
        super((short) 0x08);
        parse(buffer);
    }

    @Override
    protected void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        readBody(dis);
    }

    @Override
    protected void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        // The byte length goes before the bytes so the receiving readString knows how much to
        // read.
        dos.writeInt(to.getBytes().length);
        dos.write(to.getBytes());
        dos.writeInt(msg.getBytes().length);
        dos.write(msg.getBytes());
    }

    private void readBody(DataInputStream dis) throws IOException {
        to = readString(dis);
        msg = readString(dis);
    }

    @Override
    public String toString() {
        return "JsonPeerMsg{" +
                "to: " + to +
                " msg: " + msg +
                "}";
    }
}
