/*
 * Passes commands from a page to native code: the page calls executeCmd with a JSON string, and
 * its "cmd" value plus the whole parsed object go to the registered listener. Malformed JSON or a
 * missing "cmd" key is caught and printed, and then nothing is forwarded.
 */
package com.iqiyi.amoeba.download;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import com.iqiyi.amoeba.common.log.AlogLogger;

public class WebPageJsInterface {

    private WebView webView;
    private WebCmdListener listener = null;

    public interface WebCmdListener {
        void onCmdFromWebPage(String cmd, JSONObject params);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setListener(WebCmdListener l) {
        this.listener = l;
    }

    @JavascriptInterface
    public void executeCmd(String data) {
        // data: a JSON object with a "cmd" field
        AlogLogger.debug("AMB_DOWN_WebPageJsInterface", data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String cmd = jsonObject.getString("cmd");
            AlogLogger.debug("AMB_DOWN_WebPageJsInterface", "executeCmd: cmd: " + cmd);
            if (cmd == null) {
                return;
            }
            if (listener != null) {
                // Runs on the bridge's background thread, so the listener must post any UI work
                // itself.
                listener.onCmdFromWebPage(cmd, jsonObject);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }
}
