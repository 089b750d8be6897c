/*
 * Opens the web login page in a WebView with JavaScript enabled. The URL comes from the system
 * property "livecast.login.url", falling back to a built-in default. CastWebViewClient gets a
 * reference to this activity, and the close button behaves like back, returning to the caller.
 */
package com.iqiyi.amoeba.livecast;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.iqiyi.amoeba.common.ui.BaseActivity;

public class LoginActivity extends BaseActivity {
    private CastWebViewClient mWebViewClient = new CastWebViewClient();
    static boolean loggedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.close_login).setOnClickListener(view -> closeLogin(view));
        WebView webView = (WebView) findViewById(R.id.web);
        String url = System.getProperty("livecast.login.url", "https://m.video-portal.example/user.html#baseLogin");
        webView.loadUrl(url);
        // The client gets its activity reference before it is attached to the WebView.
        mWebViewClient.activity = this;
        webView.setWebViewClient(mWebViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void closeLogin(View view) {
        onBackPressed();
    }
}
