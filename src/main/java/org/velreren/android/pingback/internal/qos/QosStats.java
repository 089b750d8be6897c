/*
 * Holds the QoS counters of one category for one time window and moves them to and from JSON.
 * QosSession creates one per category, extends its endTime with updateEndTime, then calls
 * computeAverages before saving it; fromJson rebuilds a stored window and merge folds several
 * windows into one. Most counters are summed when merging, while initCount and cmTime keep the
 * larger value and cmRatio the smaller. cTime, aasTime and aasTimeRatio are never read or written
 * as JSON: computeAverages derives them again from the totals after every parse, merge or reset.
 */
package org.velreren.android.pingback.internal.qos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counters for one QoS window of one category, from startTime to endTime. An endTime of -1 means the window is
 * still open.
 */
public class QosStats {
    /**
     * Stays -1 for a window built in memory; fromJson sets it from "_id", and a missing key gives
     * 0 there.
     */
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
    // Counters of the fuller QoS report: start-up backlog, request outcomes and send samples.
    String category = "";
    int initCount = 0;
    int reqSuccess = 0;
    int reqFail = 0;
    int cmTime = 0;
    /**
     * Starts at Integer.MAX_VALUE so that merge's Math.min keeps any real ratio: MAX_VALUE merged
     * with 40 gives 40.
     */
    int cmRatio = Integer.MAX_VALUE;
    /**
     * Derived by computeAverages from totalTime and sampleCount, so it is never set on its own.
     */
    long cTime = 0;
    long sampleTime = 0;
    long sampleSize = 0;
    long sampleCount = 0;
    long totalTime = 0;
    long elapsedTotal = 0;
    long elapsedCount = 0;
    long delayTotal = 0;
    long delayCount = 0;
    /**
     * Like cTime, both of these are derived values that computeAverages overwrites.
     */
    long aasTime = 0;
    long aasTimeRatio = 0;

    /**
     * A window opens when the object is created; fromJson overwrites this, and a missing key gives
     * 0, which merge treats as unset.
     */
    long startTime = System.currentTimeMillis();
    /**
     * merge treats -1 like an unset end, so an open window merged with an end of 2000 takes 2000.
     */
    long endTime = -1L;

    QosStats() {
    }

