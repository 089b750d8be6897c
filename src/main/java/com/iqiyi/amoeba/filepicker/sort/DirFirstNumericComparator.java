/*
 * Orders DownloadTask objects with null tasks first, then checked tasks ahead of unchecked ones,
 * and within each group by the duration text read as a whole number, smallest first.
 */
package com.iqiyi.amoeba.filepicker.sort;

import android.text.TextUtils;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.Comparator;

public class DirFirstNumericComparator implements Comparator {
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
		
		return compareNumericValues(s, t);
    }
	
	/**
	 * Empty or null duration text is written back into the task as "0", so comparing changes the
	 * tasks; text that is not a valid long makes Long.valueOf throw NumberFormatException out of
	 * compare.
	 */
	private int compareNumericValues(DownloadTask s, DownloadTask t) {
		if (TextUtils.isEmpty(s.getDurationText())) {
			s.setDurationText("0");
		}
		if (TextUtils.isEmpty(t.getDurationText())) {
			t.setDurationText("0");
		}
		long n1 = Long.valueOf(s.getDurationText());
		long n2 = Long.valueOf(t.getDurationText());
		if (n1 > n2) {
			return 1;
		}
		if (n1 < n2) {
			return -1;
		}
		return 0;
	}
}
