/*
 * Shows the privacy menu page: a back button and four entries that open two web pages, a license
 * screen and the permission settings screen. Each entry handler first stores the page key in
 * PrefsHolder slot S2 and posts an item click through QosReporter with its own tracking key, then
 * starts its target. The back button stores its key in slot S4 before leaving. onStart posts a
 * start event, and onPause stores S2 and S3 and posts a time event, all under the privacyPage key.
 */
package com.iqiyi.amoeba.privacysetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.base.WebViewActivity;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.privacy.PrivacyLicenseActivity;
import com.iqiyi.wlanplay.R;

public class PrivacyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.privacy));

        findViewById(R.id.button_back).setOnClickListener(button -> onBackClick(button));
        findViewById(R.id.item_privacy_qiyi).setOnClickListener(button -> openQiyiPrivacy(button));
        findViewById(R.id.item_privacy_pps).setOnClickListener(button -> openPpsPrivacy(button));
        findViewById(R.id.item_privacy_license).setOnClickListener(button -> openLicense(button));
        findViewById(R.id.item_privacy_settings).setOnClickListener(button -> openPermissionSettings(button));
    }

    private void onBackClick(View button) {
        // The back-click key goes into slot S4 before onBackPressed finishes the activity.
        PrefsHolder.getInstance().setS4(TrackingKeys.backClick);
        onBackPressed();
    }

    private void openQiyiPrivacy(View button) {
        PrefsHolder.getInstance().setS2(TrackingKeys.privacyPage);
        QosReporter.getInstance().postItemClick(TrackingKeys.privacyPage, "", TrackingKeys.privacyPage, TrackingKeys.qiyiPrivacyClick);
        Intent intent = new Intent(this, WebViewActivity.class);
        // The wlanplay.privacy.url system property can override the URL; when it is unset, the
        // built-in default is used. The URL travels as extra_url and the title as extra_title.
        intent.putExtra("extra_url", System.getProperty("wlanplay.privacy.url", "https://www.vendor.example/common/app/privateh5_app.html"));
        intent.putExtra("extra_title", getString(R.string.privacy_qiyi));
        startActivity(intent);
    }

    private void openPpsPrivacy(View button) {
        PrefsHolder.getInstance().setS2(TrackingKeys.privacyPage);
        QosReporter.getInstance().postItemClick(TrackingKeys.privacyPage, "", TrackingKeys.privacyPage, TrackingKeys.ppsPrivacyClick);
        Intent intent = new Intent(this, WebViewActivity.class);
        // Same pattern as the entry above, but it uses the wlanplay.agreement.url property and its
        // own default.
        intent.putExtra("extra_url", System.getProperty("wlanplay.agreement.url", "https://www.vendor.example/common/loginProtocol.html"));
        intent.putExtra("extra_title", getString(R.string.privacy_pps));
        startActivity(intent);
    }

    private void openLicense(View button) {
        PrefsHolder.getInstance().setS2(TrackingKeys.privacyPage);
        QosReporter.getInstance().postItemClick(TrackingKeys.privacyPage, "", TrackingKeys.privacyPage, TrackingKeys.licenseClick);
        startActivity(new Intent(this, PrivacyLicenseActivity.class));
    }

    private void openPermissionSettings(View button) {
        PrefsHolder.getInstance().setS2(TrackingKeys.privacyPage);
        QosReporter.getInstance().postItemClick(TrackingKeys.privacyPage, "", TrackingKeys.privacyPage, TrackingKeys.permissionSettingsClick);
        // Opens the list whose rows show each system permission and lead to its settings.
        startActivity(new Intent(this, PrivacySettingsActivity.class));
    }

    @Override
    public void onStart() {
        // Posted before super.onStart on every start, so returning from any page opened here sends
        // another start event.
        QosReporter.getInstance().postPlayerStart(TrackingKeys.privacyPage, TrackingKeys.privacyPage, "", "");
        super.onStart();

    }

    @Override
    protected void onPause() {
        // Runs each time the page leaves the foreground, including when one of the entries above
        // opens another screen, so each of those visits posts a time event.
        PrefsHolder.getInstance().setS2(TrackingKeys.privacyPage);
        PrefsHolder.getInstance().setS3(TrackingKeys.privacyPage);
        QosReporter.getInstance().postTimeQos(TrackingKeys.privacyPage, "");
        super.onPause();
    }

}
