/*
 * Maps each FileType to its display name string, its round icon and the downloaded files of that
 * type. IMAGE, VIDEO, AUDIO and APP are handled explicitly, and every other type shares one
 * catch-all branch. The file lists come from FileDbManager.queryFilesInDefaultDir, called with
 * numeric codes exactly as written.
 */
package com.iqiyi.amoeba.records;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.ui.FileType;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

public class FileTypes {

    /**
     * Switching on a null FileType throws NullPointerException, and any type not named here gets
     * the "other" string.
     */
    public static int getTypeNameRes(FileType type) {
        switch (type) {
            case IMAGE:
                return R.string.files_type_name_image;
            case VIDEO:
                return R.string.files_type_name_video;
            case AUDIO:
                return R.string.files_type_name_audio;
            case APP:
                return R.string.files_type_name_app;
            default:
                return R.string.files_type_name_other;
        }
    }

    public static int getTypeIconRes(FileType type) {
        switch (type) {
            case IMAGE:
                return R.drawable.ic_type_image_round;
            case VIDEO:
                return R.drawable.ic_type_video_round;
            case AUDIO:
                return R.drawable.icon_mp3_round;
            case APP:
                return R.drawable.ic_type_app_round;
            default:
                return R.drawable.ic_type_other_round;
        }
    }

    /**
     * APP and the default branch merge several queries into a fresh list in call order, so their
     * results are grouped by query rather than sorted. The single-query branches return
     * FileDbManager's list directly.
     */
    public static List<DownloadTask> getFilesByType(FileType type) {
        switch (type) {
            case IMAGE:
                return FileDbManager.getInstance().queryFilesInDefaultDir(3);
            case VIDEO:
                return FileDbManager.getInstance().queryFilesInDefaultDir(5);
            case AUDIO:
                return FileDbManager.getInstance().queryFilesInDefaultDir(4);
            case APP:
                List<DownloadTask> apps = new ArrayList<>();
                apps.addAll(FileDbManager.getInstance().queryFilesInDefaultDir(1));
                apps.addAll(FileDbManager.getInstance().queryFilesInDefaultDir(2));
                return apps;
            default:
                List<DownloadTask> others = new ArrayList<>();
                others.addAll(FileDbManager.getInstance().queryFilesInDefaultDir(10));
                others.addAll(FileDbManager.getInstance().queryFilesInDefaultDir(11));
                others.addAll(FileDbManager.getInstance().queryFilesInDefaultDir(12));
                others.addAll(FileDbManager.getInstance().queryFilesInDefaultDir(13));
                return others;
        }
    }
}
