/*
 * Sorts files into the category strings app, video, audio, image or file, either from a file
 * name's extension or from a MIME type prefix. It also fixes shared storage folders once at class
 * load. Both methods are static and keep no state. Only the video, audio and image lists, plus a
 * literal ".apk" check, feed getCategoryByExtension; the document, ebook, encrypted and archive
 * lists are not read here.
 */
package com.iqiyi.amoeba.common.data;

import android.os.Environment;

import com.iqiyi.amoeba.common.util.StringUtil;

import java.io.File;
import java.io.Serializable;

public class FileCategory implements Serializable {
    /**
     * Entries carry a leading dot and are compared ignoring case, so a match needs
     * getFileExtension to return the suffix with its dot.
     */
    public static final String[] IMAGE_EXTENSIONS = new String[]{
            ".jpg", ".jpeg", ".gif", ".bmp", ".png", ".wbmp", ".webp"
    };

    public static final String[] APK_EXTENSIONS = new String[]{
            ".apk"
    };

    public static final String[] DOCUMENT_EXTENSIONS = new String[]{
            ".pdf", ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx"
    };

    /**
     * ".pdf" appears both here and in DOCUMENT_EXTENSIONS. getCategoryByExtension reads neither
     * list, so a PDF name yields "file".
     */
    public static final String[] EBOOK_EXTENSIONS = new String[]{
            ".txt", ".ebk3", ".umd", ".chm", ".epub", ".pdf"
    };

    public static final String[] ENCRYPTED_EXTENSIONS = new String[]{
            ".amoeba_encrypt"
    };

    public static final String[] ARCHIVE_EXTENSIONS = new String[]{
            ".zip", ".rar", ".7z", ".iso", ".zipx"
    };

    public static final String[] VIDEO_EXTENSIONS = new String[]{
            ".asf", ".dvr-ms", ".wm", ".wmp", ".wmv", ".rm", ".rmvb", ".mov", ".qt", ".f4v", ".flv", ".hlv", ".swf",
            ".m1v", ".m2p", ".m2t", ".m2ts", ".m2v", ".m4v", ".mp2v", ".mp4", ".mpe", ".mpeg", ".mpeg1", ".mpeg2",
            ".mpv2", ".pva", ".tp", ".ts", ".mpeg4", ".mpg", ".ifo", ".vob", ".3g2", ".3gp", ".3gp2", ".3gpp", ".264",
            ".amv", ".avi", ".bik", ".csf", ".divx", ".dpg", ".dv", ".evo", ".h264", ".ivm", ".k3g", ".mkv", ".mod",
            ".mts", ".mtv", ".mp4v", ".mxf", ".nsr", ".nsv", ".ogm", ".ogv", ".pfv", ".pmf", ".pmp", ".pss", ".qsv",
            ".scm", ".skm", ".tod", ".tpr", ".trp", ".vdat", ".vp6", ".vp7", ".vro", ".webm", ".wtv", ".m3u8"
    };

    public static final String[] AUDIO_EXTENSIONS = new String[]{
            ".wma", ".ra", ".ram", ".ape", ".cda", ".flac", ".tta", ".wav", ".wv", ".au", ".aac", ".ac3", ".aif",
            ".aiff", ".dtshd", ".dts", ".eac3", ".m1a", ".m2a", ".m4a", ".m4b", ".m4p", ".m4r", ".mid", ".midi",
            ".mka", ".mp2", ".mp3", ".mp5", ".mpa", ".mpc", ".ogg", ".ogx", ".rmi", ".tak"
    };


    /**
     * This is resolved once when the class loads and ends with a separator, so a file name can be
     * appended directly. DEFAULT_SAVE_DIR and SAVE_DIR both refer to this same string.
     */
    public static final String DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;

    public static final String DEFAULT_SAVE_DIR = DOWNLOAD_DIR;
    public static final String SAVE_DIR = DEFAULT_SAVE_DIR;


    /**
     * Concatenating the File uses its toString path, and unlike DOWNLOAD_DIR this value has no
     * trailing separator.
     */
    public static final String WLAN_PLAY_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WlanPlay";


    /**
     * The checks run in a fixed order (apk, then video, audio and image) and the first match wins.
     * For example, a suffix of ".MP4" equals ".mp4" ignoring case and returns "video", while
     * ".pdf" falls through to "file".
     */
    public static String getCategoryByExtension(String fileName) {
        String suffix = StringUtil.getFileExtension(fileName);
        if (suffix.equalsIgnoreCase(".apk")) {
            return "app";
        }
        for (String str : VIDEO_EXTENSIONS) {
            if (suffix.equalsIgnoreCase(str)) {
                return "video";
            }
        }
        for (String str : AUDIO_EXTENSIONS) {
            if (suffix.equalsIgnoreCase(str)) {
                return "audio";
            }
        }
        for (String str : IMAGE_EXTENSIONS) {
            if (suffix.equalsIgnoreCase(str)) {
                return "image";
            }
        }
        return "file";
    }

    /**
     * Tests the prefixes in order and compares the package-archive type exactly and
     * case-sensitively. "video/mp4" gives "video" and "application/pdf" gives "file"; a null
     * mimeType throws NullPointerException at the first startsWith.
     */
    public static String getCategoryByMimeType(String mimeType) {
        if (mimeType.startsWith("image/")) {
            return "image";
        } else if (mimeType.startsWith("video/")) {
            return "video";
        } else if (mimeType.startsWith("audio/")) {
            return "audio";
        } else if (mimeType.equals("application/vnd.android.package-archive")) {
            return "app";
        } else {
            return "file";
        }
    }
}
