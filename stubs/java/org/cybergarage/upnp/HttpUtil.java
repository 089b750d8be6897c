/*
 * Part of the stand-in for the CyberLink UPnP library: the few HTTP exchanges a control point makes
 * (GET a description, POST a SOAP action).
 */
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one HTTP request through HttpURLConnection and returns its status with its body read as
 * UTF-8. For status 400 and above the body comes from the error stream. get() throws IOException
 * for any status other than 200.
 */
final class HttpUtil {
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private HttpUtil() {
    }

    static String get(String url, int timeout) throws IOException {
        Reply r = exchange("GET", url, null, null, timeout);
        if (r.status != 200) {
            throw new IOException("HTTP " + r.status + " for " + url);
        }
        return r.body;
    }

    static Reply exchange(String method, String url, String soapAction, String body, int timeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestMethod(method);
        if (soapAction != null) {
            c.setRequestProperty("SOAPACTION", soapAction);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        if (in != null) {
            try (InputStream is = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = is.read(b)) > 0) buf.write(b, 0, n);
                text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        c.disconnect();
        return new Reply(status, text);
    }
}
