/*
 * Works out the address a stream is pushed to and whether it goes over RTC or RTMP. resolveUrl
 * first tries decompressUrl, which takes an encoded part of the URL, URL-decodes, Base64-decodes
 * and inflates it, builds a longer URL from it and looks up an address inside it; any failure
 * yields null and the input URL is kept. resolveRtcPolicy then weighs the rtc markers in the URL,
 * the reconnect count and StreamParams.checkKeyExpiry, and resolveUrl stores the outcome through
 * StreamParams.setRtmpMode.
 */
package com.velreren.qyrecorder.stream;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterOutputStream;

import net.butterflytv.rtmp_client.RTMPMuxer;

public class UrlResolver {
    private String decompressUrl(String inUrl, boolean rtcEnable, int reConnectTimes) {
        String outUrl = null;
        String enUrl = matchPattern(inUrl, "");
        if (enUrl == null) {
            RTMPMuxer.SdkCLog(4, "qysdk.urlServerPort decompressUrl find ext pattern null");
            return outUrl;
        }
        try {
            // Base64 errors, inflate errors and failed matches below all end in null, either by
            // the catch or by an early return.
            byte[] input = Base64.decode(URLDecoder.decode(enUrl), Base64.DEFAULT);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InflaterOutputStream inflater = new InflaterOutputStream(output);
            inflater.write(input);
            // Closing finishes the inflater, so all inflated bytes are in output before they are
            // read.
            inflater.close();
            String deCode = new String(output.toByteArray());
            String addrWithPolicy = inUrl;
            // When the decoded text carries its own rtc_policy and the input does not force
            // rtc_policy=0, the first &rtc_policy=N is cut from the input so it does not clash.
            if (deCode.contains("rtc_policy=") && !inUrl.contains("&rtc_policy=0")) {
                addrWithPolicy = inUrl.contains("&rtc_policy") ? inUrl.replaceFirst("&rtc_policy=\\d+", "") : inUrl;
            }
            String fullUrl = addrWithPolicy.replaceFirst("", deCode);
            boolean match = resolveRtcPolicy(fullUrl, rtcEnable, reConnectTimes);
            final String key = ((!match) ? "" : "");
            String cdnAddr = matchPattern(deCode, "" + key + "");
            if (cdnAddr == null) {
                RTMPMuxer.SdkCLog(4, "qysdk.urlServerPort decompressUrl " + key + " is null");
                return null;
            }
            outUrl = fullUrl.replaceFirst("", cdnAddr);
        } catch (Exception e) {
            RTMPMuxer.SdkCLog(4, "qysdk.urlServerPort decompressUrl exception:" + e.toString());
        }
        if (outUrl == null) {
            RTMPMuxer.SdkCLog(4, "qysdk.urlServerPort decompressUrl res_url is null");
        }
        return outUrl;
    }

    public boolean resolveRtcPolicy(String keepAlive, boolean rtcEnable, int reConnectTimes) {
        int keyProgress = StreamParams.checkKeyExpiry(keepAlive);
        final boolean rtc = keepAlive.contains("&rtc_policy") || keepAlive.contains("stream_mode=rtc") || keepAlive.contains("&rtc_policy=1") || keepAlive.contains("&rtc_policy=2") || keepAlive.contains("&rtc_policy=3");
        final boolean validRtc = rtc && !keepAlive.contains("&rtc_policy=0");
        if (!rtcEnable && validRtc && reConnectTimes >= 0) {
            // Java binds && tighter than ||. policy=1 picks RTC on reconnects 0, 1, 2, 4, 5, 6
            // (not when the count mod 4 is 3); stream_mode=rtc always; policy=2 from the first
            // reconnect or key progress mod 3 of 1 or more; policy=3 from the second reconnect or
            // key progress mod 3 of 2.
            final boolean retryRtc = (reConnectTimes % 4 < 3) && keepAlive.contains("&rtc_policy=1") || keepAlive.contains("stream_mode=rtc") || (reConnectTimes >= 1 || keyProgress % 3 >= 1) && keepAlive.contains("&rtc_policy=2") || (reConnectTimes >= 2 || keyProgress % 3 >= 2) && keepAlive.contains("&rtc_policy=3");
            rtcEnable = rtcEnable || retryRtc;
            if (rtcEnable) {
                RTMPMuxer.SdkCLog(1, "qysdk.urlServerPort startRecord,," + "reConnectTimes:" + reConnectTimes + "," + keyProgress + "" + keepAlive);
            }
        } else if (rtcEnable && (!validRtc || reConnectTimes < 0)) {
            rtcEnable = false;
            RTMPMuxer.SdkCLog(1, "qysdk.urlServerPort startRecord,Stream:{rtc=>rtmp};URL:" + keepAlive + ",reConnectTimes:" + reConnectTimes);
        }
        return rtcEnable;
    }

    private String matchPattern(String cString, String pattern) {
        // The pattern is compiled on each call; only the first match is returned, whole, or null.
        Pattern p = Pattern.compile(pattern);
        Matcher m;
        m = p.matcher(cString);
        String url;
        if (m.find()) {
            url = m.group();
        } else {
            url = null;
        }
        return url;
    }

    public String resolveUrl(String inUrl, int rtcMode, boolean rtcEnable, int reConnectTimes) {
        String fullUrl = decompressUrl(inUrl, rtcEnable, reConnectTimes);
        if (fullUrl == null) {
            RTMPMuxer.SdkCLog(3, "decompressUrl is null, using original addr");
        } else {
            inUrl = fullUrl;
        }
        // Decides on the expanded URL when decompression worked, otherwise on the input.
        final boolean rtc = rtcEnable = resolveRtcPolicy(inUrl, rtcEnable, reConnectTimes);
        // checkKeyExpiry already cleared any pending reconnect in resolveRtcPolicy, so this call
        // returns the same count without raising it again.
        int keyProgress = StreamParams.checkKeyExpiry(inUrl);

        StreamParams.setRtmpMode(rtcEnable ? 0 : 1);
        RTMPMuxer.SdkCLog(1, "qysdk.urlServerPort startRecord:" + inUrl + (!rtc ? "" : "") + ",reConnectTimes:" + reConnectTimes + "," + keyProgress);
        return inUrl;
    }
}
