/*
 * Describes a device to a peer under message type 0x08: a name, an int value and a JSON string
 * follow the common header. fill copies fields from an AmoebaDevice and builds the JSON before
 * sending. On receipt the body is read either after parse's header read or, through the
 * head/stream constructor, from a stream whose header was already consumed.
 */
package com.iqiyi.amoeba.sdk.message;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoMessage extends PeerMessage {
    public Item item = new Item();
    public String json = "";

    /**
     * Copies an already-read header and reads only the body, so the stream must sit just past the
     * 12 header bytes.
     */
    public DeviceInfoMessage(PeerMessage head, InputStream instream) throws IOException {
        super(head);
        DataInputStream dis = new DataInputStream(instream);
        readBody(dis);
    }

    public DeviceInfoMessage(String client) {
        super((short) 0x08);
        this.clientId = client;
    }

    public DeviceInfoMessage(byte[] buffer) {
        super((short) 0x08);
        parse(buffer);
    }

    public void fill(AmoebaDevice device) {
        this.item.name = device.getName();
        // The size slot carries the device checksum, not a byte count.
        this.item.size = device.getChecksum();
        this.clientId = device.getDeviceId();

        JSONObject jo = new JSONObject();

        try {
            jo.put("pt", "android");
            jo.put("ver", 2);
            jo.put("sp", SdkUtils.getSp());
            jo.put("nearbyShare", device.countResourceTypes());
            jo.put("preview", device.buildResourceNames(255));

            if (!TextUtils.isEmpty(device.getSsid())) {
                jo.put("SSID", device.getSsid());
            }

            this.json = jo.toString();
        } catch (JSONException e) {
            // On a JSON error, json keeps its prior value (initially empty), while the name, size
            // and client id set above stay updated.
            e.printStackTrace();
        }
    }

    @Override
    protected void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        readBody(dis);
    }

    @Override
    protected void writeTo(DataOutputStream dos) throws IOException {
        // The body order name, size, json must match readBody; each string is an int byte length
        // followed by the bytes, the layout readString expects.
        super.writeTo(dos);
        byte[] bytes = item.name.getBytes();
        dos.writeInt(bytes.length);
        dos.write(bytes);
        dos.writeInt(item.size);
        dos.writeInt(json.getBytes().length);
        dos.write(json.getBytes());
    }

    private void readBody(DataInputStream dis) throws IOException {
        item.name = readString(dis);
        item.size = dis.readInt();
        json = readString(dis);
    }
}
