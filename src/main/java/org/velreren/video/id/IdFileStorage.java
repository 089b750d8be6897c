/*
 * Looks up a saved identifier in hidden folders under the public Downloads directory and returns
 * "" when nothing usable is found. readId first requires storage permission. It then tries, in
 * order, a plain file in ".ids" named by the key, an AES hex-encrypted file in ".secIds" named by
 * the key's hash plus ".cfg", and last the same hashed file under a folder named after the
 * package. The first non-empty result wins.
 */
package org.velreren.video.id;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import org.velreren.video.crypto.AesCodec;
import org.velreren.video.crypto.HashUtils;
import org.velreren.android.filecache.FileUtils2;

import java.io.File;

/**
 * 从外部存储的Download目录中读取id文件。
 */

class IdFileStorage {
	/**
	 * Every miss returns "" rather than null, so callers can test the result with
	 * TextUtils.isEmpty.
	 */
	public String readId(Context context, String primaryKey) {
		// 先检查存储权限
		int ret = ContextCompat.checkSelfPermission(context,
		                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				                                            ? Manifest.permission.READ_EXTERNAL_STORAGE
				                                            : Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission checked is READ_EXTERNAL_STORAGE from API 16 onward and
		// WRITE_EXTERNAL_STORAGE before that. If it is not granted, no file is read.
		if (ret != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		String id = readIdOrLegacy(context, primaryKey);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		// 再尝试以包名区分的目录
		return readSecIdFile(context, primaryKey);
	}

	/**
	 * The plain ".ids" file is preferred over the encrypted ".secIds" one.
	 */
	private String readIdOrLegacy(Context context, String key) {
		String id = readIdsFile(context, key);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		return readLegacySecIdFile(context, key);
	}

	private String readSecIdFile(Context context, String key) {
		// A null Downloads directory ends this lookup with "".
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloads == null) {
			return "";
		}
		// The folder is "." plus the package name, then "/.secIds"; for example, com.example.app
		// gives Downloads/.com.example.app/.secIds.
		File dir = new File(downloads, "." + context.getPackageName() + "/.secIds");
		if (!dir.exists()) {
			return "";
		}
		// The key is hashed to form the file name rather than used directly.
		String fileName = HashUtils.hash(key) + ".cfg";
		File file = new File(dir, fileName);
		String content = FileUtils2.readFileText(context, file);
		if (!TextUtils.isEmpty(content)) {
			// decryptHex returns null on any failure, and the next check turns that into "".
			content = AesCodec.decryptHex(content);
		}
		if (!TextUtils.isEmpty(content)) {
			return content;
		}
		return "";
	}

	private String readIdsFile(Context context, String key) {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloads == null) {
			return "";
		}
		File dir = new File(downloads, ".ids");
		if (!dir.exists()) {
			return "";
		}
		// Unlike the .secIds readers, this one uses the key unhashed as the file name and returns
		// the content without decryption.
		File file = new File(dir, key);
		String content = FileUtils2.readFileText(context, file);
		if (!TextUtils.isEmpty(content)) {
			return content;
		}
		return "";
	}
	private String readLegacySecIdFile(Context context, String key) {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloads == null) {
			return "";
		}
		File dir = new File(downloads, ".secIds");
		if (!dir.exists()) {
			return "";
		}
		String fileName = HashUtils.hash(key) + ".cfg";
		File file = new File(dir, fileName);
		String content = FileUtils2.readFileText(context, file);
		if (!TextUtils.isEmpty(content)) {
			content = AesCodec.decryptHex(content);
		}
		if (!TextUtils.isEmpty(content)) {
			return content;
		}
		return "";
	}

}
