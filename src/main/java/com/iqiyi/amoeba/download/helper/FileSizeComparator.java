/*
 * Orders FileEntry objects by size, largest first, and places null entries and then zero-size
 * entries ahead of all others. compare casts both arguments to FileEntry and delegates to
 * compareBySize.
 */
package com.iqiyi.amoeba.download.helper;

import com.iqiyi.amoeba.common.data.FileEntry;

import java.util.Comparator;

public class FileSizeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        FileEntry file1 = (FileEntry) o1;
        FileEntry file2 = (FileEntry) o2;
        return compareBySize(file1, file2);
    }

    /**
     * Example: sizes 10 and 20 give 1, so the 20 sorts first. A zero-size entry gives -1 against
     * any non-zero entry.
     */
    public int compareBySize(FileEntry file1, FileEntry file2) {
        if (file1 == null && file2 == null) {
            return 0;
        } else if (file1 == null) {
            return -1;
        } else if (file2 == null) {
            return 1;
        } else if (file1.getSize() == 0 && file2.getSize() == 0) {
            return 0;
        } else if (file1.getSize() == 0) {
            return -1;
        } else if (file2.getSize() == 0) {
            return 1;
        } else if (file1.getSize() < file2.getSize()) {
            return 1;
        } else if (file2.getSize() < file1.getSize()) {
            return -1;
        } else {
            return 0;
        }
    }

}
