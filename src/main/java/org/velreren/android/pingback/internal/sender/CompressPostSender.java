/*
 * Sends a batch of merged pingbacks as one compact POST body that lists shared key/value pairs
 * once. The params of each pingback are gathered first. Keys whose value is identical in every
 * included pingback go into a "cm" object, and the leftover keys of each pingback go as one object
 * into the "cu" array. "cnt" holds how many pingbacks were included, and PostSender's postBody
 * sends the result. A single pingback, or a batch with no shared key, falls back to PostSender's
 * plain array splitting.
 */
package org.velreren.android.pingback.internal.sender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;
import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.qos.QosMonitor;

class CompressPostSender extends PostSender {
    /**
     * Byte length of the body with empty cm, cu and cnt, used for the size statistics below.
     */
    private static final int templateLength = byteLength("{\"cm\":{},\"cu\":,\"cnt\":\"\"}");
    private static final int commaLength = byteLength(",");
    private static final int emptyObjectLength = byteLength("{}");
    private static final int emptyArrayLength = byteLength("[]");

    private static int byteLength(String str) {
        return str.getBytes().length;
    }

    CompressPostSender(Pingback pingback) {
        super(pingback);
    }

    /**
     * Serializes a map into a JSON object, turning null values into empty strings and passing each
     * value through encodeIfNeeded. On an exception the error is logged and the stringer built so
     * far, or null, is returned.
     */
    private JSONStringer encodeMap(Map<String, String> map) {
        JSONStringer stringer = null;
        try {
            stringer = new JSONStringer().object();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null) {
                    value = "";
                }
                stringer.key(key)
                        .value(encodeIfNeeded(value));
            }
            stringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            PingbackLog.error("PingbackManager.CompressPostSender", e.getMessage());
        }
        return stringer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, String> collectParams(Pingback pb) {
        // A pingback without url params and params is left out of the compressed body. Params are
        // put after url params, so a param overrides a url param with the same key.
        if (pb == null || (pb.getUrlParams() == null && pb.getParams() == null)) return null;
        Map all = new HashMap<>();
        if (pb.getUrlParams() != null) all.putAll(pb.getUrlParams());
        Map<String, ?> params = pb.getParams();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            try {
                all.put(entry.getKey(), entry.getValue());
            } catch (ClassCastException e) {
                PingbackLog.error("PingbackManager.CompressPostSender", e.getMessage());
            }
        }
        return all;
    }

    @Override
    protected void sendSplit(List<Pingback> list, PingbackSendCallback callback) {
        final boolean compressed = this.secure;
        long start = System.nanoTime();

        int pingbackCount = list.size();
        if (pingbackCount == 1) {
            super.sendSplit(list, callback);
            return;
        }

        // commonKeys becomes the intersection of the key sets of every pingback that has params;
        // pingbacks without params are left out of both the body and the count.
        Set<String> commonKeys = new HashSet<>();
        List<Map<String, String>> all = new ArrayList<>(pingbackCount);
        for (Pingback pb : list) {
            Map<String, String> params = collectParams(pb);
            if (params != null && !params.isEmpty()) {
                if (all.isEmpty())
                    commonKeys.addAll(params.keySet());
                else commonKeys.retainAll(params.keySet());
                all.add(params);
            }
        }
        if (commonKeys.isEmpty() || all.isEmpty()) {
            super.sendSplit(list, callback);
            return;
        }
        int size = all.size();
        Map<String, String> cm = new HashMap<>(commonKeys.size());
        // Narrows the intersection to keys with one value everywhere, a null value counting as
        // empty. Example: {a:1,b:2} and {a:1,b:3} give commonKeys {a,b}, then b is dropped on the
        // mismatch, so cm is {a:1}.
        for (int i = 0; i < size; i++) {
            Map<String, String> stringMap = all.get(i);
            for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                String key = entry.getKey(), value;
                try {
                    value = entry.getValue();
                } catch (ClassCastException e) {
                    value = null;
                    PingbackLog.error("PingbackManager.CompressPostSender", e.getMessage());
                }
                if (value == null) value = "";
                if (commonKeys.contains(key)) {
                    String v = cm.get(key);
                    if (v == null) cm.put(key, value);
                    else if (!v.equals(value)) {
                        commonKeys.remove(key);
                        cm.remove(key);
                    }
                }
            }
        }

        StringBuilder builder = new StringBuilder("{\"").append("cm").append("\":");
        JSONStringer stringer = encodeMap(cm);
        String cmStr;

        if (stringer == null) cmStr = "{}";
        else cmStr = stringer.toString();
        builder.append(cmStr).append(",");

        // length of the cm object's contents, without its braces
        int cmLength = byteLength(cmStr) - emptyObjectLength;

        //cu
        builder.append("\"").append("cu").append("\":[");

        int cuLength = 0;
        for (int i = 0; i < size; i++) {
            Map<String, String> encoded = all.get(i);
            // Removes the shared keys from each map in place, so cu keeps only what differs; the
            // earlier example gives cu [{b:2},{b:3}] and cnt "2".
            encoded.keySet().removeAll(cm.keySet());
            String encodedStr;
            if (!encoded.isEmpty()) {
                stringer = encodeMap(encoded);
                if (stringer == null) encodedStr = "{}";
                else encodedStr = stringer.toString();
            } else {
                encodedStr = "{}";
            }
            builder.append(encodedStr).append(",");
            //"{},"
            cuLength += byteLength(encodedStr);
        }
        cuLength += commaLength * (size - 1);
        // replace the trailing comma with the closing bracket
        builder.deleteCharAt(builder.length() - 1)
                .append("],\"").append("cnt").append("\":\"").append(size).append("\"").append("}");
        //statistics
        long latency = (System.nanoTime() - start) / 1000;
        // compressedLength estimates the body length. sourceLength estimates a plain array in
        // which every object also carries the cm contents and a comma. rate is their ratio in
        // thousandths of a percent, so 400 of 800 bytes gives 50000; latency is in microseconds.
        int compressedLength = templateLength + cuLength + emptyArrayLength + cmLength + byteLength(String.valueOf(size));
        int sourceLength = emptyArrayLength + cuLength + (cmLength + commaLength) * size;
        int rate = (int) ((long) compressedLength * 100 * 1000 / sourceLength);
        QosMonitor.getInstance().sendSample(size, sourceLength, compressedLength, (int) latency, rate);
        // Unlike PostSender.sendSplit, this body is not split by maxPayloadSize; the whole list is
        // reported to the callback with the one response.
        postBody(list, callback, builder.toString(), compressed);
    }
}
