/*
 * Declares an editor that checks a part against a directory, writes a part with headers and
 * request data to a named file, and updates headers.
 */
package com.iqiyi.http.cache;

import java.io.File;
import java.util.Map;

public interface CacheEditor {
    boolean verify(String partId, File dir);

    HttpCache.ResponseInfo write(String partId, Map<String, String> headers, HttpCache.RequestInfo request,
                      File dir, String filename);

    void updateHeaders(Map<String, String> headers);
}
