/*
 * Turns each cloud app-message response into onFound and onLost calls on a MessageHandler, keeping
 * one AppMessageCache per sharing code (the response id) so it can tell new, changed and vanished
 * messages apart. handleResponse decides by the response's found flag and bitmap: a first non-"00"
 * batch goes to reportFoundMessages, a "00" bitmap or a lost sharing code goes to reportAllLost
 * and drops the cache, and any other batch is diffed by processMessageList. handleResponse is
 * synchronized, so these steps never interleave for one handler instance; the helpers lock nothing
 * themselves.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.common.message.NamespaceType;
import com.huawei.hms.nearby.message.CloudAppMsgResponseInfo;
import com.huawei.hms.nearby.message.GetMessageResponse;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMessageResponseHandler {
    private static final String TAG = "AppMessagesResponseHandler";

    /**
     * cache per sharing code
     */
    public Map<String, AppMessageCache> sharingCodeCache;

    /**
     * message listener
     */
    public MessageHandler handler;

    public AppMessageResponseHandler(MessageHandler handler) {
        this.handler = handler;
        sharingCodeCache = new ConcurrentHashMap<String, AppMessageCache>();
    }

    /**
     * process cloud sdk app message response
     *
     * @param response GetMessageResponse
     * @param nameSpaceList Namespace
     */
    public synchronized void handleResponse(GetMessageResponse response, List<NamespaceType> nameSpaceList) {
        if (handler == null || response == null || response.getAppMessages() == null) {
            NearbyLog.debug(TAG, "return directly");
            return;
        }

        // Null when this sharing code has no cache yet or its cache was dropped after everything
        // was reported lost.
        AppMessageCache tempCache = sharingCodeCache.get(response.getId());

        // check in sharingCode
        if (!response.isFound()) {
            // A lost sharing code that was never cached has nothing to retract, so nothing is
            // reported.
            if (tempCache == null) {
                return;
            }

            NearbyLog.debug(TAG, "sharing code lost, so onLost all messages");
            reportAllLost(tempCache);

            // Removing the entry after reportAllLost means a later found response starts from a
            // fresh cache and reports its messages as new.
            sharingCodeCache.remove(response.getId());
        } else {
            NearbyLog.debug(TAG, "bitmap:" + response.getBitmap());

            // no cache yet and bitmap is not 00, so it needs to be stored
            if (tempCache == null && (!"00".equals(response.getBitmap()))) {
                tempCache = new AppMessageCache();
                sharingCodeCache.put(response.getId(), tempCache);
            }

            // Still null only when the bitmap is "00" and there was no cache: nothing was ever
            // reported, so there is nothing to do.
            if (tempCache == null) {
                NearbyLog.debug(TAG, "not to store this sharing code because bitmap as 00");

                return;
            }

            // A null bitmap marks a cache whose first batch has not been reported yet; every
            // message in that batch is treated as new rather than diffed.
            if (tempCache.getBitmap() == null) {
                if ("00".equals(response.getBitmap())) {
                    NearbyLog.debug(TAG, "first time bitmap 00, so don't store information");

                    return;
                }

                List<CloudAppMsgResponseInfo> msgList = response.getAppMessages();

                NearbyLog.debug(TAG, "first recv app msg, size:" + msgList.size());

                reportFoundMessages(msgList, tempCache, nameSpaceList);

                // Set after reporting, so the next response for this id takes the diff branch.
                tempCache.setBitmap(response.getBitmap());
            } else if ("00".equals(response.getBitmap())) {
                NearbyLog.debug(TAG, "Try to onLost all message");

                reportAllLost(tempCache);

                sharingCodeCache.remove(response.getId());
            } else {
                // An empty list leaves both the cached messages and the stored bitmap untouched.
                if (response.getAppMessages().size() == 0) {
                    NearbyLog.debug(TAG, "new app msg list size 0, so return directly");

                    return;
                }

                processMessageList(response.getAppMessages(), tempCache, nameSpaceList);

                tempCache.setBitmap(response.getBitmap());
            }
        }
    }

    /**
     * Diffs one batch against the cache slot by sequence number: a not-found entry retracts the
     * cached message in that slot; a found entry with data is reported new, ignored when its id
     * equals the cached one, or reported as a replacement. Null entries, entries without data and
     * sequence numbers outside 0 to 499 are skipped.
     */
    public final void processMessageList(List<CloudAppMsgResponseInfo> newMsgList, AppMessageCache tempCache,
        List<NamespaceType> nameSpaceList) {
        if (newMsgList.isEmpty()) {
            NearbyLog.warn(TAG, "msg list size is 0");

            return;
        }

        Iterator<CloudAppMsgResponseInfo> it = newMsgList.iterator();

        CloudAppMsgResponseInfo newMsg = null;
        while (it.hasNext()) {
            newMsg = it.next();
            if (newMsg == null) {
                continue;
            }

            int newMsgSeq = newMsg.getMsgSeq();
            if (newMsgSeq > 499 || newMsgSeq < 0) {
                continue;
            }

            Map<Integer, CloudAppMsgResponseInfo> cacheMap = tempCache.getMessages();

            CloudAppMsgResponseInfo cacheMsg = cacheMap.get(newMsgSeq);

            // Lost entries skip the namespace check and only act when a message is cached at that
            // sequence number; the cached copy, not the incoming one, is what onLost receives.
            if (!newMsg.isFound()) {
                if (cacheMsg == null) {
                    continue;
                }

                byte[] msgStr = StringBytes.toBytes(cacheMsg.getMsgData());

                Message msg = new Message(msgStr, cacheMsg.getMsgTag());
                tempCache.removeMessage(newMsgSeq);
                handler.onLost(msg);
            } else if (newMsg.getMsgData() != null) {
                // A found entry whose tag does not match is skipped before the cache is touched,
                // so it neither replaces nor retracts the message cached at that slot.
                if (!matchesNamespace(nameSpaceList, newMsg.getMsgTag())) {
                    continue;
                }

                if (cacheMsg == null) {
                    byte[] msgStr = StringBytes.toBytes(newMsg.getMsgData());

                    Message msg = new Message(msgStr, newMsg.getMsgTag());
                    cacheMap.put(newMsg.getMsgSeq(), newMsg);
                    handler.onFound(msg);
                } else if (cacheMsg.getMsgId() == newMsg.getMsgId()) {
                    // same seq and same id, so not to report
                    continue;
                } else {
                    // different to old message
                    byte[] msgStr = StringBytes.toBytes(cacheMsg.getMsgData());
                    // Example: the cache holds id 7 at seq 3 and the batch brings id 9 at seq 3:
                    // the listener gets onLost for id 7's data, then onFound for id 9's, and seq 3
                    // now holds id 9.
                    Message msg = new Message(msgStr, cacheMsg.getMsgTag());
                    tempCache.removeMessage(newMsgSeq);
                    handler.onLost(msg);

                    byte[] msgStrNew = StringBytes.toBytes(newMsg.getMsgData());
                    Message msgNew = new Message(msgStrNew, newMsg.getMsgTag());
                    tempCache.putMessage(newMsg);
                    handler.onFound(msgNew);
                }
            }
        }
    }

    /**
     * Returns true when the list is null or empty, so no namespace filter means every tag matches;
     * otherwise true only if some non-null entry's getType() equals the tag.
     */
    public final boolean matchesNamespace(List<NamespaceType> nameSpaceList, String tag) {
        if (nameSpaceList == null || nameSpaceList.isEmpty()) {
            return true;
        }

        for (NamespaceType namespaceType : nameSpaceList) {
            if (namespaceType == null) {
                continue;
            }

            if (namespaceType.getType().equals(tag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports a first batch: each non-null, found entry with a sequence number from 0 to 499 and a
     * matching tag is cached under its sequence number and passed to onFound.
     */
    public final void reportFoundMessages(List<CloudAppMsgResponseInfo> newMsgList, AppMessageCache tempCache,
        List<NamespaceType> nameSpaceList) {
        if (newMsgList.isEmpty()) {
            NearbyLog.debug(TAG, "new app msg list size 0");

            return;
        }

        Iterator<CloudAppMsgResponseInfo> it = newMsgList.iterator();

        while (it.hasNext()) {
            CloudAppMsgResponseInfo newMsg = it.next();
            if (newMsg == null || !newMsg.isFound()) {
                // if first time found and not to found, no need to report
                continue;
            }

            if (newMsg.getMsgSeq() > 499 || newMsg.getMsgSeq() < 0) {
                continue;
            }

            if (!matchesNamespace(nameSpaceList, newMsg.getMsgTag())) {
                // tag not match
                NearbyLog.debug(TAG, "TAG not match");

                continue;
            }

            byte[] msgStr = StringBytes.toBytes(newMsg.getMsgData());
            Message msg = new Message(msgStr, newMsg.getMsgTag());

            // Cached before onFound so a later batch can diff against it; the write goes straight
            // to the shared map rather than through putMessage.
            tempCache.getMessages().put(newMsg.getMsgSeq(), newMsg);

            handler.onFound(msg);
        }
    }

    /**
     * Reports onLost for every non-null cached message but leaves the map itself unchanged; both
     * callers drop the whole cache from sharingCodeCache afterwards.
     */
    public final void reportAllLost(AppMessageCache tempCache) {
        Map<Integer, CloudAppMsgResponseInfo> cacheMap = tempCache.getMessages();

        // all messages are lost, so reset the bitmap
        tempCache.setBitmap((String)null);

        Iterator<CloudAppMsgResponseInfo> it = cacheMap.values().iterator();

        while (it.hasNext()) {
            CloudAppMsgResponseInfo tmpResponse = it.next();
            if (tmpResponse == null) {
                continue;
            }

            byte[] msgStr = StringBytes.toBytes(tmpResponse.getMsgData());
            Message msg = new Message(msgStr, tmpResponse.getMsgTag());
            handler.onLost(msg);
        }
    }
}
