/*
 * Orders MediaItem values by displayName using Chinese-locale collation: a null item sorts before
 * any non-null item, then a null name before any non-null name, and two nulls compare equal.
 */
package com.iqiyi.amoeba.sharezone;

import com.iqiyi.amoeba.sdk.device.MediaItem;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FileNameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // Casts without checking, so an argument that is not a MediaItem throws
        // ClassCastException.
        MediaItem np1 = (MediaItem)o1;
        MediaItem np2 = (MediaItem)o2;
        return compareFileNames(np1, np2);
    }

    public int compareFileNames(MediaItem np1, MediaItem np2) {
        if (np1 == null && np2 == null) {
            return 0;
        }
        if (np1 == null) {
            return -1;
        }
        if (np2 == null) {
            return 1;
        }
        if (np1.displayName == null && np2.displayName == null) {
            return 0;
        }
        if (np1.displayName == null) {
            return -1;
        }
        if (np2.displayName == null) {
            return 1;
        }
        // A Collator is fetched again on every comparison.
        return Collator.getInstance(Locale.CHINA).compare(np1.displayName, np2.displayName);
    }
}
