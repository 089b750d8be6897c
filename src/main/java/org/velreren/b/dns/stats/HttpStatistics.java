/*
 * Public fields holding one call's request facts, its result and the start, end and duration of
 * each phase, from DNS lookup to the response body. Nothing in this class fills them or computes
 * the durations from their start and end times. toString prints a one-line summary of the address,
 * protocol, codes and main durations.
 */
package org.velreren.b.dns.stats;

import org.json.JSONArray;

/**
 * Timings and facts of one call, filled by MetricsListener. Times are elapsedRealtime in ms.
 */
public class HttpStatistics {
    public String url;
    public String host;
    public String path;
    public String urlHash;
    public String method;
    public String scheme;
    public String connectionHeader;
    public String remoteAddress;
    public String protocol;
    public String contentEncoding;
    public int responseCode;
    public int errorCode;
    /**
     * Set alongside errorCode when the call fails; toString prints only errorCode.
     */
    public Exception exception;
    public JSONArray followUp;

    public long callStartMs;
    public long callEndMs;
    public long totalDurationMs;
    public long dnsStartMs;
    public long dnsEndMs;
    public long dnsDurationMs;
    public long connectStartMs;
    public long connectEndMs;
    public long connectDurationMs;
    public long secureStartMs;
    public long secureEndMs;
    public long secureDurationMs;
    public long requestStartMs;
    public long requestEndMs;
    public long requestDurationMs;
    public long requestBodyStartMs;
    public long requestBodyEndMs;
    public long requestBodyDurationMs;
    public long requestBodyBytes;
    public long responseHeadersStartMs;
    public long responseHeadersEndMs;
    public long responseHeadersDurationMs;
    /**
     * Stored without a start and end pair of its own, unlike the other phases.
     */
    public long responseWaitMs;
    public long responseBodyStartMs;
    public long responseBodyEndMs;
    public long responseBodyDurationMs;
    public long responseBodyBytes;

    @Override
    public String toString() {
        // Leaves out host, path, method, byte counts and the secure and header phases; the
        // durations are printed with "ms" after each value.
        return "url=" + url + " remote=" + remoteAddress + " protocol=" + protocol + " code=" + responseCode
                + " error=" + errorCode + " dns=" + dnsDurationMs + "ms connect=" + connectDurationMs
                + "ms request=" + requestDurationMs + "ms wait=" + responseWaitMs + "ms body="
                + responseBodyDurationMs + "ms total=" + totalDurationMs + "ms";
    }
}
