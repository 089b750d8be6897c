/*
 * Turns selected files into MediaItem lists and hands them to the AmoebaClient singleton.
 * sendSelectedFiles and clearSharedFiles use shareFile; sendSelectedFilesWithType and
 * sendShareZoneFiles use shareFileNearby. Both nearby paths set DownloadSelector.dirty before
 * sending. The selection is read from the DownloadManager task map.
 */
package com.iqiyi.amoeba.webshare;

import com.iqiyi.amoeba.common.data.FileCategory;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.util.DownloadSelector;
import com.iqiyi.amoeba.sharezone.model.ShareGroup;

import java.util.ArrayList;
import java.util.List;

public class WebShareSender {

    public static void clearSharedFiles() {
        // Uses the same shareFile call as sendSelectedFiles, but with no items.
        List<MediaItem> emptyList = new ArrayList<>();
        AmoebaClient.getInstance().shareFile(emptyList);
    }

    static void sendSelectedFiles() {
        List<MediaItem> selectedList = new ArrayList<>();
        List<DownloadTask> taskList = null;
        if (!CollectionUtils.isEmpty(DownloadManager.getInstance().getTaskMap())) {
            // The map's values are copied into a new list, so the loop works on a snapshot of the
            // selection.
            taskList = new ArrayList<>(DownloadManager.getInstance().getTaskMap().values());
        }
        if (!CollectionUtils.isEmpty(taskList)) {
            for(DownloadTask task : taskList) {
                // The category comes only from the path's extension; folders get no special case
                // here.
                MediaItem file = new MediaItem(FileCategory.getCategoryByExtension(task.getPath()), task.getDisplayName(), task.getSize(), task.getPath(), task.getThumbnail());
                selectedList.add(file);
            }
        }
        AmoebaClient.getInstance().shareFile(selectedList);
    }

    public static void sendSelectedFilesWithType() {
        List<MediaItem> selectedList = new ArrayList<>();
        List<DownloadTask> taskList = null;
        if (!CollectionUtils.isEmpty(DownloadManager.getInstance().getTaskMap())) {
            taskList = new ArrayList<>(DownloadManager.getInstance().getTaskMap().values());
        }
        if (!CollectionUtils.isEmpty(taskList)) {
            for(DownloadTask task : taskList) {
                // A folder overrides the extension category. For example, a folder task whose path
                // ends in .mp4 gets "folder" and no duration. Video items get a duration formatted
                // from the task's duration text, and audio items take task.getUrl() as their
                // artist.
                String category = FileCategory.getCategoryByExtension(task.getPath());
                if (task.isFolder) {
                    category = "folder";
                }
                MediaItem file = new MediaItem(category, task.getDisplayName(), task.getSize(), task.getPath(), task.getThumbnail());
                if (category.equals("video")) {
                    file.duration = MediaFileUtils.formatDuration(task.getDurationText());
                } else if (category.equals("audio")) {
                    file.artist = task.getUrl();
                }
                selectedList.add(file);
            }
        }
        DownloadSelector.dirty = true;
        AmoebaClient.getInstance().shareFileNearby(selectedList);
    }

    /**
     * Files from all groups are flattened in group order into one list. groups must be non-null,
     * since the loop dereferences it.
     */
    public static void sendShareZoneFiles(List<ShareGroup> groups) {
        List<MediaItem> selectedList = new ArrayList<>();
        for(ShareGroup group : groups) {
            selectedList.addAll(group.files);
        }
        DownloadSelector.dirty = true;
        AmoebaClient.getInstance().shareFileNearby(selectedList);
    }
}
