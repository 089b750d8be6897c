/*
 * Loads the asset privacy/licenses.html into the page's text view as HTML, with a back button and
 * links that open inside the app.
 */
package com.iqiyi.amoeba.privacy;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the licences of the open-source libraries the app ships (asset privacy/licenses.html).
 */
public class PrivacyLicenseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_license);
        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.privacy_license));
        findViewById(R.id.button_back).setOnClickListener(v -> onBackPressed());

        TextView content = (TextView) findViewById(R.id.privacy_content);
        // The asset is read in 4096-byte chunks into memory and decoded as UTF-8. If it cannot be
        // opened or read, the stack trace is printed and the text view stays empty.
        try (InputStream in = getAssets().open("privacy/licenses.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            String html = out.toString("UTF-8");
            // Android 7.0 (API 24) and later take the compact HTML mode. Older releases only have
            // the one-argument Html.fromHtml.
            content.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(html));
            // Without this movement method the URL spans of the parsed HTML would not react to
            // taps.
            content.setMovementMethod(PrivacyLinkMovementMethod.create(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
