/*
 * Form body built from a string that is already encoded, sent as is with the form content type and
 * the UTF-8 charset.
 */
package org.velreren.b.body;

import okhttp3.RequestBody;
import okhttp3.MediaType;

public class FormTextBody extends BaseBody<String> {

    public FormTextBody(String content) {
        body = content;
        contentType = "application/x-www-form-urlencoded; charset=";
        charset = "UTF-8";
    }

    @Override
    public RequestBody toRequestBody() {
        return RequestBody.create(MediaType.parse(getContentTypeHeader()), getBody());
    }
}
