/*
 * Hosts WifiSelfShareFragment under the Wi-Fi invite title and sets the screen brightness each
 * time the page resumes.
 */
package com.iqiyi.amoeba.selfshare;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.wlanplay.R;

public class WifiSelfShareActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		wifiFragment = new WifiSelfShareFragment();
		return wifiFragment;
	}

	@Override
	protected String getPageTitle2() {
		return getString(R.string.wifi_invite_install);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the brightness setting is applied again after the page
		// returns to the foreground.
		ScreenUtil.setScreenBrightness(this, 254);
	}

	private WifiSelfShareFragment wifiFragment;
}
