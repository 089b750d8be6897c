/*
 * Callback contract through which download state changes are announced.
 */
package com.iqiyi.amoeba.download.manager;

import com.iqiyi.amoeba.common.data.FileEntry;

public interface DownloadListener {
    void onUpdate(FileEntry fileEntry);
}
