/*
 * Returns an identifier from a class looked up by name through reflection when that class is
 * present, otherwise from QiyiIdManager. The first valid result is cached in a static field. Any
 * reflection failure turns the lookup off for the rest of the process.
 */
package org.velreren.video.id;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class QiyiIdV1Provider {
	/**
	 * Holds only values that pass isValidId.
	 */
	private static String cachedId;
	private static boolean enabled = true;

	public static String getQiyiId(Context context) {
		if (isValidId(cachedId)) {
			return cachedId;
		}
		String candidate = readQyContextId(context);
		if (!isValidId(candidate)) {
			candidate = QiyiIdManager.getQiyiId(context);
		}
		if (isValidId(candidate)) {
			cachedId = candidate;
		}
		return candidate;
	}

	private static String readQyContextId(Context context) {
		if (!enabled) {
			return "";
		}
		try {
			Class<?> targetClass = Class.forName("org.velreren.context.QyContext");
			Method getId = targetClass.getDeclaredMethod("getQiyiId", Context.class);
			return (String) getId.invoke(null, context);
		} catch (Exception e) {
			// Any failure, such as a missing class or method, an invocation error or a bad cast,
			// stops all later attempts.
			enabled = false;
			return "";
		}
	}

	private static boolean isValidId(String id) {
		return !TextUtils.isEmpty(id) && !TextUtils.equals(id, "0");
	}
}
