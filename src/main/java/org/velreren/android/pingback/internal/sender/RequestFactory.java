/*
 * Turns a list of pingbacks into senders and runs them in order on the calling thread. GET
 * pingbacks, and POST pingbacks that are not merged, each get their own sender. Merged POST
 * pingbacks are grouped by base URL and two flags, so each group goes out through one PostSender
 * or CompressPostSender.
 */
package org.velreren.android.pingback.internal.sender;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.log.PingbackLog;

public class RequestFactory {

    public static void sendAll(List<Pingback> dataToSend, PingbackSendCallback callback) {
        List<BaseSender> senders = createSenders(dataToSend);
        for (BaseSender sender : senders) {
            sender.send(callback);
        }
    }

    /**
     * Senders are listed in the order their first pingback appears. A GET pingback also flagged
     * for merging is still sent alone, with a warning when logging is on.
     */
    public static List<BaseSender> createSenders(List<Pingback> dataToSend) {
        List<BaseSender> senders = new LinkedList<>();
        Map<SenderKey, PostSender> tmp = null;
        for (Pingback pingback : dataToSend) {
            if (!pingback.isPost()) {
                if (PingbackLog.isEnabled() && pingback.isMerge()) {
                    PingbackLog.warn("PingbackManager.PingbackRequestFactory", "Invalid pingback: BATCH and GET, ", pingback);
                }
                senders.add(new GetSender(pingback));
            } else if (!pingback.isMerge()) {
                senders.add(new PostSender(pingback));
            } else {
                if (tmp == null) tmp = new HashMap<>(2);
                SenderKey key = new SenderKey(pingback);
                PostSender sender = tmp.get(key);
                if (sender == null) {
                    // The compress flag of the key, taken from isDataReady, chooses the
                    // compressing sender for the whole group.
                    if (key.compress) {
                        sender = new CompressPostSender(pingback);
                        PingbackLog.debug("PingbackManager.PingbackRequestFactory", "compress sender");
                    } else {
                        sender = new PostSender(pingback);
                    }
                    tmp.put(key, sender);
                    senders.add(sender);
                } else {
                    sender.addPingback(pingback);
                }
            }
        }
        return senders;
    }

    /**
     * Equality rests on one string built from the three fields, so two pingbacks share a sender
     * only when the base URL and both flags match.
     */
    private static class SenderKey {
        private final String url;
        private final boolean secure;
        private final boolean compress;
        private final String key;

        SenderKey(Pingback pb) {
            this.url = pb.getBaseUrl();
            this.secure = pb.isAddDefaultParams();
            this.compress = pb.isDataReady();
            this.key = url + "-" + secure + "_" + compress;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof SenderKey && ((SenderKey) obj).key.equals(key);
        }
    }
}
