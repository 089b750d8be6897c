/*
 * Contract for a request body that builds an OkHttp RequestBody and exposes its content type and
 * charset.
 */
package org.velreren.b.body;

import okhttp3.RequestBody;

public interface Body {
    RequestBody toRequestBody();
    void setContentType(String contentType);
    String getContentTypeHeader();
    void setCharset(String charset);
    String getCharset();
}
