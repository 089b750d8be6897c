package com.iqiyi.amoeba.common.crashreport;

import android.content.Context;

import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.qualafen.crashreporter.b.b_2;
import com.qualafen.crashreporter.b.d_2;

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
		// Falls back to the given context when no application context is available.
		Context context = app.getApplicationContext();
		if(context == null) {
			context = app;
		}

		d_2 reportListener = new d_2() {
			@Override
			public JSONObject a(String message, boolean flag, int type) {
				JSONObject data = new JSONObject();

				// The player log is attached only for this flag and type combination. Read
				// failures are printed and an empty object is returned.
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
			public void a(JSONObject jsonObject, int type, String message) {
				com.qualafen.crashreporter.a_2.a()
						.b().b(QosReporter.getInstance().getUserId());

				QosReporter.getInstance().reportEvent(TrackingKeys.codeFour);
				if (callback != null) {
					callback.onCrash();
				}
			}

			@Override
			public boolean a() {
				return false;
			}
		};

		com.qualafen.crashreporter.b.a_2 reporterConfig = (new b_2(context))
				.b("22").a("2").c("113").f(FileUtils3.getVersionName(app))
				.d(AppInfo.getChannel()).g(PrefsHolder.getInstance().getUserId())
				.a(true).e(FileUtils3.getProcessName(app)).a(reportListener).T();
		// Registration failures are printed with their root cause and not rethrown.
		try {
			com.qualafen.crashreporter.a_2.a().a(app, reporterConfig);
		} catch (Throwable e) {
			ExceptionUtils.printRootCauseStackTrace(e);
		}

	}

	public void stop() {
		com.qualafen.crashreporter.a_2.a().c();
	}

	public interface CrashCallback {
		public void onCrash();
	}
}
