/*
 * Orders DownloadTask objects by getSortTime(), largest first, with null tasks ahead of all
 * others.
 */
package com.iqiyi.amoeba.filepicker.sort;

import com.iqiyi.amoeba.common.data.DownloadTask;

import java.util.Comparator;

public class RankComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareRank((DownloadTask) lhs, (DownloadTask) rhs);
    }

    public int compareRank(DownloadTask s, DownloadTask t) {
        if (s == null && t == null) {
            return 0;
        }
        if (s == null) {
            return -1;
        }
        if (t == null) {
            return 1;
        }
        if (s.getSortTime() == t.getSortTime()) {
            return 0;
        }

        // This point is reached only when the times differ, so a larger t returns 1 and puts s
        // after t; for example, 10 against 30 gives 1.
        if (t.getSortTime() >= s.getSortTime()) {
            return 1;
        }

        return -1;
    }
}
