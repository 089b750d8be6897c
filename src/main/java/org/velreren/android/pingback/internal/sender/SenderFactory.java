/*
 * Groups a list of pingbacks into senders and starts them. Each GET pingback gets its own
 * GetSender, and each non-GET pingback marked NO_BATCH gets its own PostSender. All other
 * pingbacks are merged into one PostSender per host and default-parameter flag, looked up through
 * Key. send builds this list and calls send on every sender with the one shared callback, in the
 * order each sender's first pingback appeared.
 */
package org.velreren.android.pingback.internal.sender;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.velreren.android.pingback.PbBatchSupport;
import org.velreren.android.pingback.PbMethod;
import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.logger.PingbackLog;

public class SenderFactory {
    private static final String TAG = "PingbackManager.PingbackRequestFactory";

    private SenderFactory() {
    }

    /**
     * Identifies a batch by host plus the add-default-params flag, joined into realKey. For
     * example, host "h" with true gives "h-true". equals and hashCode use only realKey.
     */
    private static class Key {
        private final String url;
        private final boolean isAddDefaultParam;
        private final String realKey;

        Key(Pingback pingback) {
            this.url = pingback.getHost();
            this.isAddDefaultParam = pingback.isAddDefaultParams();
            realKey = url + "-" + isAddDefaultParam;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key ok = (Key) o;
            return ok.realKey.equals(this.realKey);
        }

        @Override
        public int hashCode() {
            return realKey.hashCode();
        }
    }

    public static List<AbstractSender> build(List<Pingback> pingbacks) {
        List<AbstractSender> result = new LinkedList<>();
        HashMap<Key, PostSender> postSenderMap = null;

        AbstractSender target;
        PostSender postSender;

        for (Pingback pingback : pingbacks) {
            if (pingback.getMethod() == PbMethod.GET) {
                // BATCH combined with GET is only warned about; the pingback is still sent on its
                // own by a GetSender.
                if (pingback.getBatchType() == PbBatchSupport.BATCH) {
                    PingbackLog.w(TAG, "Invalid pingback: BATCH and GET, ", pingback);
                }
                target = new GetSender(pingback);
            } else if (pingback.getBatchType() == PbBatchSupport.NO_BATCH) {
                target = new PostSender(pingback);
            } else {
                // The map is created lazily, so lists without batchable pingbacks never allocate
                // it.
                if (postSenderMap == null) {
                    postSenderMap = new HashMap<>(2);
                }
                Key key = new Key(pingback);
                postSender = postSenderMap.get(key);
                if (postSender == null) {
                    postSender = new PostSender(pingback);
                    postSenderMap.put(key, postSender);
                    target = postSender;
                } else {
                    // A later pingback of an existing group joins the first PostSender, which is
                    // already in result, so nothing new is added.
                    postSender.append(pingback);
                    target = null;
                }
            }

            if (target != null) {
                result.add(target);
            }

        }
        return result;
    }

    public static void send(List<Pingback> pingbacks, SenderCallback callback) {
        List<AbstractSender> targets = build(pingbacks);
        for (AbstractSender target : targets) {
            target.send(callback);
        }
    }


}
