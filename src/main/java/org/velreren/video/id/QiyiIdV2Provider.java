/*
 * Uses the same reflective lookup and static cache for a second identifier but has no fallback
 * source, so it returns "" when the class or method is unavailable.
 */
package org.velreren.video.id;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class QiyiIdV2Provider {
	private static String cachedId;
	private static boolean enabled = true;

	public static String getQiyiIdV2(Context context) {
		if (isValidId(cachedId)) {
			return cachedId;
		}
		String candidate = readQyContextIdV2(context);
		if (isValidId(candidate)) {
			cachedId = candidate;
		}
		// Null becomes "", while "0" is returned as is but not cached.
		return TextUtils.isEmpty(candidate) ? "" : candidate;
	}

	private static String readQyContextIdV2(Context context) {
		if (!enabled) {
			return "";
		}
		try {
			Class<?> targetClass = Class.forName("org.velreren.context.QyContext");
			Method getIdV2 = targetClass.getDeclaredMethod("getQiyiIdV2", Context.class);
			return (String) getIdV2.invoke(null, context);
		} catch (Exception e) {
			// After the first failure, later calls skip reflection entirely.
			enabled = false;
			return "";
		}
	}

	private static boolean isValidId(String id) {
		return !TextUtils.isEmpty(id) && !TextUtils.equals(id, "0");
	}
}