    /**
     * Returns null when the text is not valid JSON. Missing keys read as 0.
     */
    public static QosStats fromJson(String jsonString) {
        JSONObject obj;
        try {
            obj = new JSONObject(jsonString);
            QosStats data = new QosStats();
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
            // optString gives "" for a missing key, so category is never null after parsing.
            data.category = obj.optString("category");
            data.initCount = obj.optInt("initCount");
            data.reqSuccess = obj.optInt("reqSuccess");
            data.reqFail = obj.optInt("reqFail");
            data.cmTime = obj.optInt("cmTime");
            // The explicit default keeps the MAX_VALUE start value when the key is missing,
            // instead of 0, which would win every later Math.min.
            data.cmRatio = obj.optInt("cmRatio", Integer.MAX_VALUE);
            data.sampleTime = obj.optLong("sampleTime");
            data.sampleSize = obj.optLong("sampleSize");
            data.sampleCount = obj.optLong("sampleCount");
            data.totalTime = obj.optLong("totalTime");
            data.elapsedTotal = obj.optLong("elapsedTotal");
            data.elapsedCount = obj.optLong("elapsedCount");
            data.delayTotal = obj.optLong("delayTotal");
            data.delayCount = obj.optLong("delayCount");
            // The averages are not stored, so they are rebuilt here from the totals just read.
            data.computeAverages();

            return data;
        } catch (JSONException e) {
            // Callers get null for text that is not valid JSON and must check for it.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Merges b into this object and returns it; null leaves it unchanged. Times keep the earliest
     * start and the latest end, ignoring values of 0 or below. A start of 0 merged with 1000 gives
     * 1000; 500 merged with 1000 gives 500.
     */
    public QosStats merge(QosStats b) {
        if (b == null) {
            return this;
        }

        if (startTime <=  0) {
            startTime = b.startTime;
        } else if (b.startTime > 0) {
            startTime = startTime <= b.startTime ? startTime : b.startTime;
        }
        
        // An end of 3000 merged with an open -1 keeps 3000; an end of 2000 merged with 3000 gives
        // 3000.
        if (endTime <= 0) {
            endTime = b.endTime;
        } else if (b.endTime > 0) {
            endTime = endTime >= b.endTime ? endTime : b.endTime;
        }
        
        // These are plain additions, so an int counter wraps past Integer.MAX_VALUE.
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
        // Kept as the maximum rather than summed: 3 merged with 5 gives 5.
        this.initCount = Math.max(this.initCount, b.initCount);
        this.reqSuccess += b.reqSuccess;
        this.reqFail += b.reqFail;
        this.cmTime = Math.max(this.cmTime, b.cmTime);
        this.cmRatio = Math.min(this.cmRatio, b.cmRatio);
        this.sampleTime += b.sampleTime;
        this.sampleSize += b.sampleSize;
        this.sampleCount += b.sampleCount;
        this.totalTime += b.totalTime;
        this.elapsedTotal += b.elapsedTotal;
        this.elapsedCount += b.elapsedCount;
        this.delayTotal += b.delayTotal;
        this.delayCount += b.delayCount;
        // Averages come from the merged totals, not from averaging two averages: 100 over 4
        // samples merged with 300 over 6 gives 400 / 10 = 40, not the mean of 25 and 50.
        computeAverages();
        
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
        // initCount, cmTime, cmRatio and the time totals are left out, so a window holding only
        // those reads as clean and QosSession.flush skips it.
        long sum = total + delay + instant + success + handled + send + request + fail + discard
                + retry + reqSuccess + reqFail + sampleCount + elapsedCount;
        return sum == 0;
    }

    /**
     * id and category are kept, so the object stays in the same category and record.
     */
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
        initCount = 0;
        reqSuccess = 0;
        reqFail = 0;
        cmTime = 0;
        cmRatio = Integer.MAX_VALUE;
        sampleTime = 0;
        sampleSize = 0;
        sampleCount = 0;
        totalTime = 0;
        elapsedTotal = 0;
        elapsedCount = 0;
        delayTotal = 0;
        delayCount = 0;
        // All counts are now 0, so this sets the three derived values to 0.
        computeAverages();
        // Resetting opens a new window at the current time.
        startTime = System.currentTimeMillis();
        endTime = -1;
    }

    /**
     * Keys match those read by fromJson, except "_id", which is not written.
     */
    public String toJson() {
        // Numbers are written unquoted and category is escaped by JSONObject.quote, so fromJson
        // can read the text back.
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
                + "\"category\": " + JSONObject.quote(category) + ", "
                + "\"initCount\": " + initCount + ", "
                + "\"reqSuccess\": " + reqSuccess + ", "
                + "\"reqFail\": " + reqFail + ", "
                + "\"cmTime\": " + cmTime + ", "
                + "\"cmRatio\": " + cmRatio + ", "
                + "\"sampleTime\": " + sampleTime + ", "
                + "\"sampleSize\": " + sampleSize + ", "
                + "\"sampleCount\": " + sampleCount + ", "
                + "\"totalTime\": " + totalTime + ", "
                + "\"elapsedTotal\": " + elapsedTotal + ", "
                + "\"elapsedCount\": " + elapsedCount + ", "
                + "\"delayTotal\": " + delayTotal + ", "
                + "\"delayCount\": " + delayCount + ", "
                + "\"startTime\": " + startTime + ", "
                + "\"endTime\": " + endTime
                + "}"
                ;
    }

    /**
     * cTime is the mean send time per sampled pingback; aasTime the mean time from creation to
     * success, and aasTimeRatio the mean of the delayed part of it.
     */
    void computeAverages() {
        // Integer division truncates, so 1000 ms over 3 samples gives 333; a count of 0 gives 0
        // instead of a division by zero.
        cTime = sampleCount > 0 ? totalTime / sampleCount : 0;
        aasTime = elapsedCount > 0 ? elapsedTotal / elapsedCount : 0;
        aasTimeRatio = delayCount > 0 ? delayTotal / delayCount : 0;
    }

    /**
     * QosSession.refresh and flush call this; each call moves the end of the window to the current
     * time.
     */
    public void updateEndTime() {
        endTime = System.currentTimeMillis();
    }
}
