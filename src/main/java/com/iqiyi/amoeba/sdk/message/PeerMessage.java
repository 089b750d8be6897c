/*
 * Common base for peer messages: a 12-byte header of a short type, a short version and an 8-byte
 * client id, plus helpers that subclasses use to frame their bodies. Subclasses override readFrom
 * and writeTo, calling the base version first and then handling their own body. toBytes and parse
 * run these over byte arrays and record any IOException in a flag that hasError reports. A header
 * can also be read alone from a stream and handed to a subclass constructor that reads the body.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PeerMessage {
    public short type = 0;
    protected short version = 2;
    public String clientId = ""; // client id, 8 bytes

    private boolean failed = false;

    public PeerMessage(PeerMessage srcMessage) {
        this.type = srcMessage.type;
        this.version = srcMessage.version;
        this.clientId = srcMessage.clientId;
        this.failed = srcMessage.failed;
    }

    public PeerMessage(InputStream instream) throws IOException {
        DataInputStream dis = new DataInputStream(instream);
        this.readFrom(dis);
    }

    PeerMessage(short type) {
        this.type = type;
    }

    public PeerMessage(byte[] buffer) {
        parse(buffer);
    }

    /**
     * Returns null rather than a partial array when writing fails, so callers must check the
     * result or hasError.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream outstream = new DataOutputStream(bos);

        try {
            writeTo(outstream);
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            return null;
        }

        return bos.toByteArray();
    }

    /**
     * Errors are swallowed; fields read before the failure keep their values and hasError turns
     * true.
     */
    void parse(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        try {
            readFrom(dis);
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
    }

    public boolean hasError() {
        return failed;
    }

    void readFrom(DataInputStream dis) throws IOException {
        type = dis.readShort();
        // Types above 256 are treated as a corrupt header and end the read.
        if (type > 256) {
            throw new IOException("parse PeerMessage type fail!");
        }
        version = dis.readShort();
        byte[] buffer = new byte[8];
        readFully(dis, buffer, 8);
        clientId = new String(buffer);
    }

    void writeTo(DataOutputStream dos) throws IOException {
        dos.writeShort(type);
        dos.writeShort(version);
        // Only the character count is checked; the default empty id always fails here.
        if (clientId.length() != 8) {
            throw new IOException("clientId not init!");
        }
        dos.write(clientId.getBytes());
    }

    String readString(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        // Caps strings at 2 MiB (2,097,152 bytes) and rejects negative lengths before allocating
        // the buffer.
        if (length < 0 || length > 2 * 1024 * 1024) {
            throw new IOException("broken message!");
        }
        byte[] data = new byte[length];
        readFully(dis, data, length);
        return new String(data);
    }

    void writeString(String str, DataOutputStream dos) throws IOException {
        // A null string is written as length 0, so it reads back as an empty string.
        if (str != null) {
            byte[] bytes = str.getBytes();
            dos.writeInt(bytes.length);
            dos.write(bytes);
        } else {
            dos.writeInt(0);
        }
    }

    void readFully(DataInputStream dis, byte[] buf, int targetLen) throws IOException {
        int bufferOffest = 0;
        int remainToRead = targetLen;
        // One read may return fewer bytes than asked, so this loops until targetLen bytes arrive;
        // a length of 0 reads nothing.
        while (remainToRead > 0) {
            int readLen = dis.read(buf, bufferOffest, remainToRead);
            if (readLen < 0) {
                throw new IOException("end of stream");
            }

            remainToRead -= readLen;
            bufferOffest += readLen;
        }
    }

    // check if a count read from the stream is valid
    void checkLength(int length) throws IOException {
        if (length < 0 || length > 20000) {
            throw new IOException("length too long");
        }
    }

    public class Item {
        public String id = "";
        public String name = "";
        public String path = "";
        public int size = 0;
    }
}
