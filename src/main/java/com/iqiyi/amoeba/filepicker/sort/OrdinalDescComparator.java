/*
 * Orders DownloadTask objects by getModifyTime(), largest first, with null tasks ahead of all
 * others.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.Comparator;

public class OrdinalDescComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareOrdinalDesc((DownloadTask) lhs, (DownloadTask) rhs);
    }

    public int compareOrdinalDesc(DownloadTask s, DownloadTask t) {
		if (s == null && t == null) {
			return 0;
		}
		if (s == null) {
			return -1;
		}
		if (t == null) {
			return 1;
		}
		// Example: times 20 and 10 give -1, so the task with 20 sorts first; equal times tie.
		if (s.getModifyTime() > t.getModifyTime()) {
			return -1;
		} else if (s.getModifyTime() == t.getModifyTime()) {
			return 0;
		}
		
		return 1;
    }
}
