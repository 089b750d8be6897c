/*
 * Shows a web page in a WebView, taking the URL and title from the launching intent, and reports
 * page statistics when the activity becomes visible and again when it pauses.
 */
package com.iqiyi.amoeba.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

public class WebViewActivity extends BaseActivity {

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		Intent intent = getIntent();
		// Both extras are read under fixed keys that the launching code must use.
		String url = intent.getStringExtra("extra_url");
		CharSequence title = stripTitleBrackets(intent.getCharSequenceExtra("extra_title"));
		((TextView) findViewById(R.id.tv_page_title)).setText(title.toString());
		findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		webView = (WebView) findViewById(R.id.webview);
		// JavaScript is turned on before loading so that pages relying on scripts can run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	private void onBackClicked(View view) {
		onBackPressed();
	}

	// 去掉标题两端的书名号《》
	private CharSequence stripTitleBrackets(CharSequence title) {
		if (title.length() > 2 && title.charAt(0) == '\u300a' && title.charAt(title.length() - 1) == '\u300b') {
			return title.subSequence(1, title.length() - 1);
		} else {
			return title;
		}
	}


	@Override
	public void onStart() {
		// Reports the web page as started each time it becomes visible, with empty values for the
		// last two arguments.
		QosReporter.getInstance().postPlayerStart(TrackingKeys.PAGE_WEB_VIEW, TrackingKeys.PAGE_WEB_VIEW, "", "");
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Records the web page under both S2 and S3 in the shared holder before posting the time
		// statistics for this page.
		PrefsHolder.getInstance().setS2(TrackingKeys.PAGE_WEB_VIEW);
		PrefsHolder.getInstance().setS3(TrackingKeys.PAGE_WEB_VIEW);
		// 页面结束时的逻辑
		QosReporter.getInstance().postTimeQos(TrackingKeys.PAGE_WEB_VIEW, "");
		super.onPause();
	}
}
