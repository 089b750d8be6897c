/*
 * Maps one of the exact keywords image, audio, video, app or folder to the matching FileType
 * constant, testing them in that order; any string matching none of them yields OTHER.
 */
package com.iqiyi.amoeba.transmit;

import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.ui.FileType;

public class FileTypeParser {

    public static FileType parseFileType(String typeStr) {
        if (StringUtil.isEqual(typeStr, "image")) {
            return FileType.IMAGE;
        } else if (StringUtil.isEqual(typeStr, "audio")) {
            return FileType.AUDIO;
        } else if (StringUtil.isEqual(typeStr, "video")) {
            return FileType.VIDEO;
        } else if (StringUtil.isEqual(typeStr, "app")) {
            return FileType.APP;
        } else if (StringUtil.isEqual(typeStr, "folder")) {
            return FileType.FOLDER;
        } else {
            return FileType.OTHER;
        }
    }
}
