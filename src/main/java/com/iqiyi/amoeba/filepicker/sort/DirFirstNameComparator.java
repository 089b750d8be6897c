/*
 * Orders DownloadTask objects with null tasks first, then tasks with checked set ahead of those
 * without, and within each group by name, ignoring case.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.Comparator;
import java.util.Locale;

public class DirFirstNameComparator implements Comparator {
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
		
		return compareLowerNames(s, t);
    }
	
	/**
	 * Null names sort first; other names are lower-cased in the default locale before
	 * String.compareTo, so "a.txt" sorts before "B.txt" even though 'B' has the lower character
	 * code.
	 */
	private int compareLowerNames(DownloadTask s, DownloadTask t) {
		if (s.getName() == null && t.getName() == null) {
			return 0;
		}
		if (s.getName() == null) {
			return -1;
		}
		if (t.getName() == null) {
			return 1;
		}
		
		return s.getName().toLowerCase(Locale.getDefault()).compareTo(t.getName().toLowerCase(Locale.getDefault()));
	}

}
