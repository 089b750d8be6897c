/*
 * Groups download tasks into ImageFolder entries keyed by each task's quality value, counting
 * extra members in the folder's mode. The groups are then ordered by id and, stably, by name.
 * DownloadManager also gets a running offset for each group id, derived from the group's mode
 * rounded up to whole rows of three plus one extra row. The second list, when given, only joins a
 * merged copy sorted by play count; grouping reads the first list only.
 */
package com.iqiyi.amoeba.filepicker.group;

import android.content.Context;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.filepicker.model.ImageFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileGroupBuilder {

    public static List<ImageFolder> buildGroups(Context context, List<DownloadTask> list) {
        return buildGroups(context, list, null);
    }

    public static List<ImageFolder> buildGroups(Context context, List<DownloadTask> list, List<DownloadTask> list2) {
        Map<Integer, ImageFolder> hashMap = new HashMap<>();
        List<DownloadTask> newList = new ArrayList<>();
        if (list != null) {
            newList.addAll(list);
        }
        if (list2 != null) {
            newList.addAll(list2);
        }
        try {
            Collections.sort(newList, (o1, o2) -> compareByScore(o1, o2));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                DownloadTask videoBean = list.get(i);
                Integer quality = videoBean.getQuality();
                // The first task of a quality creates its folder with that quality (0 if null),
                // its format ("" if null) and its path. Later tasks of the same quality add one to
                // the mode. Every task's path is added.
                ImageFolder imageFolder = hashMap.get(quality);
                if (imageFolder != null || videoBean == null) {
                    imageFolder.setMode(imageFolder.getMode() + 1);
                } else {
                    imageFolder = new ImageFolder(quality == null ? 0 : quality, videoBean.getFormat() == null ? "" : videoBean.getFormat(), videoBean.getPath());
                }
                imageFolder.addPath(videoBean.getPath());
                hashMap.put(quality, imageFolder);
            }
        }
        List<ImageFolder> groups = new ArrayList<>();
        for (Integer key : hashMap.keySet()) {
            groups.add(hashMap.get(key));
        }
        try {
            // Collections.sort is stable, so after the name sort, folders with equal names
            // (ignoring case) stay in id order.
            Collections.sort(groups, (o1, o2) -> compareByKey(o1, o2)); // 按key排序
            Collections.sort(groups, (o1, o2) -> compareByName(o1, o2)); // 按name排序
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        int count = 0;
        for (ImageFolder folder : groups) {
            DownloadManager.getInstance().putCount(folder.getId(), count);
            // The offset grows by (ceil(mode/3) + 1) * 3: mode 0 adds 3, mode 3 adds 6, and mode 4
            // adds 9.
            count += ((folder.getMode() / 3) + 1 + (folder.getMode() % 3 == 0 ? 0 : 1)) * 3;
        }
        return groups;
    }

    private static int compareByScore(DownloadTask o1, DownloadTask o2) {
        // Tasks with a higher play count sort first.
        if (o1.getPlayCount() > o2.getPlayCount()) {
            return -1;
        } else if (o1.getPlayCount() < o2.getPlayCount()) {
            return 1;
        }
        return 0;
    }

    private static int compareByKey(final ImageFolder folder1, final ImageFolder folder2) {
        return folder1.getId().compareTo(folder2.getId());
    }

    private static int compareByName(final ImageFolder folder1, final ImageFolder folder2) {
        return folder1.getName().compareToIgnoreCase(folder2.getName());
    }
}
