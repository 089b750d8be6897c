/*
 * Orders DownloadTask objects with null tasks first, then checked tasks ahead of unchecked ones,
 * and within each group by getSize(), largest first.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.Comparator;

public class DirFirstValueDescComparator implements Comparator {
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
		
		return compareValueDesc(s, t);
    }
	
	/**
	 * Example: sizes 200 and 100 give -1, so the 200 task comes first; equal sizes tie.
	 */
	private int compareValueDesc(DownloadTask s, DownloadTask t) {
		if (s.getSize() > t.getSize()) {
			return -1;
		}
		if (t.getSize() == s.getSize()) {
			return 0;
		}
		
		return 1;
	}
}
