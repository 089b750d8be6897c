/*
 * Writes files into a caller-supplied ZipOutputStream, either one file, a whole directory tree or
 * a flat list of files. Every method closes the stream before returning, on success and on
 * failure, so the caller cannot add more entries afterwards. Before each entry is opened, its CRC
 * (from computeCrc32), size, compressed size (set equal to the file length) and time are filled in
 * from the file. The data is then copied in 2048-byte chunks.
 */
package com.iqiyi.amoeba.sdk.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * A plain file becomes one entry named after its last "/" segment; a directory is added
     * recursively with names relative to its parent. Any exception is logged, the stream is closed
     * and false is returned.
     */
    public static boolean zipFileOrDirectory(String sourcePathName, ZipOutputStream zipOutputStream) {
        File sourceFile = new File(sourcePathName);
        try {
            if (!sourceFile.isDirectory()) {
                byte data[] = new byte[2048];
                FileInputStream fileInputStream = new FileInputStream(sourcePathName);
                BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(fileInputStream, 2048);
                try {
                    ZipEntry zipEntry = new ZipEntry(getLastPathSegment(sourcePathName));
                    long crc = computeCrc32(sourceFile);
                    zipEntry.setCrc(crc);
                    zipEntry.setSize(sourceFile.length());
                    zipEntry.setCompressedSize(sourceFile.length());
                    zipEntry.setTime(sourceFile.lastModified());
                    zipOutputStream.putNextEntry(zipEntry);
                    int count;
                    while ((count = bufferedInputStream.read(data, 0, 2048)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                } finally {
                    bufferedInputStream.close();
                }
            } else {
                // Passing the parent path length plus one keeps the folder's own name in every
                // entry: for "/sdcard/x/dir", index 10 turns "/sdcard/x/dir/a.txt" into
                // "dir/a.txt".
                zipDirectory(zipOutputStream, sourceFile, sourceFile.getParent().length() + 1);
            }
            zipOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                zipOutputStream.close();
            } catch (IOException e1) {
            }
        }
        return false;
    }

    /**
     * Each file becomes an entry named by its bare file name, without folders. The first
     * IOException stops the loop, closes the stream and returns false, leaving any entries already
     * written.
     */
    public static boolean zipFileList(List<String> sourcePathNameList, ZipOutputStream zipOutputStream) {
        byte data[] = new byte[2048];
        try {
            for (String sourcePathName : sourcePathNameList) {
                File sourceFile = new File(sourcePathName);
                BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(new FileInputStream(sourcePathName), 2048);
                try {
                    ZipEntry zipEntry = new ZipEntry(sourceFile.getName());
                    long crc = computeCrc32(sourceFile);
                    zipEntry.setCrc(crc);
                    zipEntry.setSize(sourceFile.length());
                    zipEntry.setCompressedSize(sourceFile.length());
                    zipEntry.setTime(sourceFile.lastModified());
                    zipOutputStream.putNextEntry(zipEntry);
                    int count;
                    while ((count = bufferedInputStream.read(data, 0, 2048)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                } finally {
                    bufferedInputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                zipOutputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        try {
            zipOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads the whole file in 8 KiB blocks; returns 0 if it cannot be opened or read, and the
     * stream is closed in every case.
     */
    private static long computeCrc32(File file) {
        FileInputStream fis = null;
        CRC32 crcMaker = new CRC32();
        try {
            fis = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) {
                crcMaker.update(buf, 0, len);
            }
            return crcMaker.getValue();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * index is the number of leading characters cut from each absolute path to form the entry
     * name; the same index is passed down, so nested files keep their full relative path.
     */
    private static void zipDirectory(ZipOutputStream zipOutputStream, File folder, int index) throws IOException {
        File[] files = folder.listFiles();
        // An empty folder gets a zero-length entry whose name ends in the separator, so it appears
        // in the archive as a directory.
        if (files.length == 0) {
            String relativePath = folder.getPath().substring(index);
            ZipEntry zipEntry = new ZipEntry(relativePath + File.separator);
            zipEntry.setCrc(0);
            zipEntry.setSize(0);
            zipEntry.setCompressedSize(0);
            zipOutputStream.putNextEntry(zipEntry);
            return;
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                byte data[] = new byte[2048];
                String absolutePath = file.getPath();
                String relativePath = absolutePath.substring(index);
                FileInputStream fileInputStream = new FileInputStream(absolutePath);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
                try {
                    ZipEntry zipEntry = new ZipEntry(relativePath);
                    long crc = computeCrc32(file);
                    zipEntry.setCrc(crc);
                    zipEntry.setSize(file.length());
                    zipEntry.setCompressedSize(file.length());
                    zipEntry.setTime(file.lastModified());
                    zipOutputStream.putNextEntry(zipEntry);
                    int count;
                    while ((count = bufferedInputStream.read(data, 0, 2048)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                } finally {
                    bufferedInputStream.close();
                }
            } else {
                zipDirectory(zipOutputStream, file, index);
            }
        }
    }

    /**
     * Returns the text after the last "/": "a/b/c.txt" gives "c.txt". A path made only of slashes
     * splits into no segments and gives "".
     */
    private static String getLastPathSegment(String pathName) {
        String [] segments = pathName.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }
}
