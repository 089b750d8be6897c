/*
 * A single-method predicate that decides whether a DownloadTask counts as the caller's own
 * sharing.
 */
package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.data.DownloadTask;

public interface SharingFilter {

	boolean isInMySharing(DownloadTask task);
	
}
