package org.velreren.android.pingback.internal.qos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counters for one QoS window, from startTime to endTime. An endTime of -1 means the window is
 * still open.
 */
public class QosData {
    public long id = -1;
    int total = 0;
    int delay = 0;

    // 立即发送的Pingback数量。
    int instant = 0;
    int success = 0;
    int handled = 0;
    // 调用BeforeSend时的Pingback数量。
    int send = 0;
    int request = 0;
    int fail = 0;
    int discard = 0;
    int retry = 0;
    
    long startTime = System.currentTimeMillis();
    long endTime = -1L;

    QosData() {
    }

    /**
     * Returns null when the text is not valid JSON. Missing keys read as 0.
     */
    public static QosData fromJson(String jsonString) {
        JSONObject obj;
        try {
            obj = new JSONObject(jsonString);
            QosData data = new QosData();
            data.id = obj.optLong("_id");
            data.startTime = obj.optLong("startTime");
            data.endTime = obj.optLong("endTime");
            data.total = obj.optInt("total");
            data.delay = obj.optInt("delay");
            data.instant = obj.optInt("instant");
            data.success = obj.optInt("success");
            data.handled = obj.optInt("handled");
            data.send = obj.optInt("send");
            data.request = obj.optInt("request");
            data.fail = obj.optInt("fail");
            data.discard = obj.optInt("discard");
            data.retry = obj.optInt("retry");

            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Merges b into this object and returns it; null leaves it unchanged. Times keep the earliest
     * start and the latest end, ignoring values of 0 or below. A start of 0 merged with 1000 gives
     * 1000; 500 merged with 1000 gives 500.
     */
    public QosData add(QosData b) {
        if (b == null) {
            return this;
        }

        if (startTime <=  0) {
            startTime = b.startTime;
        } else if (b.startTime > 0) {
            startTime = startTime <= b.startTime ? startTime : b.startTime;
        }
        
        if (endTime <= 0) {
            endTime = b.endTime;
        } else if (b.endTime > 0) {
            endTime = endTime >= b.endTime ? endTime : b.endTime;
        }
        
        this.total += b.total;
        this.delay += b.delay;
        this.instant += b.instant;
        this.success += b.success;
        this.handled += b.handled;
        this.send += b.send;
        this.request += b.request;
        this.fail += b.fail;
        this.discard += b.discard;
        this.retry += b.retry;
        
        return this;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Only the counters are checked; the times do not count.
     */
    boolean isClean() {
        int s = total + delay + instant + success + handled + send + request + fail + discard
                + retry;
        return s == 0;
    }

    void reset() {
        total = 0;
        delay = 0;
        instant = 0;
        success = 0;
        handled = 0;
        send = 0;
        request = 0;
        fail = 0;
        discard = 0;
        retry = 0;
        // Resetting opens a new window at the current time.
        startTime = System.currentTimeMillis();
        endTime = -1;
    }

    /**
     * Keys match those read by fromJson, except "_id", which is not written.
     */
    public String toJson() {
        return "{"
                + "\"total\": " + total + ", "
                + "\"delay\": " + delay + ", "
                + "\"instant\": " + instant + ", "
                + "\"success\": " + success + ", "
                + "\"handled\": " + handled + ", "
                + "\"send\": " + send + ", "
                + "\"request\": " + request + ", "
                + "\"fail\": " + fail + ", "
                + "\"discard\": " + discard + ", "
                + "\"retry\": " + retry + ", "
                + "\"startTime\": " + startTime + ", "
                + "\"endTime\": " + endTime
                + "}"
                ;
    }

    public void updateEndTime() {
        endTime = System.currentTimeMillis();
    }
}
