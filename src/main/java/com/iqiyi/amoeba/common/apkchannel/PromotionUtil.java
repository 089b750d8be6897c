/*
 * Builds two copies of the installed APK in the cache directory, for bluetooth and for hotspot
 * sharing, each carrying promotion_key and share_type channel extras written through
 * ChannelWriter. The read methods return the same channel data from the running APK.
 * refreshPromotionApks also stores an inherited promotion_key in preferences when none is saved
 * yet.
 */
package com.iqiyi.amoeba.common.apkchannel;

import android.content.Context;

import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.DeviceInfo2;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PromotionUtil {
	private static final String TAG = "AMB_PROM_PromotionUtil";

	public static String getBtApkPath() {
		return ConfigUtil.getCacheDir() + File.separator + "WlanPlayNewBt.apk";
	}

	public static String getHsApkPath() {
		return ConfigUtil.getCacheDir() + File.separator + "WlanPlayNewHs.apk";
	}

	public static boolean hasApkFiles() {
		File btFile = new File(getBtApkPath());
		File hsFile = new File(getHsApkPath());

		// True only when both copies exist as regular files.
		return btFile.isFile() && btFile.exists() && hsFile.isFile() && hsFile.exists();
	}

	public static void refreshPromotionApks(Context context) {
		String apkPath = context.getPackageResourcePath();
		String btApkPath = getBtApkPath();
		String hsApkPath = getHsApkPath();
		String cacheDirPath = ConfigUtil.getCacheDir();
		File cacheDir = new File(cacheDirPath);
		File fromFile = new File(apkPath);
		File btFile = new File(btApkPath);
		File hsFile = new File(hsApkPath);

		try {
			if(!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			// Leftover copies are removed before the fresh copy and channel write.
			if(btFile.isFile() && btFile.exists()) {
				btFile.delete();
			}

			if(hsFile.isFile() && hsFile.exists()) {
				hsFile.delete();
			}

			ChannelInfo info = ChannelReader.readChannelInfo(fromFile);
			// The key read from this APK's own channel info is saved only if the stored key is
			// blank, so an existing key is never overwritten.
			if (StringUtil.isBlank(AppPreferences.getInstance().getPromotionKey())
					&& info != null && !StringUtil.isBlank(info.getExtras().get("promotion_key"))) {
				AppPreferences.getInstance().setPromotionKey(info.getExtras().get("promotion_key"));
				AlogLogger.info(TAG, "got promotion_key is " + info.getExtras().get("promotion_key"));
			}

			MediaFileUtils.copyFile(apkPath, btApkPath);
			Map<String, String> btExtras = new HashMap();
			// Both copies carry this device's own ID as promotion_key and differ only in
			// share_type.
			btExtras.put("promotion_key", DeviceInfo2.getQiyiId());
			btExtras.put("share_type", "bluetooth");
			ChannelWriter.writeChannel(btFile, AppInfo.getChannel(), btExtras);

			MediaFileUtils.copyFile(apkPath, hsApkPath);
			Map<String, String> hsExtras = new HashMap();
			hsExtras.put("promotion_key", DeviceInfo2.getQiyiId());
			hsExtras.put("share_type", "hotspot");
			ChannelWriter.writeChannel(hsFile, AppInfo.getChannel(), hsExtras);

			// Records the version name the copies were built from.
			AppPreferences.getInstance().setPromotionApkVersion(FileUtils3.getVersionName(context));
			info = ChannelReader.readChannelInfo(btFile);
			// Objects.requireNonNull turns a failed read-back into a NullPointerException, which
			// the catch clauses below do not handle.
			AlogLogger.debug(TAG, "saved promotion_key is " + Objects.requireNonNull(info).getExtras().get("promotion_key"));
			info = ChannelReader.readChannelInfo(hsFile);
			AlogLogger.debug(TAG, "saved promotion_key is " + Objects.requireNonNull(info).getExtras().get("promotion_key"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SigningException signingException) {
			signingException.printStackTrace();
		}

	}

	/**
	 * Returns null for a null context, or when reading throws, in which case the exception is only
	 * logged.
	 */
	public static ChannelInfo readPromotionInfo(Context ctx) {
		if(ctx != null) {
			try {
				String apkPath = ctx.getPackageResourcePath();
				return ChannelReader.readChannelInfo(new File(apkPath));
			} catch (Exception e) {
				AlogLogger.debug(TAG, e.getMessage());
			}
		}

		return null;
	}

	public static String getPromotionKey(Context ctx) {
		ChannelInfo info = readPromotionInfo(ctx);
		if (info != null) {
			Map<String, String> extras = info.getExtras();
			if (extras != null) {
				// Returns null when the extras lack the key; "" comes only when there is no info
				// or no extras map.
				return extras.get("promotion_key");
			}
		}

		return "";
	}

	public static String getShareType(Context ctx) {
		ChannelInfo info = readPromotionInfo(ctx);
		if (info != null) {
			Map<String, String> extras = info.getExtras();
			if (extras != null) {
				return extras.get("share_type");
			}
		}

		return "";
	}
}
