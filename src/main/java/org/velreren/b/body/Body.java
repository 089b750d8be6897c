package org.velreren.b.body;

import e.ad;

/**
 * getContentTypeHeader joins the content type and the charset into one header value.
 */
public interface Body {
    ad toRequestBody();
    void setContentType(String contentType);
    String getContentTypeHeader();
    void setCharset(String charset);
    String getCharset();
}
