package com.iqiyi.amoeba.common.comparator;

import com.iqiyi.amoeba.common.data.FileEntry;

import java.util.Comparator;

/**
 * Newest download first (by the time the download was created).
 */
public class DownloadTaskComparator implements Comparator<FileEntry> {
    @Override
    public int compare(FileEntry a, FileEntry b) {
        return Long.compare(b.getCreateTime(), a.getCreateTime());
    }
}
