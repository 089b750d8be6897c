/*
 * Holds a URL plus header and parameter maps, and prints them under the one-letter labels u, h and
 * p.
 */
package com.iqiyi.user.net.request;

import java.util.Map;

public class HttpRequest<T> {

    private String url;
    private Map<String, String> headers;
    private Map<String, String> params;

    @Override
    public String toString() {
        return "HttpRequest{" +
                "u='" + url + '\'' +
                ", h=" + headers +
                ", p=" + params +
                '}';
    }
}
