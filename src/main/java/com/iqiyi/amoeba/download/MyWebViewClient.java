/*
 * Steers a WebView's navigation, user agent and script injection from configured rules, and
 * reports page lifecycle events through QosReporter. Every URL seen in shouldOverrideUrlLoading
 * first passes through doUaInjection. That method matches the URL against each rule's site
 * patterns and, on a match, switches to the rule's agent and reloads the URL. With no match it
 * falls back to the first non-empty agent it saw, kept in a static field shared by all instances.
 * When a page finishes and injection is enabled, injectJs runs the same matching against the
 * view's current URL and evaluates each matching rule's script, caching script text per site
 * pattern in a static map. Every sub-resource request is forwarded to an optional
 * FileSelectCallback without altering the response, and setActivity must be called before any page
 * finishes, since onPageFinished sets that activity's title.
 */
package com.iqiyi.amoeba.download;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.bean.InjectRule;
import com.iqiyi.amoeba.common.config.bean.JsInject;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.util.MediaFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MyWebViewClient extends WebViewClient {
    /**
     * Starts empty and is filled by doUaInjection from the first non-empty agent it sees; being
     * static, it is shared by every client and WebView, so the agent restored everywhere is the
     * one from whichever view was seen first.
     */
    public static String originalUserAgent = new String();
    /**
     * Script text keyed by the matching site pattern string rather than by the rule's file, so two
     * rules with the same pattern share one entry, and entries live for the whole process.
     */
    private static Map<String, String> jsCache = new HashMap<String, String>();
    private boolean isHttp;
    public Activity activity;
    /**
     * When true, onPageFinished clears the back/forward history once and then resets this to
     * false.
     */
    private boolean shouldClearHistory = false;
    private FileSelectCallback fileSelectCallback;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Uses the request's own URL from Lollipop on and the request's toString otherwise.
        String url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            url = request.getUrl().toString();
        else
            url = request.toString();
        // Runs before the scheme check, so the agent is adjusted even for URLs this method then
        // declines, and doUaInjection may itself call loadUrl when a rule matches.
        doUaInjection(view, url);
        QosReporter.getInstance().postPageQos(url, "redirect");
        // Only http and https go to the default handling; any other scheme, e.g. a mailto: link,
        // returns true so the WebView does not load it.
        isHttp = url.startsWith("http:") || url.startsWith("https:");
        if (isHttp) {
            AlogLogger.debug("AMB_DOWN_MyWebViewClient", "shouldOverrideUrlLoading: load viewUrl: " + view.getUrl() + ", url: " + url);
            // The default string overload returns false, letting the WebView load the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            AlogLogger.debug("AMB_DOWN_MyWebViewClient", "shouldOverrideUrlLoading: ignore viewUrl: " + view.getUrl() + ", url: " + url);
            return true;
        }
    }

    // Applies the configured user agent for matching sites, otherwise restores the original one.
    public static void doUaInjection(WebView view, String url) {
        // The agent is captured only while the stored value is empty, so later calls never
        // overwrite it, even after this method has swapped in a rule's agent.
        if (TextUtils.isEmpty(originalUserAgent) && !TextUtils.isEmpty(view.getSettings().getUserAgentString())) {
            originalUserAgent = view.getSettings().getUserAgentString();
            AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doUaInjection: store original UA: " + originalUserAgent + ", webViewUrl: " + view.getUrl() + ", url: " + url);
        }

        if (url != null) {
            JsInject jsInject = ConfigUtil.getJsInject();
            if (jsInject != null) {
                List<InjectRule> rules = jsInject.getInjectRules();
                if (rules != null) {
                    for (InjectRule injectRule : rules) {
                        List<String> sites = injectRule.getInjectSites();
                        if (sites != null) {
                            for (String site : sites) {
                                if (Pattern.compile(site).matcher(url).matches() && injectRule.getInjectUa() != null && !injectRule.getInjectUa().isEmpty()) {
                                    AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doUaInjection: matches: webViewUrl: " + view.getUrl() + ", url: " + url);
                                    // Reloads only when the agent really differs, so a later call
                                    // for the same URL finds the agent already equal and does not
                                    // reload again.
                                    if (view.getSettings().getUserAgentString() != null && !view.getSettings().getUserAgentString().equals(injectRule.getInjectUa())) {
                                        String webViewUrl = view.getUrl();
                                        // The agent is set before loadUrl so the reload is sent
                                        // with the rule's agent.
                                        view.getSettings().setUserAgentString(injectRule.getInjectUa());
                                        AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doUaInjection: set UA: webViewUrl: " + view.getUrl() + ", url: " + url);
                                        view.loadUrl(url);
                                        AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doUaInjection: done: webViewUrl: " + view.getUrl() + ", url: " + url);
                                    }
                                    // The first matching site with an agent wins, and returning
                                    // here skips the restore step below, leaving the rule's agent
                                    // in place.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when the URL is null, the config or its rules are absent, or no site matches;
        // the view is put back on the stored agent if its current agent is empty or different.
        if (!TextUtils.isEmpty(originalUserAgent)) {
            if (TextUtils.isEmpty(view.getSettings().getUserAgentString()) || !view.getSettings().getUserAgentString().equals(originalUserAgent)) {
                AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doUaInjection: restore original UA: " + originalUserAgent + ", currentUA: " + view.getSettings().getUserAgentString() + ", webViewUrl: " + view.getUrl() + ", url: " + url);
                view.getSettings().setUserAgentString(originalUserAgent);
                AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doUaInjection: restore done UA: " + view.getSettings().getUserAgentString() + ", webViewUrl: " + view.getUrl() + ", url: " + url);
            }
        }
    }

    /**
     * For each rule, the first of its site patterns that fully matches the URL selects that rule's
     * script, taken from jsCache or, on first use, read from a file in the config cache directory.
     * The break below leaves only the site loop, so several rules can each inject into one page. A
     * missing file or a read error is logged, injects nothing and caches nothing, so the file is
     * looked for again on the next finished page.
     */
    private void injectJs(WebView view, String url) {
        JsInject jsInject = null;
        if (url != null) {
            jsInject = ConfigUtil.getJsInject();
            if (jsInject != null) {
                List<InjectRule> rules = jsInject.getInjectRules();
                if (rules != null) {
                    for (InjectRule injectRule : rules) {
                        List<String> sites = injectRule.getInjectSites();
                        if (sites != null) {
                            for (String site : sites) {
                                if (Pattern.compile(site).matcher(url).matches()) {
                                    AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doJsInjection: matches: url: " + url);
                                    String jsContent = null;
                                    if (jsCache.containsKey(site)) {
                                        AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doJsInjection: cached: url: " + url);
                                        jsContent = jsCache.get(site);
                                    }
                                    else {
                                        try {
                                            // The name returned by MediaFileUtils.getFileName for
                                            // the rule's inject file is joined to the config cache
                                            // directory to form the path.
                                            String id = MediaFileUtils.getFileName(injectRule.getInjectFile());
                                            String filePath = ConfigUtil.getCacheDir() + File.separator + id;
                                            File injectFile = new File(filePath);
                                            if (injectFile.exists()) {
                                                AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doJsInjection: read from file: " + filePath + ", url: " + url);
                                                InputStream inputStream = new FileInputStream(filePath);
                                                try {
                                                    // available() is taken as the file length to size
                                                    // the buffer, and the bytes are decoded with the
                                                    // platform default charset.
                                                    int size = inputStream.available();
                                                    byte[] buffer = new byte[size];
                                                    inputStream.read(buffer);
                                                    jsContent = new String(buffer);
                                                    // Caching happens only after a successful read,
                                                    // under the site pattern that matched.
                                                    jsCache.put(site, jsContent);
                                                } finally {
                                                    inputStream.close();
                                                }
                                            } else {
                                                AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doJsInjection: file not found: " + filePath + ", url: " + url);
                                            }
                                        } catch (Exception e) {
                                            AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doJsInjection: failed: url: " + url + ", error: " + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                        if (jsContent != null) {
                                        // inject js into webView
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            // Before KitKat there is no evaluateJavascript, so the
                                            // script is run by loading it as a javascript: URL
                                            // instead.
                                            jsContent = "javascript: " + jsContent;
                                        }
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            // Runs the script in the current page and asks for no
                                            // result callback.
                                            view.evaluateJavascript(jsContent, null);
                                        } else {
                                            view.loadUrl(jsContent);
                                        }
                                        AlogLogger.debug("AMB_DOWN_MyWebViewClient", "doJsInjection: finished: url: " + url);
                                    }
                                    // Ends only this rule's site loop; the next rule is still
                                    // checked against the same URL.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AlogLogger.debug("AMB_DOWN_MyWebViewClient", "onPageFinished: viewUrl: " + view.getUrl() + ", url: " + url);
        QosReporter.getInstance().postPageQos(url, "finish");
        // Needs setActivity to have been called first, and uses the title of the page that just
        // finished.
        this.activity.setTitle(view.getTitle());
        if (shouldClearHistory) {
            view.clearHistory();
            shouldClearHistory = false;
        }

        // Matches against view.getUrl() rather than the callback's url argument, so the view's
        // current address decides which scripts run.
        if (ConfigUtil.isJsInjectionOpen())
            injectJs(view, view.getUrl());
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            url = request.getUrl().toString();
        else
            url = request.toString();
        AlogLogger.warn("AMB_DOWN_MyWebViewClient", "onReceivedError: viewUrl: " + view.getUrl() + ", url: " + url);
        // Also fires for failed sub-resources, so an error event may be reported for a URL other
        // than the main page.
        QosReporter.getInstance().postPageQos(url, "error");
        super.onReceivedError(view, request, error);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // This callback runs on a WebView background thread for each resource, so the file-select
        // callback runs off the main thread too; returning null lets the WebView load the resource
        // normally.
        notifySelectFile(url);
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // getUrl on the request exists only from Lollipop on; below that, this returns without
        // notifying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        String uri = request.getUrl().toString();
        notifySelectFile(uri);
        return null;
    }

    /**
     * Passes the URL on unchanged when a callback is set; with none set it is dropped.
     */
    public void notifySelectFile(String url) {
        if (null != fileSelectCallback)
            fileSelectCallback.onSelectFile(url);
    }

    /**
     * Receives each resource URL the WebView requests, on the thread that shouldInterceptRequest
     * runs on.
     */
    public interface FileSelectCallback {
        void onSelectFile(String url);
    }

    public void setFileSelectCallback(FileSelectCallback fileSelectCallback) {
        this.fileSelectCallback = fileSelectCallback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlogLogger.debug("AMB_DOWN_MyWebViewClient", "onPageStarted:: viewUrl: " + view.getUrl() + ", url: " + url);
        QosReporter.getInstance().postPageQos(url, "start");
        super.onPageStarted(view, url, favicon);
    }
}
