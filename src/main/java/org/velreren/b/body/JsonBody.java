/*
 * JSON body built from a prepared string, sent as is with the "application/json; charset=UTF-8"
 * content type.
 */
package org.velreren.b.body;

import okhttp3.RequestBody;
import okhttp3.MediaType;

public class JsonBody extends BaseBody<String> {

    public JsonBody(String content) {
        body = content;
        contentType = "application/json; charset=";
        charset = "UTF-8";
    }

    @Override
    public RequestBody toRequestBody() {
        return RequestBody.create(MediaType.parse(getContentTypeHeader()), getBody());
    }
}
