/*
 * Module named "passport" that answers requests, cast to CommunicationMessage, with fixed values
 * instead of doing any work. Synchronous queries return a constant chosen by action. Asynchronous
 * sends always end in the callback's onFail, with a value chosen by action. Both paths first check
 * that sequenceNo equals one fixed constant. Both recycle the message in a finally block, so the
 * caller must not reuse a message after passing it in.
 */
package org.velreren.video.module.icommunication.passport;

import androidx.core.util.Pair;

import com.iqiyi.user.model.CommunicationMessage;
import com.iqiyi.user.model.UserInfo;

import java.util.LinkedList;

import org.velreren.video.module.config.ModuleConfig;
import org.velreren.video.module.config.ModuleConfig.ConfigListener;
import org.velreren.video.module.icommunication.BaseCommunication;
import org.velreren.video.module.icommunication.Callback;
import org.velreren.video.module.icommunication.ModuleBean;

public class PassportCommunication extends BaseCommunication {
    private static class PassportHolder {
        /**
         * The holder class creates the instance on the first getInstance call.
         */
        private static PassportCommunication INSTANCE = new PassportCommunication();
    }

    public static PassportCommunication getInstance() {
        return PassportHolder.INSTANCE;
    }

    private PassportCommunication() {
        ModuleConfig.getInstance().setListener(new ConfigListener() {
        });

    }

    @Override
    public Object getDataFromModule(ModuleBean moduleBean) {
        // Every incoming ModuleBean must be a CommunicationMessage; any other type throws
        // ClassCastException here.
        return getDataFromRequest((CommunicationMessage) moduleBean);
    }

    @Override
    public void sendDataToModule(ModuleBean moduleBean) {
        // Delegates to sendData, which goes through sendDataWithCallback with a null callback.
        sendData((CommunicationMessage) moduleBean);
    }

    @Override
    public void sendDataToModule(ModuleBean moduleBean, Callback callback) {
        sendDataWithCallback((CommunicationMessage) moduleBean, callback);
    }

    @Override
    public String getModuleName() {
        return "passport";
    }

    /**
     * Returns null for a null or invalid request and for unlisted actions. The cast to V is
     * unchecked, so a caller expecting the wrong type fails at its own assignment.
     */
    public <V> V getDataFromRequest(final CommunicationMessage request) {
        try {
            if (!isRequestValid(request)) {
                return null;
            }
            return (V) resolveDefaultData(request);
        } finally {
            // The message is recycled on every exit path, including early returns for invalid
            // requests.
            CommunicationMessage.recycle(request);
        }
    }

    // Default values returned by this placeholder passport module, keyed by action
    private Object resolveDefaultData(CommunicationMessage request) {
        // Values follow the action's expected type. Boolean actions give false, and string actions
        // give an empty string. Actions 101 and 302 give an empty UserInfo, and 130 gives an empty
        // LinkedList. Actions 122 and 124 give -1, and 123 gives 0. For example, action 110
        // returns Boolean false.
        switch (request.getAction()) {
            case 100:
                return false;
            case 101:
                return new UserInfo();
            case 102:
                return "";
            case 103:
                return "";
            case 104:
                return "";
            case 105:
                return "";
            case 106:
                return "";
            case 107:
                return false;
            case 108:
                return false;
            case 109:
                return false;
            case 110:
                return false;
            case 111:
                return false;
            case 112:
                return false;
            case 113:
                return false;
            case 114:
                return false;
            case 115:
                return false;
            case 116:
                return false;
            case 117:
                return false;
            case 118:
                return false;
            case 119:
                return "";
            case 120:
                return "";
            case 121:
                return "";
            case 122:
                return -1;
            case 123:
                return 0;
            case 124:
                return -1;
            case 125:
                return false;
            case 126:
                return false;
            case 127:
                return "";
            case 128:
                return "";
            case 129:
                return "";
            case 130:
                return new LinkedList<>();
            case 131:
                return "";
            case 132:
                return false;
            case 133:
                return false;
            case 227:
                return false;
            case 228:
                return false;
            case 229:
                return "";
            case 230:
                return false;
            case 231:
                return false;
            case 232:
                return false;
            case 233:
                return false;
            case 239:
                return "";
            case 241:
                return false;
            case 242:
                return false;
            case 243:
                return "";
            case 244:
                return false;
            case 245:
                return false;
            case 246:
                return false;
            case 247:
                return false;
            case 250:
                return false;
            case 251:
                return false;
            case 252:
                return "";
            case 253:
                return false;
            case 254:
                return false;
            case 255:
                return false;
            case 302:
                return new UserInfo();
            case 308:
                return "";
            case 309:
                return "";
            case 1200:
                return "";
            case 1211: {
                return "";
            }
            default:
                break;
        }
        // Actions not listed, such as 200, fall through to null.
        return null;
    }

    public void sendData(CommunicationMessage message) {
        // Without a callback only validation and recycling take effect.
        sendDataWithCallback(message, null);
    }

    public <V> void sendDataWithCallback(CommunicationMessage request, Callback<V> callback) {
        try {
            // A valid request goes to notifyFailure. Any other request, including null, gets
            // onFail(null) directly when a callback is present.
            boolean isRequestValid = isRequestValid(request);
            if (isRequestValid) {
                notifyFailure(request, callback);
            } else {
                if (callback != null) {
                    callback.onFail(null);
                }
                isErrorRequest(request);
            }
        } finally {
            // The message is recycled after the callback has run, so callbacks may read it during
            // the call but must not keep it.
            CommunicationMessage.recycle(request);
        }
    }

    @SuppressWarnings("unchecked")
    private <V> void notifyFailure(CommunicationMessage request, Callback<V> callback) {
        // Each branch calls onFail and none calls onSuccess. Action 200 passes a fresh
        // CommunicationMessage, 209 an empty Pair, and 211 and 212 the integer 0. The other listed
        // actions pass an empty string, and unlisted ones pass null.
        switch (request.getAction()) {
            case 200:
                if (callback != null) {
                    // The obtained message is handed to the callback and is not recycled here.
                    callback.onFail(CommunicationMessage.obtain());
                }
                break;
            case 202:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 203:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 204: {
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            }
            case 205:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 206:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 208:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 209:
                if (callback != null) {
                    callback.onFail(Pair.create("", ""));
                }
                break;
            case 211:
                if (callback != null) {
                    callback.onFail(0);
                }
                break;
            case 212:
                if (callback != null) {
                    callback.onFail(0);
                }
                break;
            case 215:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 225:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 234:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 235:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 236:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 237:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 238:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 310:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            case 311:
                if (callback != null) {
                    callback.onFail("");
                }
                break;
            default:
                if (callback != null) {
                    callback.onFail(null);
                }
        }
    }

    private boolean isRequestValid(CommunicationMessage request) {
        boolean isRequestValid = false;
        if (null != request) {
            // Validity is an exact match of sequenceNo against this constant; any other value
            // makes both entry points treat the request as invalid.
            isRequestValid = request.sequenceNo == 8388608;
        }
        return isRequestValid;
    }

    private boolean isErrorRequest(CommunicationMessage request) {
        boolean isErrorRequest = false;
        if (null != request) {
            // This is the same exact-match test against a second constant, and a null request
            // yields false.
            isErrorRequest = request.sequenceNo == 12582912;
        }
        return isErrorRequest;
    }
}
