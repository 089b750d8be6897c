/*
 * Offers one shared item under message type 1: after the common header it carries the item's name
 * as a length-prefixed string and its size as an int. Only name and size travel; the item's id and
 * path are not sent.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareMessage extends PeerMessage {
    public Item item = new Item();

    /**
     * Takes a header already read from the stream and reads just the name and size that follow.
     */
    public ShareMessage(PeerMessage head, InputStream instream) throws IOException {
        super(head);
        DataInputStream dis = new DataInputStream(instream);
        readBody(dis);
    }

    public ShareMessage(String client) {
        super((short) 1);
        this.clientId = client;
    }

    public ShareMessage(byte[] buffer) {
        super((short) 1);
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
        byte[] bytes = item.name.getBytes();
        dos.writeInt(bytes.length);
        dos.write(bytes);
        dos.writeInt(item.size);
    }

    private void readBody(DataInputStream dis) throws IOException {
        item.name = readString(dis);
        item.size = dis.readInt();
    }
}
