package org.velreren.b.body;

import e.ad;
import e.v;

public class FormTextBody extends BaseBody<String> {

    public FormTextBody(String content) {
        // The content is not encoded here. It is sent exactly as given, under a form content type.
        body = content;
        contentType = "application/x-www-form-urlencoded; charset=";
        charset = "UTF-8";
    }

    @Override
    public ad toRequestBody() {
        return ad.a(v.a(getContentTypeHeader()), getBody());
    }
}
