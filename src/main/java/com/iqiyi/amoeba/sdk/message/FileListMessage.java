/*
 * Sends a list of media items as type 7, shrinking their client ids by writing their longest
 * common prefix once and only each id's remaining suffix per item. writeTo gets the prefix from
 * commonPrefix, then writes a count and, per item, seven strings, a long size and the suffix.
 * readBody reverses this, prepending the prefix to rebuild each id and deriving a thumbnail cache
 * key from it.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.iqiyi.amoeba.sdk.device.MediaItem;

public class FileListMessage extends PeerMessage {
    public List<MediaItem> files = new ArrayList<MediaItem>();

    public FileListMessage(PeerMessage head, InputStream instream) throws IOException {
        super(head);
        DataInputStream dis = new DataInputStream(instream);
        readBody(dis);
    }

    public FileListMessage(String client) {
        super((short) 7);
        this.clientId = client;
    }

    public FileListMessage(byte[] buffer) {
        super((short) 7);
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

        String prefix = "";
        // With no files the prefix stays empty, so commonPrefix is never called on an empty array.
        if (files.size() > 0) {
            String[] testStrings = new String[files.size()];
            for (int i = 0; i < files.size(); ++i) {
                testStrings[i] = files.get(i).clientId;
            }

            prefix = commonPrefix(testStrings);
        }

        writeString(prefix, dos);
        dos.writeInt(files.size());
        for (MediaItem item : files) {
            writeString(item.shareId, dos);
            writeString(item.resourceId, dos);
            writeString(item.mediaType, dos);
            writeString(item.displayName, dos);
            writeString(item.artist, dos);
            writeString(item.duration, dos);
            writeString(item.parsedPath, dos);
            dos.writeLong(item.size);
            // Every id starts with the prefix, so substring just drops it; ids /s/amoeba_share/a
            // and /s/amoeba_share/b give prefix /s/amoeba_share/ and suffixes a and b.
            writeString(item.clientId.substring(prefix.length()), dos);
        }
    }

    /**
     * Advances i while every string has the same character at position i, then returns that many
     * leading characters of the first string. It stops at the shortest string's length, so
     * identical strings yield the whole string; the array needs at least one element.
     */
    public static String commonPrefix(String[] strs) {
        int i = 0;
        while(prefixMatches(strs, i)) {
            i++;
        }
        return strs[0].substring(0, i);
    }

    private static boolean prefixMatches(String[] strs, int i) {
        String s0 = strs[0];
        for(String s : strs) {
            if (s.length() <= i || s.charAt(i) != s0.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private void readBody(DataInputStream dis) throws IOException {
        String prefix = readString(dis);
        int count = dis.readInt();
        // Rejects negative counts or more than 20000 items before any item is built.
        checkLength(count);
        for (int i = 0; i < count; ++i) {
            MediaItem item = new MediaItem();
            item.shareId = readString(dis);
            item.resourceId = readString(dis);
            item.mediaType = readString(dis);
            item.displayName = readString(dis);
            item.artist = readString(dis);
            item.duration = readString(dis);
            item.parsedPath = readString(dis);
            item.size = dis.readLong();
            item.clientId = prefix + readString(dis);

            // A cache key is set only when the marker occurs after position 0; otherwise cacheKey
            // keeps its default.
            int subIndex = item.clientId.indexOf("/amoeba_share/");
            if (subIndex > 0) {
                item.cacheKey = item.clientId.replaceFirst("/amoeba_share/", "/amoeba_thumb/");
            }
            files.add(item);
        }
    }
}
