/*
 * Static helpers behind the home screen: opening the share, web share, download and player
 * screens, running the location and storage permission dialogs, and routing QR scan results.
 * Permission requests use code 100 for storage, 102 for location and 104 for web share. The static
 * permissionRequestCode and pendingRequestCode fields record which flow was waiting on a
 * permission or a connection. handleScanResult parses the scanned text and branches to
 * playRemoteUrl, playSharedFile, the live-cast fields, a device list screen or a version tip.
 * Several methods cast the given Activity to BaseActivity, PausableActivity or FragmentActivity,
 * so callers must pass such an activity.
 */
package com.iqiyi.amoeba.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.VideoCardData;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.scanning.QrCodeUtils;
import com.iqiyi.amoeba.common.scanning.TipDialogFragment;
import com.iqiyi.amoeba.common.scanning.bean.QrCode;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.ui.PermissionDialog;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.BubbleToast;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.download.DownloadTaskActivity;
import com.iqiyi.amoeba.download.MyDownloadsActivity;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.livecast.LiveCastInterfaceFragment;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.player.tools.MemoryUtils;
import com.iqiyi.amoeba.player.util.PlayerUtils;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.util.SdkUtils;
import com.iqiyi.amoeba.selfshare.SelfShareActivity;
import com.iqiyi.amoeba.sharezone.DeviceShareListActivity;
import com.iqiyi.amoeba.sharezone.ShareZoneActivity;
import com.iqiyi.amoeba.ui.home.transfer.HomeTransferFragment;
import com.iqiyi.amoeba.webshare.WebShareActivity;
import com.iqiyi.wlanplay.R;

import java.util.Collections;
import java.util.List;

public class HomeHelper {
	/**
	 * Request code of the flow that last raised the location permission dialog.
	 * ensureStoragePermission sets it back to -1 once location permission is held.
	 */
	public static int permissionRequestCode;
	/**
	 * Request code of a flow waiting for the connection or the hotspot; -1 means none.
	 * openShareZone stores its own code here, and requestWebShare stores 104.
	 */
	public static int pendingRequestCode = -1;

	public static void openSelfShare(Activity activity) {
		Intent intent = new Intent(activity, SelfShareActivity.class);
		activity.startActivity(intent);
	}

