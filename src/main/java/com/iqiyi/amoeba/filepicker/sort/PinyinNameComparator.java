/*
 * Orders DownloadTask objects by the parent directory path that MediaFileUtils.getParentDirPath
 * derives from each task's path, compared with String.compareTo; null tasks, then null paths, sort
 * first.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.util.MediaFileUtils;

import java.util.Comparator;

public class PinyinNameComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return comparePinyinNames((DownloadTask) lhs, (DownloadTask) rhs);
    }

    public int comparePinyinNames(DownloadTask s, DownloadTask t) {
		if (s == null && t == null) {
			return 0;
		}
		if (s == null) {
			return -1;
		}
		if (t == null) {
			return 1;
		}
		if (s.getPath() == null && t.getPath() == null) {
			return 0;
		}
		if (s.getPath() == null) {
			return -1;
		}
		if (t.getPath() == null) {
			return 1;
		}
		
		// Tasks in the same parent directory tie, so a stable sort such as Collections.sort keeps
		// their earlier relative order.
		return MediaFileUtils.getParentDirPath(s.getPath()).compareTo(MediaFileUtils.getParentDirPath(t.getPath()));
    }
}
