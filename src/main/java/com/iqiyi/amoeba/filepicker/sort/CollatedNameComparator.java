/*
 * Orders DownloadTask objects by name with a Chinese-locale Collator; null tasks, then tasks with
 * a null name, sort ahead of the rest.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class CollatedNameComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareCollatedNames((DownloadTask) lhs, (DownloadTask) rhs);
    }

    public int compareCollatedNames(DownloadTask s, DownloadTask t) {
		if (s == null && t == null) {
			return 0;
		}
		if (s == null) {
			return -1;
		}
		if (t == null) {
			return 1;
		}
		if (s.getName() == null && t.getName() == null) {
			return 0;
		}
		if (s.getName() == null) {
			return -1;
		}
		if (t.getName() == null) {
			return 1;
		}
		
		// A Collator is fetched on every comparison and compares the names exactly as stored, with
		// no lower-casing.
		Collator instance = Collator.getInstance(Locale.CHINA);
		return instance.compare(s.getName(), t.getName());
    }
}
