package com.iqiyi.amoeba.common.util;

/**
 * Constants shared by the file lists and file operations.
 */
public class FileConstants {
    /** Log tag of file changes and file operations. */
    public static final String logTag = "AMB_FILE_Operations";
}
