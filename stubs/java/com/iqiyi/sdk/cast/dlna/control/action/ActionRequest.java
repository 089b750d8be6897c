/*
 * Stand-in for the request type of the DLNA cast SDK: one UPnP action and its argument values.
 */
package com.iqiyi.sdk.cast.dlna.control.action;

import com.iqiyi.sdk.cast.dlna.control.spec.ArgumentKey;
import com.iqiyi.sdk.cast.dlna.control.spec.UpnpActionSpec;

import java.util.Hashtable;

public class ActionRequest {
    private final UpnpActionSpec action;
    private final Hashtable<ArgumentKey, String> argumentValues;

    public ActionRequest(UpnpActionSpec action, Hashtable<ArgumentKey, String> argumentValues) {
        this.action = action;
        this.argumentValues = argumentValues;
    }

    public UpnpActionSpec getAction() {
        return action;
    }

    public Hashtable<ArgumentKey, String> getArgumentValues() {
        return argumentValues;
    }
}
