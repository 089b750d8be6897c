/*
 * Posts pingbacks to one base URL as form bodies of the form msg=[{...},{...}]. send cuts the
 * pingback list into batches of the configured batch size. sendSplit turns each batch into JSON
 * objects and packs them into arrays that stay within maxPayloadSize bytes. postBody adds an rn
 * query value and runs one POST per array without retry. CompressPostSender overrides sendSplit
 * and reuses postBody and encodeIfNeeded.
 */
package org.velreren.android.pingback.internal.sender;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;
import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.device.DeviceInfo2;
import org.velreren.android.pingback.internal.PingbackSettings;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.qos.QosMonitor;
import org.velreren.android.pingback.internal.utils.StringUtils;
import org.velreren.b.body.FormTextBody;
import org.velreren.network.Request;
import org.velreren.network.Response;

class PostSender extends BaseSender {
    String url;
    boolean secure;
    /**
     * Starts with the constructing pingback; RequestFactory adds more pingbacks that share its
     * grouping key.
     */
    private List<Pingback> pingbacks;

    PostSender(Pingback pingback) {
        this.url = pingback.getBaseUrl();
        this.secure = pingback.isNeedsCommonParams();
        this.pingbacks = new LinkedList<>();
        pingbacks.add(pingback);
    }

    public void addPingback(Pingback pingback) {
        pingbacks.add(pingback);
    }

    /**
     * Only values with & or + are percent-encoded, since the body is sent as form text where &
     * separates fields and + stands for a space.
     */
    String encodeIfNeeded(String s) {
        if (s.contains("&") || s.contains("+")) {
            return StringUtils.encode(s);
        } else {
            return s;
        }
    }

    @SuppressWarnings("unchecked")
    private JSONStringer buildJson(Pingback pb) {
        Map<String, Object> temp = new LinkedHashMap<>(pb.getParams());
        Map<String, String> urlParam = pb.getUrlParams();
        if (urlParam != null && !urlParam.isEmpty()) temp.putAll(urlParam);
        if (temp.isEmpty()) return null;
        try {
            JSONStringer stringer = new JSONStringer().object();
            for (Map.Entry<String, Object> entry : temp.entrySet()) {
                String key = entry.getKey(), item;
                try {
                    item = (String) entry.getValue();
                } catch (ClassCastException cce) {
                    item = null;
                    PingbackLog.error("PingbackManager.PingbackRequestPost", cce.getMessage());
                }
                if (item == null) {
                    item = "";
                }
                stringer.key(key).value(encodeIfNeeded(item));
            }
            stringer.endObject();
            return stringer;
        } catch (JSONException e) {
            PingbackLog.debug("PingbackManager.PingbackRequestPost", e);
        } catch (Throwable throwable) {
            PingbackLog.error("PingbackManager.PingbackRequestPost", throwable.getMessage());
        }
        return null;
    }

    /**
     * Half of the configured cache size; sendSplit compares it with the byte count of each JSON
     * object.
     */
    int maxPayloadSize() {
        return PingbackSettings.getMaxCacheSize() / 2;
    }

    protected void sendSplit(List<Pingback> list, PingbackSendCallback callback) {
        if (list.isEmpty()) return;
        boolean compressed = this.secure;
        int maxSize = maxPayloadSize();

        List<Pingback> tmpList = new LinkedList<>();
        StringBuilder builder = new StringBuilder("[");
        int tmpSize = 0;
        for (Pingback pb : list) {
            JSONStringer stringer = buildJson(pb);
            if (stringer == null) {
                PingbackLog.warn("PingbackManager.PingbackRequestPost", "Empty parameter set found, Skipping...");
                continue;
            }
            String payload = stringer.toString();
            int length = payload.getBytes().length;//utf-8
            if (PingbackLog.isLocalEnabled() && length > maxSize) {
                PingbackLog.warn("PingbackManager.PingbackRequestPost", "Content too large to be posted, dropping...",
                        "(expected: ", maxSize, ", actual: ", length, "), ", pb);
                continue;
            }
            // Closes the current chunk when adding this object would pass the limit, counting
            // object bytes only, not brackets or commas. A chunk's first object goes in whatever
            // its size. Example with a limit of 100 and objects of 40, 40 and 30 bytes: [p1,p2] is
            // posted, then [p3].
            if (!tmpList.isEmpty() && tmpSize + length > maxSize) {
                //goto shipment
                builder.deleteCharAt(builder.length() - 1).append("]");
                postBody(tmpList, callback, builder.toString(), compressed);
                builder = new StringBuilder("[");
                tmpList = new LinkedList<>();
                tmpSize = 0;
            }
            tmpSize += length;
            tmpList.add(pb);
            builder.append(payload).append(",");
        }
        if (!tmpList.isEmpty()) {
            builder.deleteCharAt(builder.length() - 1);
            builder.append("]");
            postBody(tmpList, callback, builder.toString(), compressed);
        }
    }

    @Override
    final void send(PingbackSendCallback callback) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        int size = pingbacks.size();
        int batchSize = PingbackSettings.getBatchSize();
        // Batches are consecutive sublists; with 25 pingbacks and a batch size of 10 they are
        // [0,10), [10,20) and [20,25).
        for (int i = 0; i < size; i += batchSize) {
            int max;
            if (i + batchSize > size) {
                max = size;
            } else {
                max = i + batchSize;
            }
            sendSplit(pingbacks.subList(i, max), callback);
        }
    }

    void postBody(List<Pingback> tempList, PingbackSendCallback callback, String body, boolean secure) {
        String tempUrl = this.url;
        // Each POST gets a fresh rn of session id and current milliseconds appended to the base
        // URL.
        String rn = DeviceInfo2.getSessionId() + "_" + System.currentTimeMillis();
        if (this.url.contains("?")) {
            tempUrl += "&rn=" + rn;
        } else {
            tempUrl += "?rn=" + rn;
        }
        QosMonitor.getInstance().onRequest(tempList);
        String tempBody = "msg=" + body;
        Request<Object> request = this.<Object>newRequest().setUrl(tempUrl).setMethod(Request.Method.POST)
                .setRetryEnabled(false)
                .setBody(new FormTextBody(tempBody))
                .build(Object.class);
        Response<Object> response = request.execute();
        handleResponse(tempList, response, callback);
    }
}
