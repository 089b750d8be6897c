/*
 * Adds a session id to the shared request fields. The no-argument constructor fills it with a new
 * random UUID string, while the other constructor and setSessionId store whatever value is given,
 * null included.
 */
package com.huawei.hms.nearby.message;

import java.util.UUID;

public class BaseSessionRequest extends BaseRequest {
    public String mSessionId;

    public BaseSessionRequest() {
        this(generateSessionId());
    }

    public BaseSessionRequest(String sessionId) {
        mSessionId = sessionId;
    }

    public static String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }
}
