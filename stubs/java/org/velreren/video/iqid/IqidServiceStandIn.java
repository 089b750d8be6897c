/*
 * Answers only POSTs to a path ending in /iqid_service/fetchIqid. It decrypts the body with
 * AesCodec and answers with an iqid hashed from the body's deviceId and androidId. A body that
 * does not decrypt gets code E00001, and the request count rises even for bodies that fail to
 * parse.
 */
package org.velreren.video.iqid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.video.crypto.AesCodec;
import org.velreren.video.crypto.HashUtils;

/**
 * Stand-in for the iqid service (fetchIqid) on 127.0.0.1. It reads the encrypted device info the
 * app posts and answers with an iqid derived from the device id in it, in the service's answer
 * shape: {"code":"A00000","data":{"iqid":..,"secInterval":..,"refresh":0}}. Point the app at it
 * with the system property "velreren.iqid.url" = {@link #getUrl()}.
 */
public class IqidServiceStandIn extends NanoHTTPD {
    private static final int SEC_INTERVAL = 3600;
    private volatile String lastIqid;
    private volatile int requestCount;

    public IqidServiceStandIn() {
        super("127.0.0.1", 0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/iqid_service/fetchIqid";
    }

    public String getLastIqid() {
        return lastIqid;
    }

    public int getRequestCount() {
        return requestCount;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getUri().endsWith("/iqid_service/fetchIqid") || session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        requestCount++;
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        String info = AesCodec.decryptBase64(files.get("postData"));
        JSONObject answer = new JSONObject();
        try {
            if (info == null) {
                answer.put("code", "E00001");
            } else {
                JSONObject device = new JSONObject(info);
                String iqid = HashUtils.hash("iqid:" + device.optString("deviceId") + ":" + device.optString("androidId"));
                lastIqid = iqid;
                JSONObject data = new JSONObject();
                data.put("iqid", iqid);
                data.put("secInterval", SEC_INTERVAL);
                data.put("refresh", 0);
                answer.put("code", "A00000");
                answer.put("data", data);
            }
        } catch (JSONException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
    }
}
