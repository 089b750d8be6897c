package org.velreren.network.util;

import android.net.Uri;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Protocol;

/**
 * Small helpers on URLs and connection facts for the statistics and the retry path.
 */
public final class HeaderUtils {

    private HeaderUtils() {
    }

    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Uri.parse(url).getHost();
    }

    /**
     * Adds the trace facts of this attempt to the URL when tracing is on (nanoTime not 0);
     * otherwise the URL is returned unchanged.
     */
    public static String appendTraceId(String url, int retryCount, long wallStart, long nanoTime) {
        if (TextUtils.isEmpty(url) || nanoTime == 0) {
            return url;
        }
        String trace = wallStart + "_" + nanoTime + "_" + retryCount;
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!"trace_id".equals(name)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.appendQueryParameter("trace_id", trace).build().toString();
    }

    public static String protocolName(Protocol protocol) {
        return protocol == null ? null : protocol.toString();
    }

    public static String hashUrl(String url) {
        return url == null ? null : Integer.toHexString(url.hashCode());
    }

    public static String urlOf(Call call) {
        return call == null ? null : call.request().url().toString();
    }
}
