/*
 * Orders DownloadTask objects with null tasks first, then tasks whose checked flag is set, and
 * within each checked group by the order field, highest first.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.Comparator;

public class DirFirstCountComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareWithDirsFirst((DownloadTask) lhs, (DownloadTask) rhs);
    }

    public int compareWithDirsFirst(DownloadTask s, DownloadTask t) {
		if (s == null && t == null) {
			return 0;
		}
		if (s == null) {
			return -1;
		}
		if (t == null) {
			return 1;
		}
		if (s.checked && !t.checked) {
			return -1;
		} else if (!s.checked && t.checked) {
			return 1;
		}
		
		return compareCountDesc(s, t);
    }
	
	/**
	 * A larger order returns -1, so 7 sorts before 3; equal orders tie.
	 */
	private int compareCountDesc(DownloadTask s, DownloadTask t) {
		if (s.order > t.order) {
			return -1;
		}
		if (t.order == s.order) {
			return 0;
		}
		
		return 1;
	}
}
