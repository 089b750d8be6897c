/*
 * Holds the state shared by request bodies: the payload, a charset that defaults to UTF-8, and a
 * content type prefix ending in "charset=". getContentTypeHeader joins the prefix and the charset,
 * and each subclass supplies toRequestBody.
 */
package org.velreren.b.body;

public abstract class BaseBody<T> implements Body {
    protected T body;
    protected String charset;
    protected String contentType;

    public BaseBody() {
        contentType = "application/x-www-form-urlencoded; charset=";
        charset = "UTF-8";
        body = null;
    }

    public T getBody() {
        return body;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getContentTypeHeader() {
        // This is plain concatenation, so the prefix must end with "charset=". The defaults give
        // "application/x-www-form-urlencoded; charset=UTF-8".
        return contentType + getCharset();
    }
}