	public static void openShareZone(Activity activity, int requestCode) {
		BubbleToast.cancelToast();
		// After Android P, location permission and location service are checked first. If
		// ensureStoragePermission fails, the method stops here, with the dialog already shown when
		// the permission is missing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			if (!ensureStoragePermission(activity, requestCode)) return;
		}
		// When connected, the check runs again on every version, and WRITE_EXTERNAL_STORAGE must
		// also be granted; without it a toast is shown instead of the share zone.
		if (HomeHelper.isConnected()) {
			if (HomeHelper.ensureStoragePermission(activity, requestCode)) {
				if (HomeHelper.hasStoragePermission(activity)) {
					Intent intent = new Intent(activity, ShareZoneActivity.class);
					activity.startActivity(intent);
				} else {
					ToastUtil.showShortToast(activity, activity.getString(R.string.send_description_off));
				}
			}
		} else {
			// Not connected yet: the request code is stored, receiving is started and the
			// activity's SDK is re-initialised through refreshActivity.
			HomeHelper.pendingRequestCode = requestCode;
			AmoebaApplication.getInstance().startReceiving(activity);
			HomeHelper.refreshActivity(activity);
		}
	}

	public static boolean requestWebShare(AppCompatActivity activity) {
		// Set on every path before anything else. The method returns true only when web share
		// starts at once; every other path returns false and leaves the dialogs or the refresh to
		// carry the flow on.
		HomeHelper.pendingRequestCode = 104;
		if (PermissionUtil.hasAllPermissions(activity, HomeActivity.locationPermissions)) {
			if (HomeTransferFragment.isHotspotReady()) {
				startWebShare(activity);
				return true;
			}
			refreshActivity(activity);
		} else {
			PermissionDialog permissionDialog =
					PermissionDialog.newInstance("", activity.getString(R.string.tip_webshare_storage_permisson));
			permissionDialog.setListener(new PermissionDialog.PermissionListener() {
				@Override
				public void onEnsure() {
					HomeHelper.permissionRequestCode = 104;
					// If the location permission was asked before and is still missing, the app
					// settings screen opens. Otherwise an explanation dialog leads to the system
					// request, which is made whether the user confirms or cancels.
					if (AppPreferences.getInstance().isLocationPermissionAsked()
							&& !PermissionUtil.hasAllPermissions(activity, HomeActivity.locationPermissions)) {
						HomeHelper.openAppSettings(activity, 104);
					} else {
						AppPreferences.getInstance().markLocationPermissionAsked();
						new AmobaDialog()
								.setMessage(activity.getString(R.string.tip_location_permisson))
								.setPositiveButton(activity.getString(R.string.confirm_ok), () -> {
									ActivityCompat.requestPermissions(activity, HomeActivity.locationPermissions, 104);
								})
								.setCancelListener(() -> {
									ActivityCompat.requestPermissions(activity, HomeActivity.locationPermissions, 104);
								})
								.show(activity.getSupportFragmentManager(), "websharePermission");
					}
				}

				@Override
				public void onCancel() {
					// Declining still goes to web share if the hotspot is ready; otherwise the SDK
					// is re-initialised through refreshActivity.
					if (HomeTransferFragment.isHotspotReady()) {
						HomeHelper.startWebShare(activity);
					} else {
						HomeHelper.refreshActivity(activity);
					}
				}
			});
			permissionDialog.setCancelable(false);
			permissionDialog.show(activity.getSupportFragmentManager(), "webshare_location");
		}
		return false;
	}


	private static void openAppSettings(Activity activity, int requestCode) {
		final Intent i = new Intent();
		i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.parse("package:" + activity.getPackageName()));
		// Started for result with the caller's request code, so the return from settings can be
		// matched to the flow that opened it.
		activity.startActivityForResult(i, requestCode);
	}

	public static boolean ensureStoragePermission(Activity activity, int requestCode) {
		// Checks the location permissions, not storage. If any is missing, it records requestCode,
		// shows the location dialog and returns false. Otherwise it clears the code and returns
		// the result of PermissionUtil.checkLocationService.
		if (!PermissionUtil.hasAllPermissions(activity, HomeActivity.locationPermissions)) {
			HomeHelper.permissionRequestCode = requestCode;
			showLocationPermissionDialog(activity);
			return false;
		}
		HomeHelper.permissionRequestCode = -1;
		return PermissionUtil.checkLocationService(activity);
	}

	public static void showStoragePermissionDialog(Activity activity) {
		AppPreferences.getInstance().markStoragePermissionAsked();
		// Storage is marked as asked before the dialog shows. Confirm and cancel both end in the
		// WRITE_EXTERNAL_STORAGE request under code 100.
		new AmobaDialog()
				.setMessage(activity.getString(R.string.tip_storage_permisson))
				.setPositiveButton(activity.getString(R.string.confirm_ok), () -> requestStorageAccess(activity))
				.setCancelListener(() -> requestStorageAccessFallback(activity))
				.show(((BaseActivity) activity).getSupportFragmentManager(), "storagePermission");
	}

	private static void requestStorageAccess(Activity activity) {
		ActivityCompat.requestPermissions(
				activity,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				100);
	}

	private static void requestStorageAccessFallback(Activity activity) {
		ActivityCompat.requestPermissions(
				activity,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				100);
	}

	private static void showLocationPermissionDialog(Activity activity) {
		// Marks both location and storage as asked. Confirm and cancel both request the location
		// permissions under code 102.
		AppPreferences.getInstance().markLocationPermissionAsked();
		AppPreferences.getInstance().markStoragePermissionAsked();
		new AmobaDialog()
				.setMessage(activity.getString(R.string.tip_location_permisson))
				.setPositiveButton(activity.getString(R.string.confirm_ok), () -> requestLocationAccess(activity))
				.setCancelListener(() -> requestLocationAccessFallback(activity))
				.show(((BaseActivity) activity).getSupportFragmentManager(), "locationPermission");
	}

	private static void requestLocationAccess(Activity activity) {
		ActivityCompat.requestPermissions(
				activity,
				HomeActivity.locationPermissions,
				102);
	}

	private static void requestLocationAccessFallback(Activity activity) {
		ActivityCompat.requestPermissions(
				activity,
				HomeActivity.locationPermissions,
				102);
	}

	public static boolean hasStoragePermission(Activity activity) {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 刷新当前activity
	 */
	public static void refreshActivity(Activity activity) {
		// Null is ignored; any other activity must be a PausableActivity.
		if (activity != null) {
			((PausableActivity) activity).initAppSdk();
		}
	}


	public static void showAccessDialog(AppCompatActivity activity, boolean isStorage) {
		PermissionDialog permissionDialog = PermissionDialog.newInstance("",
				activity.getString(isStorage ? R.string.tip_open_storage_permisson : R.string.tip_open_location_permisson));
		permissionDialog.setListener(new PermissionDialog.PermissionListener() {
			@Override
			public void onEnsure() {
				// For storage: if WRITE_EXTERNAL_STORAGE is already granted, the storage
				// explanation dialog shows; otherwise settings open with code 100. The location
				// branch does the same with the location permissions and code 102. Cancel does
				// nothing.
				if (isStorage) {
					if (PermissionUtil.hasAllPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
						showStoragePermissionDialog(activity);
					} else {
						openAppSettings(activity, 100);
					}
				} else {
					if (PermissionUtil.hasAllPermissions(activity, HomeActivity.locationPermissions)) {
						HomeHelper.showLocationPermissionDialog(activity);
					} else {
						HomeHelper.openAppSettings(activity, 102);
					}
				}
			}

			@Override
			public void onCancel() {
			}
		});
		permissionDialog.setCancelable(false);
		permissionDialog.show(activity.getSupportFragmentManager(), isStorage ? "storage" : "location");
	}

	/**
	 * Creates the local group (soft AP) that peers join, showing the progress dialog.
	 */
	public static void createGroup(Activity activity) {
		AmoebaApplication.getInstance().createNetworkApSilently();
	}

	public static boolean isConnected() {
		// Only InitStatus.SUCCESS counts as connected; any other status is treated as not
		// connected.
		return TransferState.getInstance().getStatus() == TransferState.InitStatus.SUCCESS;
	}

	public static void startWebShare(Context context) {
		Intent webShareIntent = new Intent(context, WebShareActivity.class);
		webShareIntent.putExtra("fromMain", true);
		context.startActivity(webShareIntent);
	}


	public static void notifyUnsupportedFiles(Context context, List<DownloadTask> failedFiles) {
		// Each failed path is appended followed by ';'. Example: three failures, one of them
		// outside external storage, show both toasts, and the path list still includes the outside
		// file. An empty list shows no toast, because 0 equals the size.
		String failedPaths = "";
		boolean isFileOutsideExternalStorage = false;
		int outsideNumber = 0;
		for (DownloadTask fileInfo : failedFiles) {
			if (FileActions.isOutsideExternalStorage(context, fileInfo.getPath())) {
				isFileOutsideExternalStorage = true;
				outsideNumber++;
			}
			failedPaths += fileInfo.getPath() + ";";
		}
		if (isFileOutsideExternalStorage) {
			ToastUtil.showShortToast(context,
					context.getString(R.string.not_support_sd));
		}
		// The path-list toast is skipped only when every failed file lies outside external
		// storage.
		if (outsideNumber != failedFiles.size()) {
			ToastUtil.showShortToast(context,
					context.getString(R.string.files_delete_fail, failedPaths));
		}
	}

	public static void openDownloadTasks(Activity activity) {
		// Started for result with code 108; openMyDownloads uses 106.
		activity.startActivityForResult(new Intent(activity, DownloadTaskActivity.class), 108);
	}

	public static void openMyDownloads(Activity activity) {
		Intent intent = new Intent(activity, MyDownloadsActivity.class);
		intent.putExtra("extra_title", activity.getString(R.string.my_downloads));
		activity.startActivityForResult(intent, 106);
	}

	public static Animation createShakeAnimation(int shakeCount) {
		// CycleInterpolator drives the offset through sine cycles, so the view swings between -10
		// and +10 px on x. A shakeCount of 4 gives four 200 ms swings within the 800 ms.
		TranslateAnimation shakeAnimation = new TranslateAnimation(0.0f, 10.0f, 0.0f, 0.0f);
		shakeAnimation.setInterpolator(new CycleInterpolator(shakeCount));
		shakeAnimation.setDuration(800);
		return shakeAnimation;
	}

	/**
	 * 启动player，用于扫一扫
	 * @param url
	 */
	public static void openPlayerFromScan(Activity activity, String filename, String url, String pos, boolean isVideo) {
		/**
		 * 启动player进行播放
		 */
		boolean bisInPIP = false;
		// Picture-in-picture is only checked on Android O and later. If it is active, a local
		// broadcast asks it to close before the new player starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			bisInPIP = PlayerActivity.isInPipMode();
		}
		AlogLogger.info("AMB_PLAY", "openPlayerFromScan, bisInPIP: " + bisInPIP);
		if (bisInPIP) {
			//关闭画中画模式
			Intent mIntent = new Intent("broad_cast_close_pip");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(mIntent);
		}
		Intent mIntent = new Intent(activity, PlayerActivity.class);
		mIntent.putExtra("http_path", url);
		mIntent.putExtra("from", 105);
		mIntent.putExtra("file_protocol", "HTTP");
		mIntent.putExtra("file_name", filename);
		mIntent.putExtra("is_video", isVideo);
		mIntent.putExtra("intentFromNotice", false);
		mIntent.putExtra("pos", pos);
		mIntent.putExtra("isScanner", true);
		if (activity != null) {
			// Result code 10013 lets the caller recognise the return from this player.
			activity.startActivityForResult(mIntent, 10013);
		}
	}

	public static String findSameNetworkIp(List<String> ips) {
		// Returns the empty string when there is no WifiDirectManager instance or no self device.
		String targetIp = "";
		if (WifiDirectManager.getInstance() != null) {
			AmoebaDevice thisDevice = WifiDirectManager.getInstance().getSelfDevice();
			if (thisDevice != null) {
				// The list is reduced pair by pair: the current best is compared with the next
				// address by SdkUtils.pickLongerPrefixMatch against this device's host. For [a, b,
				// c] the result is the winner of (a vs b) against c, and a one-entry list returns
				// that entry.
				targetIp = ips.get(0);
				for (int i = 0; i < ips.size() - 1; i++) {
					targetIp = SdkUtils.pickLongerPrefixMatch(
							thisDevice.getHost(),
							targetIp,
							ips.get(i + 1));
					AlogLogger.debug("AMB_UTIL_HomeHelper",
							"getSameNetworkIp(), local: "
									+ thisDevice.getHost()
									+ ", compare ip: "
									+ ips.get(i + 1) + ", ip: " + targetIp);
				}
				AlogLogger.info("AMB_UTIL_HomeHelper",
						"getSameNetworkIp() result, local: "
								+ thisDevice.getHost() + " , ip: " + targetIp);
			}
		}
		return targetIp;
	}

	public static boolean handleScanResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Returns true whenever the scan produced contents, whichever branch handled it. It
		// returns false when the activity result carries no scan contents.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null && result.getContents() != null) {
			String scanTxt = result.getContents();
			QrCode qrContent = QrCodeUtils.parseQrCode(scanTxt);

			// With no service field in the QR payload, the raw text is handled as a URL.
			if (qrContent.getSvc() == null) {
				String textNoQuery = scanTxt;
				if (scanTxt.contains("?")) {
					textNoQuery = scanTxt.substring(0, scanTxt.indexOf("?"));
				}
				String textScheme = "http";
				if (scanTxt.contains("://")) {
					textScheme = scanTxt.substring(0, scanTxt.indexOf("://"));
				}
				// File types 3 and 4, or an rtsp or rtp scheme, are played directly. Other URLs
				// are broadcast to the live-cast scan receiver and the activity is finished. Any
				// other text is only reported as invalid.
				if (MediaFileUtils.getFileType(textNoQuery.toLowerCase()) == 3
						|| MediaFileUtils.getFileType(textNoQuery.toLowerCase()) == 4
						|| textScheme.toLowerCase().equals("rtsp") || textScheme.toLowerCase().equals("rtp")) {
					playRemoteUrl(activity, scanTxt);
					QosReporter.getInstance().postScanStat("media_url",
							textNoQuery.lastIndexOf(".") < 0 ? "" : textNoQuery.substring(textNoQuery.lastIndexOf(".")).toLowerCase(), textScheme, scanTxt);
				} else if (StringUtil.isUrl(scanTxt)) {

					Intent mIntent = new Intent("broad_cast_live_cast_scan");
					mIntent.putExtra("scan_result", scanTxt);
					if (activity != null) {
						// 发送广播
						LocalBroadcastManager.getInstance(activity).sendBroadcast(mIntent);
						activity.finish();
					}
					QosReporter.getInstance().postScanStat("web_url", "", "", scanTxt);
				} else {
					QosReporter.getInstance().postScanStat("invalid_url", "", "", scanTxt);
				}
			} else if (qrContent.getSvc().equals("lc")) {
				// For live cast, the cast id and resume flag are left in static fields of
				// LiveCastInterfaceFragment; nothing is launched here.
				LiveCastInterfaceFragment.castId = qrContent.getCastid();
				LiveCastInterfaceFragment.resumeCast = true;
				QosReporter.getInstance().postScanStat("live_cast", "", "", scanTxt);
			} else if (qrContent.getVersion() != null
					&& QrCodeUtils.isSupportedVersion(qrContent.getVersion())) {
				// 如果版本号 > 2  表示不兼容
				if (qrContent.getVcode() != null && qrContent.getFilename() != null) {
					// With both a verification code and a file name, the shared file plays at
					// once. The reported extension takes the file name from its last '.'.
					playSharedFile(activity, qrContent);
					QosReporter.getInstance().postScanStat("sharezone_file",
							qrContent.getFilename().substring(qrContent.getFilename().lastIndexOf(".")).toLowerCase(), "", scanTxt);
				} else {
					// show devices
					AmoebaApplication.getInstance().startReceiving(activity);
					Intent mIntent = new Intent(activity, DeviceShareListActivity.class);

					String localIp = QrCodeUtils.getLocalIp(activity);
					mIntent.putExtra("ip", QrCodeUtils.matchIp(qrContent.getIps(), localIp));
					mIntent.putExtra("name", qrContent.getDeviceName());
					mIntent.putExtra("isScanner", true);
					if (activity != null) {
						activity.startActivityForResult(mIntent, 10111);
					}
					QosReporter.getInstance().postScanStat("sharezone_list", "", "", scanTxt);
				}
			} else {
				// version not suppored
				TipDialogFragment tipDialogFragment = TipDialogFragment.newInstance(
						activity.getString(R.string.camera_version_tips));
				if (activity != null) {
					tipDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(),
							"HomeHelperScanResult");
				}
			}

			return true;
		}
		return false;
	}

	public static void playRemoteUrl(Activity activity, String url) {
		// startHttpPlayer, which first queries the remote file size, is handed to TaskExecutor
		// instead of running inline.
		TaskExecutor.execute(() -> startHttpPlayer(url, activity));
	}

	private static void startHttpPlayer(String path, Activity activity) {
		if (!TextUtils.isEmpty(path)) {
			boolean playByHttp = false;
			long fileLength = -1;
			String lowerPath = path.toLowerCase();
			// Only http URLs not ending in m3u8 get a size check. For those, from is 105 when the
			// size is known and at most 80% of free external storage; for example, 10 GB free
			// allows up to 8 GB. Anything else, including an unknown size, uses 104 and keeps
			// file_size at -1.
			if (lowerPath.startsWith("http")) {
				if (!lowerPath.endsWith("m3u8")) {
					fileLength = PlayerUtils.getHttpFileSize(path);
					long availableSDCardSize = MemoryUtils.getAvailableExternalMemorySize(activity);
					playByHttp = (fileLength >= 0 && fileLength <= availableSDCardSize * 0.8);
				}
			}

			Intent mIntent = new Intent(activity, PlayerActivity.class);
			mIntent.putExtra("http_path", path);
			mIntent.putExtra("from", playByHttp ? 105 : 104);
			mIntent.putExtra("file_protocol", "HTTP");
			// The text after the last '/', or the whole path when it has none.
			mIntent.putExtra("file_name", path.substring(path.lastIndexOf("/") + 1));
			mIntent.putExtra("is_video", MediaFileUtils.getFileType(path.toLowerCase()) == 4);
			mIntent.putExtra("intentFromNotice", false);
			mIntent.putExtra("file_size", fileLength);
			mIntent.putExtra("pos", "0");
			mIntent.putExtra("isScanner", true);
			if (activity != null) {
				activity.startActivity(mIntent);
			}
		}
	}

	public static void playSharedFile(Activity activity, QrCode qrCode) {
		Intent mIntent = new Intent(activity, PlayerActivity.class);
		String url = QrCodeUtils.buildShareUrl(activity, qrCode);
		mIntent.putExtra("http_path", url);
		mIntent.putExtra("from", 105);
		mIntent.putExtra("file_protocol", "HTTP");
		mIntent.putExtra("file_name", qrCode.getFilename());

		mIntent.putExtra("is_video", MediaFileUtils.getFileType(qrCode.getFilename().toLowerCase()) == 4);
		mIntent.putExtra("intentFromNotice", false);
		// The part before the first "-", or the whole pos when it has none, gets "000" appended,
		// so "42-100" and "42" become "42000".
		int dash = qrCode.getPos().indexOf("-");
		mIntent.putExtra("pos", (dash < 0 ? qrCode.getPos() : qrCode.getPos().substring(0, dash)) + "000");
		mIntent.putExtra("isScanner", true);
		if (activity != null) {
			activity.startActivity(mIntent);
		}
	}

	public static List<VideoCardData> moveVideoFolderFirst(List<VideoCardData> list) {
		// Null or empty input is returned unchanged.
		if(!CollectionUtils.isNotEmpty(list)){
			return list;
		}

		// Both scans keep the last match. The swap happens only when the type 3 card comes before
		// the video folder card: with type 3 at 0 and the folder at 4, the folder moves to 0 and
		// the type 3 card to 4. The list is changed in place and returned.
		int recentDirIndex = -1;
		int videoDirIndex = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getCardType() == 3) {
				recentDirIndex = i;
			}
			if (list.get(i).getFullDirectory().equals("/storage/**/amoeba/video/")) {
				videoDirIndex = i;
			}
		}

		if (recentDirIndex > -1 && videoDirIndex > -1 && recentDirIndex < videoDirIndex) {
			Collections.swap(list, recentDirIndex, videoDirIndex);
		}
		return list;
	}
}
