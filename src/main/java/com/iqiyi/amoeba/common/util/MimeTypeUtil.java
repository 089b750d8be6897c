/*
 * Maps the extension of a file path to a MIME type through the platform map.
 */
package com.iqiyi.amoeba.common.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public class MimeTypeUtil {

	public static String getMimeType(String filePath) {
		String mime = "application/octet-stream";
		if (!TextUtils.isEmpty(filePath)) {
			int nameStartIndex = filePath.lastIndexOf(".");
			if (nameStartIndex == -1) {
				return mime;
			}
			// Takes the text after the last dot, so "a/b.mp4" gives "mp4"; an unknown extension
			// yields null, not the default.
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePath.substring(nameStartIndex + 1));
		}
		return mime;
	}

}
