/*
 * HTTP helpers on OkHttp: a content-length probe and a URL trimmer. getContentLength hands URLs
 * ending in "m3u8" to M3u8Utils for a size and sends any other URL as a GET, with optional
 * headers, through a new client with a 5-second connect timeout.
 */
package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;
import com.iqiyi.amoeba.common.m3u8.util.M3u8Utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

    public static long getContentLength(String downloadUrl) {
        return getContentLength(downloadUrl, null);
    }

    public static long getContentLength(String downloadUrl, Map<String, String> headers) {
        if (downloadUrl == null) {
            AlogLogger.error("AMB_UTIL_HttpUtils", "getContentLength: downloadUrl is null");
            return 0;
        }
        // On this path a null parse result gives 0, not the -1 the HTTP path below uses for
        // failure.
        if (downloadUrl.endsWith("m3u8")) {
            M3u8Info m3u8Info = M3u8Utils.parseM3u8(downloadUrl);
            return m3u8Info != null ? m3u8Info.totalSize : 0;
        }

        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }

        Request request = builder.url(downloadUrl)
                .build();
        long len = 0;
        try {
            Response response = HttpUtils.createHttpClient().newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                // OkHttp's contentLength() is -1 when the server gives no length, and that -1 is
                // passed through unchanged.
                len = response.body().contentLength();
                response.close();
            } else {
                if (response != null) {
                    response.close();
                }
                len = -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            len = -1;
        }
        // A zero length is reported as -1, so on this path callers see either a positive size or
        // -1 for empty, unknown or failed.
        return len == 0 ? -1 : len;
    }

    public static OkHttpClient createHttpClient() {
        // Platform default certificate and hostname verification
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS);
        return builder.build();
    }

    public static String extractUrl(String url) {
        // A string that is only scheme, host and optional port matches the whole pattern and is
        // returned unchanged.
        Pattern PATTERN_HTTP_URL = Pattern.compile("((http|ftp|https)://)(([a-zA-Z0-9._-]+)|([0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}))(([a-zA-Z]{2,6})|(:[0-9]{1,4})?)");
        Matcher matcher = PATTERN_HTTP_URL.matcher(url);
        if (matcher.matches()) {
            return url;
        }
        // 截取链接部分
        String split_regex = "((http|ftp|https)://)(([a-zA-Z0-9._-]+)|([0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}))(([a-zA-Z]{2,6})|(:[0-9]{1,4})?)";
        String[] urls = url.split(split_regex, -1);
        if (urls.length > 1) {
            url = url.substring(0, url.length() - urls[1].length());
        } else {
            url = urls[0];
        }
        return url;
    }
}
