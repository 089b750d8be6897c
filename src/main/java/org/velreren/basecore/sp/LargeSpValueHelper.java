/*
 * Holds one lazily created shared instance and flags string values whose length reaches a fixed
 * threshold.
 */
package org.velreren.basecore.sp;

import android.text.TextUtils;

/**
 * 判断SP存储的值是否为大对象
 */
public final class LargeSpValueHelper {

	private static volatile LargeSpValueHelper instance;

	private LargeSpValueHelper() {
	}

	public static LargeSpValueHelper getInstance() {
		if (instance == null) {
			synchronized (LargeSpValueHelper.class) {
				if (instance == null) {
					instance = new LargeSpValueHelper();
				}
			}
		}

		return instance;
	}

	private static int threshold = 2 * 1000;
	static String keyPrefix = "LargeSpValue::";

	boolean isLargeValue(String value) {
		// Null or empty never counts, and the limit is inclusive: with the threshold at 2000, a
		// 2000-character value is large and a 1999-character one is not.
		return !TextUtils.isEmpty(value) && value.length() >= threshold;
	}

	public int getThreshold() {
		return threshold;
	}
}
