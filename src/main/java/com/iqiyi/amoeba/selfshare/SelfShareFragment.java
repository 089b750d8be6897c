/*
 * Builds the invite page, which offers three ways to share the app and shows the promotion coin
 * balance. Bluetooth sends an APK file, Wi-Fi opens WifiSelfShareActivity, and the message option
 * sends text through a custom chooser. The coin and exchange views follow PromotionRules and
 * PromotionUtils. They are refreshed at view creation and again when the membership-card screen
 * returns the success result. Most clicks also post a QosReporter item click under the same page
 * key.
 */
package com.iqiyi.amoeba.selfshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.apkchannel.PromotionUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.promotion.MyMembershipCardActivity;
import com.iqiyi.amoeba.sdk.util.PromotionRules;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelfShareFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_self_share;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The QR image is replaced only when the app signature matches neither of the two listed
		// values.
		if (!(StringUtil.isEqual(AppInfo.getSignature(), "2000400624f69e69f5efa048d50206cc")
				|| StringUtil.isEqual(AppInfo.getSignature(), "2068200664b5813e256c4d51e35974de"))) {
			scanQrImage = (ImageView) getView().findViewById(R.id.scan_QR_code);
			scanQrImage.setImageResource(R.drawable.scan_wnbf);
		}

		getView().findViewById(R.id.btn_self_share_bluetooth).setOnClickListener(v -> onBluetoothClick(v));
		getView().findViewById(R.id.btn_self_share_wifi).setOnClickListener(v -> onWifiClick(v));

		// vip coins
		coinsView = (TextView) getView().findViewById(R.id.coins);
		exchangeView = (TextView) getView().findViewById(R.id.exchange);
		ruleView = (TextView) getView().findViewById(R.id.rule);
		getView().findViewById(R.id.btn_send_share_message).setOnClickListener(v -> onShareMessageClick(v));
		refreshVipViews();
	}

	private void onBluetoothClick(View v) {
		QosReporter.getInstance().postItemClick(TrackingKeys.yqaz,
				"",
				TrackingKeys.yqaz,
				TrackingKeys.yqhyLyfx);
		// Sharing starts only after the user confirms the dialog; cancel does nothing.
		new AmobaDialog().setPositiveButton(getString(R.string.confirm_ok), () -> shareApkViaBluetooth())
				.setNegativeButton(getString(R.string.button_cancel), null)
				.setMessage(getString(R.string.share_invite_open_bluetooth_set_visable))
				.setTitle(getString(R.string.share_open_bluetooth_soon))
				.show(getActivity().getSupportFragmentManager(), "OpenBluetoothDialog");
	}

	private void shareApkViaBluetooth() {
		// While the promotion is active the promotion APK is sent; otherwise it is the app's own
		// installed package file.
		File apkFile = new File(PromotionRules.isPromotionActive(getContext()) ? PromotionUtil.getBtApkPath() : getContext().getPackageResourcePath());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("*/*");
		intent.setPackage("com.android.bluetooth");
		// From Android N on, the file goes out as a FileProvider content URI under the package
		// name plus ".provider". Read and write access is granted to the Bluetooth package, and
		// the intent goes straight to that package. A missing handler is caught and only printed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri apkUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", apkFile);
			intent.putExtra(Intent.EXTRA_STREAM, apkUri);
			getContext().grantUriPermission("com.android.bluetooth", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(apkFile));
			startActivity(Intent.createChooser(intent, "Share"));
		}
	}

	private void onWifiClick(View v) {
		openWifiSelfShare();
	}

	private void onShareMessageClick(View v) {
		QosReporter.getInstance().postItemClick(TrackingKeys.yqaz,
				"",
				TrackingKeys.yqaz,
				TrackingKeys.yqhyMessageShare);
		PackageManager pm = getContext().getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// One explicit intent is built for each app that handles plain-text sends, so the chooser
		// can list them with their own labels and icons.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setComponent(new ComponentName(activityInfo.packageName, resolveInfo.activityInfo.name));
				intent.setType("text/plain");
				// Skips targets whose package or activity name contains "amoeba" in any case, or
				// "bluetooth" in lower case only.
				if (activityInfo.packageName.toLowerCase().contains("amoeba")
						|| activityInfo.name.toLowerCase().contains("amoeba")
						|| activityInfo.packageName.contains("bluetooth")
						|| activityInfo.name.contains("bluetooth")) {
					continue;
				}

				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.nv_share));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_download_official_site));
				intent.setPackage(activityInfo.packageName);
				intentList.add(new LabeledIntent(intent, activityInfo.packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
			}

			// With three labeled intents, the first becomes the chooser's main target and the
			// other two are passed as initial intents. With none left after filtering, nothing
			// opens.
			if (intentList.size() != 0) {
				Intent openInChooser = Intent.createChooser(intentList.remove(0), getString(R.string.nv_share));
				openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
				startActivity(openInChooser);
			}
		}
	}

	@Override
	public String getPageName(Activity activity) {
		return TrackingKeys.yqaz;
	}

	private void refreshVipViews() {
		int monthlyPoint = PromotionRules.getMonthlyPoint();
		int seasonPoint = PromotionRules.getSeasonPoint();

		// Every promotion view below is shown only while the promotion is active. The two send-VIP
		// tips are also hidden once an exchange has been made.
		boolean enabled = PromotionRules.isPromotionActive(getContext());

		refreshCoinViews();
		exchangeView.setOnClickListener(v -> onExchangeClick(v));
		ruleView.setText(getString(R.string.vip_rule, monthlyPoint, seasonPoint));

		getView().findViewById(R.id.tip_coin).setVisibility(enabled ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.coins).setVisibility(enabled ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.exchange).setVisibility(enabled ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.rule).setVisibility(enabled ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.tip_rule).setVisibility(enabled ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.tv_send_vip_by_bluetooth).setVisibility(enabled && !PromotionUtils.getInstance().isExchanged() ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.tv_send_vip_by_wifi).setVisibility(enabled && !PromotionUtils.getInstance().isExchanged() ? View.VISIBLE : View.GONE);
	}

	private void onExchangeClick(View v) {
		openMembershipCard();
	}

	private void refreshCoinViews() {
		coinsView.setText(getAvailableCoins());
		// The exchange button is enabled only when PromotionRules reports the user eligible.
		exchangeView.setEnabled(PromotionRules.isEligible(getContext()));
		exchangeView.setText(PromotionUtils.getInstance().isExchanged() ? R.string.tip_vip_exchanged : R.string.tip_vip_to_exchange);
	}

	private String getAvailableCoins() {
		// The shown balance is the inviter count minus the points of any exchange already made.
		// Type 0 subtracts the monthly points and type 1 the season points; any other type
		// subtracts nothing. For example, a count of 10 with a type-0 exchange and 6 monthly
		// points shows "4".
		int available = PromotionUtils.getInstance().getInviterCount();
		boolean exchanged = PromotionUtils.getInstance().isExchanged();
		if (exchanged) {
			if (PromotionUtils.getInstance().getExchangedType() == 0) {
				available -= PromotionRules.getMonthlyPoint();
			} else if (PromotionUtils.getInstance().getExchangedType() == 1) {
				available -= PromotionRules.getSeasonPoint();
			}
		}
		return String.valueOf(available);
	}

	private void openMembershipCard() {
		Intent intent = new Intent(getActivity(), MyMembershipCardActivity.class);
		// Request code 12306 is one of the two codes onActivityResult accepts.
		startActivityForResult(intent, 12306);
		QosReporter.getInstance().postItemClick(TrackingKeys.yqaz,
				"",
				TrackingKeys.yqaz,
				PromotionUtils.getInstance().isExchanged() ? TrackingKeys.yqazYdh : TrackingKeys.yqazQdh);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Either request code with result 4611 counts as a completed exchange. The balance and
		// button are redrawn, the shared VIP mark flag is cleared, and the send-VIP tips are
		// hidden without a full refreshVipViews.
		if ((requestCode == 12288 || requestCode == 12306) && resultCode == 4611) {
			AlogLogger.debug("AMB_TRANS_SelfShareFragment", "exchanged, requestCode is " + requestCode);
			refreshCoinViews();
			DownloadManager.getInstance().showVipMark = false;
			getView().findViewById(R.id.tv_send_vip_by_bluetooth).setVisibility(View.GONE);
			getView().findViewById(R.id.tv_send_vip_by_wifi).setVisibility(View.GONE);
		}
	}

	/**
	 * This is public because SelfShareActivity calls it after location permission is granted. It
	 * does nothing while detached, and opens the Wi-Fi page only when ensureStoragePermission returns
	 * true.
	 */
	public void openWifiSelfShare() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (HomeHelper.ensureStoragePermission(activity, 100)) {
			QosReporter.getInstance().postItemClick(TrackingKeys.yqaz,
					"",
					TrackingKeys.yqaz,
					TrackingKeys.yqhyRdfx);
			activity.startActivity(new Intent(activity, WifiSelfShareActivity.class));
		}
	}

	private ImageView scanQrImage;
	private TextView coinsView;
	private TextView exchangeView;
	private TextView ruleView;
}
