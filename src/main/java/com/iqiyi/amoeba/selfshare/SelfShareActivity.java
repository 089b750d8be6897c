/*
 * Hosts the invite-to-install page and keeps the promotion APK files current before sharing. When
 * it creates its fragment, it starts a background refresh of those APKs if the promotion is active
 * and either the stored APK version differs from the app's version name or no APK files exist. It
 * also handles the location-permission result for request code 102. When both location permissions
 * are granted and the location check passes, it asks the fragment to open Wi-Fi sharing.
 */
package com.iqiyi.amoeba.selfshare;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.amoeba.common.apkchannel.PromotionUtil;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.sdk.util.PromotionRules;
import com.iqiyi.wlanplay.R;

public class SelfShareActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		selfShareFragment = new SelfShareFragment();
		if (PromotionRules.isPromotionActive(this) &&
				(!StringUtil.isEqual(FileUtils3.getVersionName(this), AppPreferences.getInstance().getPromotionApkVersion()) || !PromotionUtil.hasApkFiles())) {
			// The refresh runs on TaskExecutor, so fragment creation does not wait for the APK
			// files.
			TaskExecutor.execute(() -> enableShareService());
		}
		return selfShareFragment;
	}

	private void enableShareService() {
		PromotionUtil.refreshPromotionApks(SelfShareActivity.this);
	}

	@Override
	protected String getPageTitle2() {
		return getString(R.string.invite_install);
	}

	public static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both coarse and fine location must be granted for the Wi-Fi path to continue.
		if (requestCode == 102) {
			updateLocationPermission(PermissionUtil.hasAllPermissions(this, LOCATION_PERMISSIONS));
		}
	}

	private void updateLocationPermission(boolean granted) {
		permissionGranted = granted;
		// The fragment itself returns early while detached and still requires storage permission.
		if (permissionGranted && PermissionUtil.checkLocationService(this)) {
			selfShareFragment.openWifiSelfShare();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScreenUtil.setScreenBrightness(this, 254);
	}

	private boolean permissionGranted = true;
	private SelfShareFragment selfShareFragment;
}
