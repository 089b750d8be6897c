/*
 * Static helpers shared by the fingerprint SDK. buildFingerprint hashes build fields, a seed and
 * items into a local MD5 hex id. request runs one blocking HTTP call and reports to a
 * RequestListener, using redirect to rewrite the host and encodeBody and read to move the payload.
 * The call runs on the calling thread; on the Android main thread the network access throws, and
 * request reports that as error -1.
 */
package fingerprint;

import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import common.param.ParamItem;
import fingerprint.cloud.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Shared helpers of the fingerprint SDK: joining lists, Base64, the local fingerprint and the
 * HTTP requests to the DFP and config servers.
 */
public final class CollectionJoiner {
    public static volatile Application application;

    private CollectionJoiner() {
    }

    /**
     * Null items give an empty string, and null elements append as "null". The separator depends
     * on sb.length(), so an element that prints as empty adds none: join(",", ["", "a"]) gives
     * "a", not ",a".
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * The flags are android.util.Base64 flags; DEFAULT wraps lines and ends with a newline, while
     * NO_WRAP does not.
     */
    public static byte[] base64Encode(byte[] data, int base64Flags) {
        return Base64.encode(data, base64Flags);
    }

    /**
     * A fingerprint made on the device alone: the MD5 of the build's identity, the seed and the
     * given items.
     */
    public static String buildFingerprint(String seed, ParamItem[] items) {
        StringBuilder sb = new StringBuilder();
        sb.append(Build.BRAND).append('|').append(Build.MANUFACTURER).append('|').append(Build.MODEL)
                .append('|').append(Build.DEVICE).append('|').append(Build.HARDWARE).append('|').append(Build.BOARD);
        // An empty seed adds nothing, so a null seed and "" give the same hash.
        if (!TextUtils.isEmpty(seed)) {
            sb.append('|').append(seed);
        }
        if (items != null) {
            for (ParamItem item : items) {
                // Items are hashed in array order, so reordering them changes the fingerprint. A
                // null key or value appends "null".
                sb.append('|').append(item.key).append('=').append(item.value);
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 so %02x prints two digits; for
                // example byte -1 gives "ff". The 16 digest bytes give 32 hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this empty result is not expected in
            // practice.
            return "";
        }
    }

    public static void request(String url, Map<String, Object> params, RequestListener listener) {
        // This overload sends a form POST: a Map goes out as x-www-form-urlencoded.
        request(url, params, listener, false);
    }

    /**
     * Sends one request and reports the body or the error to the listener, on the calling
     * thread. A Map body is posted as a form, a String body as it is; a GET sends no body. The
     * system property "dfp.server.url" (scheme://host:port) replaces the scheme and host of
     * every request.
     */
    public static void request(String url, Object body, RequestListener listener, boolean get) {
        HttpURLConnection conn = null;
        try {
            // redirect runs first, so the override applies to every call made through either
            // overload.
            conn = (HttpURLConnection) new URL(redirect(url)).openConnection();
            // Connecting and each read are limited to ten seconds. A timeout surfaces as an
            // IOException and reaches the listener as error -1.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(get ? "GET" : "POST");
            if (!get) {
                byte[] payload = encodeBody(body);
                conn.setDoOutput(true);
                // Only a Map is sent as a form. A String or any other object goes as plain text
                // through String.valueOf, and a null body is sent as zero bytes.
                conn.setRequestProperty("Content-Type", body instanceof Map
                        ? "application/x-www-form-urlencoded; charset=UTF-8" : "text/plain; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(payload);
                }
            }
            // getResponseCode sends the request and reads the status. Only 200..299 reads the
            // body; any other status, such as 404, goes to onError with that code and the server's
            // reason phrase.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                String response = read(conn.getInputStream());
                if (listener != null) {
                    listener.onSuccess(response);
                }
            } else if (listener != null) {
                listener.onError(code, conn.getResponseMessage());
            }
        } catch (IOException | RuntimeException e) {
            FpDebugLog.log("request failed: ", url, " ", e);
            if (listener != null) {
                listener.onError(-1, String.valueOf(e.getMessage()));
            }
        } finally {
            if (conn != null) {
                // disconnect sits in finally so the connection is released on every path, errors
                // included.
                conn.disconnect();
            }
        }
    }

    private static String redirect(String url) {
        String server = System.getProperty("dfp.server.url");
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri target = Uri.parse(server);
        return uri.buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority()).build().toString();
    }

    private static byte[] encodeBody(Object body) throws UnsupportedEncodingException {
        if (body instanceof Map) {
            StringBuilder sb = new StringBuilder();
            // Keys and values are URL-encoded in UTF-8, with a space becoming '+'. Pairs follow
            // the map's iteration order, so {a=1, b=x y} gives a=1&b=x+y.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        return body == null ? new byte[0] : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The loop runs while read returns a positive count, and -1 marks the end of the
            // stream. All bytes are collected before decoding, so a UTF-8 character split across
            // two reads still decodes correctly.
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
