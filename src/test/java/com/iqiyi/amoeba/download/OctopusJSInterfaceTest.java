/*
 * Checks the bridge a web page calls with JSON commands, where the cmd field of the string passed
 * to Cmd picks the action. A BaiduDownload command becomes a CloudFileInfo handed to the listener,
 * with the cookie stored for the download host attached. An HTTPRequest command is sent to the
 * given URL as a POST, and its reply is handed back to the page by evaluating JavaScript in the
 * WebView. setUp places the WebView in an activity window and attaches it to the bridge before any
 * command is sent.
 */
package com.iqiyi.amoeba.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.iqiyi.amoeba.common.download.CloudFileInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.web.LoopbackWebServer;

@RunWith(RobolectricTestRunner.class)
public class OctopusJSInterfaceTest {
    private LoopbackWebServer server;
    private WebView webView;
    private OctopusJSInterface bridge;

    @Before
    public void setUp() throws Exception {
        server = LoopbackWebServer.startAndPointSettings();
        // the page's WebView lives in a window, as in the browser tab, so posted calls run
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(page);
        page.setContentView(webView);
        bridge = new OctopusJSInterface();
        bridge.setWebView(webView);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNetdiskDownloadFromThePageReachesTheListenerWithItsFileDetails() throws Exception {
        // A cookie is stored for the download host first; the result is checked with contains, so
        // extra cookie text in the value does not fail the test.
        CookieManager.getInstance().setCookie("http://d.pcs.baidu.com", "BDUSS=abc123");
        List<CloudFileInfo> actions = new ArrayList<>();
        // Each info the bridge produces is collected in order; the count is checked right after
        // Cmd without idling, so this command is handled synchronously.
        bridge.setListener(actions::add);

        JSONObject cmd = new JSONObject()
                .put("cmd", "BaiduDownload").put("url", "http://127.0.0.1/file/42").put("name", "lesson.mp4")
                .put("size", 4096).put("playable", true).put("cloudcfg", "cfg")
                .put("urls", new org.json.JSONArray().put("http://127.0.0.1/a").put("http://127.0.0.1/b"));
        bridge.Cmd(cmd.toString());

        assertEquals(1, actions.size());
        CloudFileInfo info = actions.get(0);
        assertEquals("lesson.mp4", info.name);
        assertEquals(4096, info.size);
        assertTrue(info.playable);
        // videoPlay is expected to stay false even though playable is true, since the command
        // carries no field for it.
        assertEquals(false, info.videoPlay);
        assertEquals(2, info.urls.size());
        assertTrue(info.cookie.contains("BDUSS=abc123"));
    }

    @Test
    public void aPageRequestIsPostedAndItsAnswerIsHandedBackToThePage() throws Exception {
        server.put("/api/list", "application/json", "{\"files\":[1,2]}");
        JSONObject cmd = new JSONObject()
                .put("cmd", "HTTPRequest").put("url", server.getBaseUrl() + "/api/list").put("id", "7")
                .put("body", "dir=/videos").put("header", new JSONObject().put("X-Page", "netdisk"));
        bridge.Cmd(cmd.toString());
        // The request's outcome reaches the page through the main looper, so it is idled before
        // the server's records and the evaluated script are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<LoopbackWebServer.Received> posts = server.getReceived("/api/list");
        assertEquals(1, posts.size());
        assertEquals("POST", posts.get(0).method);
        // The command's header object becomes a request header; the server records header names in
        // lower case, hence x-page for X-Page.
        assertEquals("netdisk", posts.get(0).headers.get("x-page"));
        // The reply goes to panHelper.httpResponse as one single-quoted JSON string holding the
        // request id and the raw response body, here id 7 and {"files":[1,2]}.
        assertEquals("panHelper.httpResponse('{\"id\": \"7\", \"response\": {\"files\":[1,2]}}')",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}
