/*
 * Builds a small video thumbnail from a file path.
 */
package com.iqiyi.amoeba.common.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class VideoThumbnailUtil {

	public static Bitmap createVideoThumbnail(String url) {

		// MICRO_KIND is the smallest size; null comes back when no frame can be read.
		return ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MICRO_KIND);
		
	}

}
