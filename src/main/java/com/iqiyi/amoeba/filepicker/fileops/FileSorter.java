/*
 * Sorts a list of download tasks in place according to a numeric sort code. Codes 10 to 14 each
 * apply one comparator. Codes 15, 16 and 17 sort with the comparators of 10, 11 and 12 and then
 * reverse the whole list. Null or empty lists and unknown codes leave the list untouched, and
 * comparator exceptions are printed and rethrown to the caller.
 */
package com.iqiyi.amoeba.filepicker.fileops;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.filepicker.sort.DirFirstCountComparator;
import com.iqiyi.amoeba.filepicker.sort.DirFirstNumericComparator;
import com.iqiyi.amoeba.filepicker.sort.DirFirstValueAscComparator;
import com.iqiyi.amoeba.filepicker.sort.DirFirstValueDescComparator;
import com.iqiyi.amoeba.filepicker.sort.NaturalNameComparator;

import java.util.Collections;
import java.util.List;

public class FileSorter {

    public static void sort(List<DownloadTask> list, int sort) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Code to comparator: 10 NaturalNameComparator, 11 DirFirstCountComparator, 12
        // DirFirstNumericComparator, 13 DirFirstValueDescComparator, 14
        // DirFirstValueAscComparator.
        switch (sort) {
            case 10:
                try {
                    Collections.sort(list, new NaturalNameComparator());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            case 11:
                try {
                    Collections.sort(list, new DirFirstCountComparator());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            case 12:
                try {
                    Collections.sort(list, new DirFirstNumericComparator());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            case 13:
                try {
                    Collections.sort(list, new DirFirstValueDescComparator());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            case 14:
                try {
                    Collections.sort(list, new DirFirstValueAscComparator());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            case 15:
                try {
                    Collections.sort(list, new NaturalNameComparator());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                // Reversal flips the whole sorted order end to end: [a, b, c] from the comparator
                // becomes [c, b, a]. Cases 16 and 17 work the same way with their comparators.
                Collections.reverse(list);
                break;
            case 16:
                try {
                    Collections.sort(list, new DirFirstCountComparator());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                Collections.reverse(list);
                break;
            case 17:
                try {
                    Collections.sort(list, new DirFirstNumericComparator());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                Collections.reverse(list);
                break;
        }
    }
}
