/*
 * Bridges script calls from a page to native code: the page calls Cmd with a JSON string whose
 * "cmd" field picks an action. Two commands build a CloudFileInfo from the JSON and hand it to the
 * listener. One sends a POST with the given headers through OkHttp and returns the reply to the
 * page by running a script. One looks up a named cookie for a fixed host and returns its value the
 * same way. Replies go through executeJs, which posts to the WebView, so setWebView must be called
 * before any reply-producing command.
 */
package com.iqiyi.amoeba.download;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.iqiyi.amoeba.common.download.CloudFileInfo;
import com.iqiyi.amoeba.common.log.AlogLogger;

public class OctopusJSInterface {

    private WebView webView;
    private UserFileActionListener listener = null;

    public interface UserFileActionListener {
        void onUserFileAction(CloudFileInfo cloudFileInfo);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setListener(UserFileActionListener l) {
        this.listener = l;
    }

    /**
     * Called by the WebView on a background bridge thread, so the blocking network call below does
     * not stall the UI. A missing key makes getString throw JSONException, which is caught and
     * printed, and the page then gets no reply.
     */
    @JavascriptInterface
    public void Cmd(String data) {
        AlogLogger.debug("AMB_DOWN_OctopusJSInterface", data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String cmd = jsonObject.getString("cmd");
            if (cmd == null) {
                return;
            }
            if (cmd.equals("BaiduDownload") || cmd.equals("VideoPlay")) {
                // Both commands share one builder; VideoPlay differs only by setting videoPlay.
                CloudFileInfo cloudFileInfo = buildFileInfo(cmd, jsonObject);
                if (listener != null) {
                    listener.onUserFileAction(cloudFileInfo);
                }
            } else if (cmd.equals("HTTPRequest")) {
                final String url = jsonObject.getString("url");
                String id = jsonObject.getString("id");
                String body = jsonObject.getString("body");
                // Every key of the "header" object becomes a request header, and addHeader lets
                // the same name repeat.
                JSONObject headers = jsonObject.getJSONObject("header");
                Request.Builder requestBuilder = new Request.Builder();
                Iterator<String> it = headers.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    requestBuilder.addHeader(key, headers.getString(key));
                }
                // A null media type sends the body without a Content-Type, and the method is
                // always POST.
                Request request = requestBuilder.post(RequestBody.create(null, body)).url(url).build();
                OkHttpClient httpClient = new OkHttpClient.Builder().build();
                try {
                    // execute blocks until the reply arrives, on the bridge thread.
                    ResponseBody response = httpClient.newCall(request).execute().body();
                    if (response != null) {
                        // The reply text is spliced raw into the script: for id 7 and reply
                        // {"a":1} the page gets panHelper.httpResponse('{"id": "7", "response":
                        // {"a":1}}').
                        executeJs("panHelper.httpResponse('{\"id\": \"" + id + "\", \"response\": " + response.string() + "}')");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (cmd.equals("GetBDUSS")) {
                // The cookie header for a fixed host is split on semicolons, and each piece is
                // parsed on its own.
                String cookie = CookieManager.getInstance().getCookie("http://d.pcs.baidu.com");
                for (String token : cookie.split(";")) {
                    List<HttpCookie> cookieList = HttpCookie.parse(token);
                    // Every piece named BDUSS makes its own call to the page with that value.
                    if (cookieList.size() > 0 && cookieList.get(0).getName().equals("BDUSS")) {
                        executeJs("panHelper.update_BDUSS('" + cookieList.get(0).getValue() + "');");
                    }
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    private void executeJs(String jsContent) {
        AlogLogger.debug("AMB_DOWN_OctopusJSInterface", "execute: " + jsContent);
        // Before KitKat nothing is sent, since evaluateJavascript does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // post moves the call from the bridge thread onto the WebView's thread, where WebView
            // methods must be called.
            webView.post(() -> evaluateJs(jsContent));
        }
    }

    private void evaluateJs(String jsContent) {
        webView.evaluateJavascript(jsContent, null);
    }

    /**
     * Each JSON field read here is required, and a missing one throws to Cmd; the cookie comes
     * from the cookie store for the same fixed host rather than from the JSON.
     */
    private CloudFileInfo buildFileInfo(String cmd, JSONObject jsonObject) throws JSONException {
        CloudFileInfo file = new CloudFileInfo();
        if (cmd.equals("VideoPlay")) {
            file.videoPlay = true;
        }
        file.url = jsonObject.getString("url");
        file.cookie = CookieManager.getInstance().getCookie("http://d.pcs.baidu.com");
        file.name = jsonObject.getString("name");
        file.size = jsonObject.getLong("size");
        file.playable = jsonObject.getBoolean("playable");
        file.cloudCfg = jsonObject.getString("cloudcfg");
        JSONArray urls = jsonObject.getJSONArray("urls");
        for (int i = 0; i < urls.length(); i++) {
            file.urls.add(urls.getString(i));
        }
        return file;
    }
}
