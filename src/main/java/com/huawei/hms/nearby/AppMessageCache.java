/*
 * Keeps the state for one sharing code: the messages already reported to the listener, keyed by
 * sequence number, and the last bitmap string seen. AppMessageResponseHandler writes the map both
 * through putMessage and removeMessage and directly through getMessages.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.message.CloudAppMsgResponseInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMessageCache {
    public Map<Integer, CloudAppMsgResponseInfo> messages;

    /**
     * Null until a first batch has been reported; reportAllLost sets it back to null.
     */
    public String bitmap = null;

    public AppMessageCache() {
        this.messages = new ConcurrentHashMap<Integer, CloudAppMsgResponseInfo>();
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public Map<Integer, CloudAppMsgResponseInfo> getMessages() {
        return messages;
    }

    public String getBitmap() {
        return bitmap;
    }

    public synchronized void removeMessage(Integer key) {
        if (messages.containsKey(key)) {
            messages.remove(key);
        }
    }

    public synchronized void putMessage(CloudAppMsgResponseInfo msg) {
        messages.put(msg.getMsgSeq(), msg);
    }
}
