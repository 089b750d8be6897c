/*
 * Holds one transfer: the peer device, a name, an int status and a long timestamp. All four are
 * set once in the constructor and only read back through getters.
 */
package com.iqiyi.amoeba.records;

import com.iqiyi.amoeba.sdk.persistent.TransferDevice;

public class TransferRecord {
    private TransferDevice peer;
    private String name;
    private int status;
    private long timestamp;

    public TransferRecord(TransferDevice peer, String name, int status, long timestamp) {
        this.peer = peer;
        this.name = name;
        this.status = status;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public TransferDevice getPeer() {
        return peer;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
