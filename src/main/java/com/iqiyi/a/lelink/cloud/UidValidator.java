/*
 * Accepts a uid only when it is non-empty and parses as a base-ten BigInteger.
 */
package com.iqiyi.a.lelink.cloud;

import android.text.TextUtils;

import java.math.BigInteger;

import org.cybergarage.util.Debug;

public class UidValidator {

	private static final String TAG = "g";

	public static boolean isValidUid(String uid) {
		if(TextUtils.isEmpty(uid)) {
			return false;
		}
		try {
			// "12345" and "-7" pass; "12a" throws NumberFormatException and is rejected.
			new BigInteger(uid);
			return true;
		} catch (Exception e) {
			Debug.error(TAG, "Uid is not a large Number!", e);
			return false;
		}
	}
}
