package org.velreren.b.body;

import e.ad;
import e.v;

public class JsonBody extends BaseBody<String> {

    public JsonBody(String content) {
        body = content;
        // The prefix ends in "charset=" so getContentTypeHeader can append the charset name.
        contentType = "application/json; charset=";
        charset = "UTF-8";
    }

    @Override
    public ad toRequestBody() {
        return ad.a(v.a(getContentTypeHeader()), getBody());
    }
}
