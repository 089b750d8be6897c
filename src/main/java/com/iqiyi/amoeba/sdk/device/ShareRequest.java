/*
 * Carries one share session: its resources, sender and client details, result codes and flags.
 * getTransportCode reduces it to a short code for reporting.
 */
package com.iqiyi.amoeba.sdk.device;

import java.util.ArrayList;
import java.util.List;

public class ShareRequest {
    public String sessionId;
    public String chatMessage;
    public String mode;

    public String clientId;
    public String requestType;
    public List<ResourceData> resources = new ArrayList<>();
    public boolean isReceive;

    public boolean valid;
    public Object payload;
    public String transferSource;
    public String message;
    public ArrayList<Integer> resultCodes = new ArrayList<>();
    public String clientName;
    public boolean needConnect;
    public int supportedProtocols = 0;

    public String senderName;
    public String ticket;

    /**
     * Only the first resource decides; an empty list gives "3", and a Bluetooth first resource
     * gives "2" before its uri is read.
     */
    public String getTransportCode() {
        if (resources.size() > 0) {
            ResourceData res = resources.get(0);
            if (res.protocol == MediaItem.Protocol.BLUETOOTH) {
                return "2";
            }
            if (res.uri.contains("")) {
                return "1";
            }
        }
        return "3";
    }
}
