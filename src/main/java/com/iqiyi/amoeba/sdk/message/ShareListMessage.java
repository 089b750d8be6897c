/*
 * Sends a token and a list of shared items under message type 2. After the common header come the
 * token string, an item count, and for each item a raw 8-byte id, a length-prefixed name and path,
 * and an int size; readFrom reads the same order back, appending to items.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareListMessage extends PeerMessage {
    public Header header = new Header();
    public ArrayList<Item> items = new ArrayList<Item>();

    public class Header {
        public String token = "";
    }

    public ShareListMessage(String client) {
        super((short) 2);
        this.clientId = client;
    }

    public ShareListMessage(byte[] buffer) {
        super((short) 2);
        parse(buffer);
    }

    @Override
    protected void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        header.token = readString(dis);
        int listSize = dis.readInt();

        // Rejects counts below 0 or above 20000.
        checkLength(listSize);

        for (int i = 0; i < listSize; ++i) {
            Item item = new Item();
            byte[] buffer = new byte[8];
            readFully(dis, buffer, 8);
            item.id = new String(buffer);
            item.name = readString(dis);
            item.path = readString(dis);
            item.size = dis.readInt();
            items.add(item);
        }
    }

    @Override
    protected void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        byte[] bytes = header.token.getBytes();
        dos.writeInt(bytes.length);
        dos.write(bytes);
        dos.writeInt(items.size());
        for (Item item : items) {
            // The id is written without a length, so it must encode to exactly 8 bytes or every
            // later field is read out of place.
            dos.write(item.id.getBytes());
            bytes = item.name.getBytes();
            dos.writeInt(bytes.length);
            dos.write(bytes);
            bytes = item.path.getBytes();
            dos.writeInt(bytes.length);
            dos.write(bytes);
            dos.writeInt(item.size);
        }
    }
}
