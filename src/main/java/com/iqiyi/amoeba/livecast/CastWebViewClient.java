/*
 * Tracks the login cookie of pages shown in a WebView and closes the hosting activity when
 * navigation reaches the site's base page or its u/ page. The navigation and page-finish callbacks
 * both copy any non-empty cookie into CastPrefs and the live_cast_login preferences. Intercepted
 * resource URLs are forwarded to an optional UrlListener. The public activity field must be set
 * before the WebView calls back, since two callbacks use it without a null check.
 */
package com.iqiyi.amoeba.livecast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iqiyi.amoeba.common.log.AlogLogger;

public class CastWebViewClient extends WebViewClient {
    public Activity activity;

    private UrlListener urlListener;
    /**
     * When true, the next finished page clears the WebView's back history, then the flag resets.
     */
    private boolean clearHistoryPending = false;


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url;
        if (Build.VERSION.SDK_INT >= 21) {
            url = request.getUrl().toString();
        } else {
            url = request.toString();
        }

        // Only http and https URLs are handled here; any other scheme returns true below, so the
        // WebView does not load it.
        isHttpUrl = url.startsWith("http:") || url.startsWith("https:");
        if (isHttpUrl) {
            CastPrefs.cookie = CookieManager.getInstance().getCookie(url);
            // An empty cookie leaves sessionCookie and the stored preference as they were, but
            // CastPrefs.cookie is still overwritten.
            if (!TextUtils.isEmpty(CastPrefs.cookie)) {
                CastPrefs.sessionCookie = CastPrefs.cookie;
                activity.getSharedPreferences("live_cast_login", Activity.MODE_PRIVATE).edit().putString("cookie", CastPrefs.cookie).apply();
            }

            AlogLogger.debug("AMB_UTIL_CommonWebViewClient","shouldOverrideUrlLoading: load viewUrl: "+view.getUrl()+", url: "+url);
            AlogLogger.debug("AMB_UTIL_CommonWebViewClient","shouldOverrideUrlLoading: cookie present: " + !TextUtils.isEmpty(CastPrefs.cookie));

            // The base address comes from the livecast.site.url system property, with a built-in
            // fallback; a request for that base or base + u/ finishes the activity.
            String site = System.getProperty("livecast.site.url", "https://m.video.example/");
            if(url.equals(site + "u/") ||url.equals(site)){
                activity.finish();
            }

            // Defers to the base class String overload, which by default lets the WebView load the
            // URL.
            return super.shouldOverrideUrlLoading(view, url);
        }
        AlogLogger.debug("AMB_UTIL_CommonWebViewClient", "shouldOverrideUrlLoading: ignore viewUrl: "+view.getUrl()+", url: "+url);
        return true;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        AlogLogger.debug("AMB_UTIL_CommonWebViewClient","onPageFinished: viewUrl: "+view.getUrl()+", url: "+url+", title: "+view.getTitle());
        activity.setTitle(view.getTitle());

        if (clearHistoryPending) {
            view.clearHistory();
            clearHistoryPending = false;
        }

        // 页面加载完成后再读取一次Cookie
        CastPrefs.cookie = CookieManager.getInstance().getCookie(url);
        AlogLogger.debug("AMB_UTIL_CommonWebViewClient", "Fetch Cookie: " + (TextUtils.isEmpty(CastPrefs.cookie) ? "none" : "present"));

        if (!TextUtils.isEmpty(CastPrefs.cookie)) {
            CastPrefs.sessionCookie = CastPrefs.cookie;
            activity.getSharedPreferences("live_cast_login", Activity.MODE_PRIVATE).edit().putString("cookie", CastPrefs.cookie).apply();
        }

        super.onPageFinished(view, url);

        String site = System.getProperty("livecast.site.url", "https://m.video.example/");
        // Unlike shouldOverrideUrlLoading, both the WebView's current URL and the finished URL
        // must equal the base page, or both must equal its u/ page.
        if ((view.getUrl().equals(site + "u/") && url.equals(site + "u/"))||
                (view.getUrl().equals(site) && url.equals(site))){
            activity.finish();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String url;
        if (Build.VERSION.SDK_INT >= 21) {
            url = request.getUrl().toString();
        } else {
            url = request.toString();
        }
        AlogLogger.warn("AMB_UTIL_CommonWebViewClient","onReceivedError: viewUrl: " + view.getUrl() + ", url: " + url);
        super.onReceivedError(view, request, error);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets the WebView fetch the resource itself; this client only observes the
        // URL.
        notifyUrl(url);
        return null;
    }


    @Override
    public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT < 21) {
            return null;
        }
        String url = request.getUrl().toString();
        notifyUrl(url);
        return null;
    }


    /**
     * Both intercept overloads funnel into this method, which skips the call when no UrlListener
     * is set.
     */
    private void notifyUrl(String url) {
        if (urlListener != null) {
            urlListener.onUrl(url);
        }
    }

    /**
     * Holds the scheme test of the last URL passed to shouldOverrideUrlLoading.
     */
    private boolean isHttpUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlogLogger.debug("AMB_UTIL_CommonWebViewClient", "onPageStarted:: viewUrl: "+view.getUrl()+", url: "+url);

        super.onPageStarted(view, url, favicon);
    }

    public interface UrlListener {
        void onUrl(String url);
    }
}
