/*
 * Wraps an external crash-reporting library through a lazily created singleton. It builds the
 * configuration from app, channel and user details and registers a callback. That callback adds a
 * player log to some reports and, on a crash, refreshes the user ID, posts an app-exit event and
 * notifies the caller's CrashCallback.
 */
package com.iqiyi.amoeba.common.crashreport;

import android.content.Context;

import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.qualafen.crashreporter.config.ReportCallback;
import com.qualafen.crashreporter.config.ReportConfig;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

public class CrashReporter {
	static CrashReporter instance;

	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	public void init(Context app, final CrashCallback callback) {
		// Falls back to the passed context when it has no application context.
		Context context = app.getApplicationContext();
		if(context == null) {
			context = app;
		}

		ReportCallback reportListener = new ReportCallback() {
			@Override
			public JSONObject getDynamicInfo(String message, boolean flag, int type) {
				JSONObject data = new JSONObject();

				// The log is attached as "playerlog" only when flag is true, type is 1 and the
				// file is non-empty; a read error is printed and the report keeps an empty object.
				if(flag) {
					if(type == 1) {
						try {
							String kaku = FileUtils3.readFileToString("/sdcard/amoebalog/kaku.log");
							if(!kaku.isEmpty()) {
								data.put("playerlog", kaku);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}

				return data;
			}

			@Override
			public void onCrash(JSONObject jsonObject, int type, String message) {
				// Resets the user ID from QosReporter at crash time, because the config carried
				// the PrefsHolder ID read during init.
				com.qualafen.crashreporter.CrashReporter.getInstance()
						.getConfig().setUserId(QosReporter.getInstance().getUserId());

				QosReporter.getInstance().postAppExit(TrackingKeys.codeFour);
				if (callback != null) {
					callback.onCrash();
				}
			}

			@Override
			public boolean consumesCrash() {
				return false;
			}
		};

		ReportConfig reporterConfig = (new ReportConfig.Builder(context))
				.setP("22").setPf("2").setP1("113").setAppVersion(FileUtils3.getVersionName(app))
				.setChannel(AppInfo.getChannel()).setUserId(PrefsHolder.getInstance().getUserId())
				.setCollectLogs(true).setProcessName(FileUtils3.getProcessName(app)).setCallback(reportListener).build();
		// Failures in the library's init are caught and only their root-cause trace is printed.
		try {
			com.qualafen.crashreporter.CrashReporter.getInstance().init(app, reporterConfig);
		} catch (Throwable e) {
			ExceptionUtils.printRootCauseStackTrace(e);
		}

	}

	public void stop() {
		com.qualafen.crashreporter.CrashReporter.getInstance().stop();
	}

	public interface CrashCallback {
		public void onCrash();
	}
}
