/*
 * Turns a string map into a URL-encoded form body once, at construction. The bytes are then
 * wrapped in an OkHttp RequestBody using the form content type inherited from BaseBody.
 */
package org.velreren.b.body;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class FormBody extends BaseBody<byte[]> {

    /**
     * Constructor with data.
     * @param params form data to send in the request body.
     */
    public FormBody(Map<String, String> params) {
        if (params != null && params.size() > 0) {
            // The implicit super constructor has already set charset to UTF-8, so that is the
            // encoding used here. A later setCharset changes the header but does not re-encode the
            // stored bytes.
            body = encodeForm(params, getCharset());
        } else {
            // A null or empty map leaves the body empty.
            body = new byte[0];
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestBody toRequestBody() {
        // The media type is parsed from the joined header, for example
        // "application/x-www-form-urlencoded; charset=UTF-8".
        return RequestBody.create(MediaType.parse(getContentTypeHeader()), getBody());
    }

    private byte[] encodeForm(Map<String, String> post, String charset) {
        StringBuilder encodedParams = new StringBuilder();
        final String paramsEncoding = charset;
        try {
            for (Map.Entry<String, String> entry : post.entrySet()) {
                // Entries with a null key or a null value are dropped rather than encoded. If
                // every entry is dropped, the result is zero bytes.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // Pairs follow the map's iteration order. For example, {a="1 2", b="x&y"} gives
                // "a=1+2&b=x%26y", because URLEncoder turns spaces into '+' and escapes '&'.
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            String params = encodedParams.toString();
            // Each pair appends a trailing '&', so the last one is cut off here.
            if (params.endsWith("&")) {
                params = params.substring(0, params.length() - 1);
            }
            return params.getBytes();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }
}
