/*
 * Reads text from app files or packaged assets, optionally gzip-compressed, and writes strings to
 * files, logging I/O failures instead of throwing them. Each public reader opens a stream, passes
 * it to a shared 4096-char read loop (readStream or readGzipStream) that drains it into a
 * StringWriter, and closes it in a finally block. On failure, readers return "" or null, and
 * writeFile returns false.
 */
package org.velreren.android.pingback.device;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import org.velreren.android.pingback.internal.log.PingbackLog;
import org.apache.commons.io.IOUtils;

/**
 * Provides file operation methods for pingback
 */
public class FileUtils2 {

    /**
     * Returns null for a null context. The "pingback" directory is only named here, not created;
     * writeFile creates missing parent directories.
     */
    public static File getPingbackDir(Context context) {
        if (context == null) return null;
        return new File(context.getFilesDir(), "pingback");
    }

    public static String readFile(final File file) {
        // A null or absent file gives an empty string without opening anything. A read error
        // inside readStream still gives null.
        if (file == null || !file.exists()) return "";
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readStream(inputStream);
        } catch (IOException e) {
            PingbackLog.warn("FileUtils", e);
        } finally {
            // Runs on both the return and the error path. readStream has already closed its reader
            // over this stream, so this may be a second close, which closeQuietly tolerates.
            IOUtils.closeQuietly(inputStream);
        }
        return "";
    }

    public static String readAssetFile(final Context context, final String assetsPath) {
        InputStream inputStream = null;
        try {
            // FileNotFoundException, a subclass of IOException, is caught first so that a missing
            // asset returns null without a warning. A catch after IOException would not compile.
            inputStream = context.getAssets().open(assetsPath);
            return readStream(inputStream);
        } catch (FileNotFoundException e) {
            // Ignore
        } catch (IOException e) {
            PingbackLog.warn("FileUtils", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return null;
    }

    public static String readGzipAssetFile(Context context, String assetsPath) {

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetsPath);
            // The asset must be gzip-compressed: a plain-text asset fails in the GZIPInputStream
            // header check and returns null.
            return readGzipStream(inputStream);
        } catch (FileNotFoundException e) {
            // Ignore
        } catch (IOException e) {
            PingbackLog.warn("FileUtils", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return null;
    }


    /**
     * Decodes bytes with the platform default charset, since no charset is passed. Each read
     * appends exactly readCount chars, so 10000 chars arrive as 4096, 4096 and 1808 before -1 ends
     * the loop. Returns null on IOException.
     */
    private static String readStream(final InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        StringWriter stringWriter = null;
        try {
            stringWriter = new StringWriter();
            inputStreamReader = new InputStreamReader(inputStream);
            // creating the buffer of size 4k
            final char[] buffer = new char[4096];
            int readCount = 0;
            // reading data from the stream in the form of char array
            while ((readCount = inputStreamReader.read(buffer)) != -1) {
                // writing char array to the string buffer
                stringWriter.write(buffer, 0, readCount);
            }
            return stringWriter.toString();
        } catch (IOException e) {
            PingbackLog.warn("FileUtils", e);
        } finally {
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(stringWriter);
        }
        return null;
    }


    private static String readGzipStream(final InputStream inputStream) {
        long start = 0;
        if (PingbackLog.isEnabled()) {
            // start stays 0 when logging is off; the elapsed time is computed only under the same
            // check, so it never measures from 0.
            start = System.nanoTime();
        }
        String content = null;
        GZIPInputStream gzipInputStream = null;
        InputStreamReader inputStreamReader = null;
        StringWriter stringWriter = null;
        try {
            // The constructor reads the gzip header immediately, so non-gzip input throws here and
            // the method returns null.
            gzipInputStream = new GZIPInputStream(inputStream);
            inputStreamReader = new InputStreamReader(gzipInputStream);
            stringWriter = new StringWriter();
            // creating the buffer of size 4k
            final char[] buffer = new char[4096];
            int readCount = 0;
            // reading data from the stream in the form of char array
            while ((readCount = inputStreamReader.read(buffer)) != -1) {
                // writing char array to the string buffer
                stringWriter.write(buffer, 0, readCount);
            }
            content = stringWriter.toString();
            if (PingbackLog.isEnabled()) {
                PingbackLog.debug("FileUtils", "Unzip from assets costs  :", (System.nanoTime() - start));
            }
        } catch (IOException e) {
            PingbackLog.warn("FileUtils", e);
        } finally {
            IOUtils.closeQuietly(gzipInputStream);
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(stringWriter);
        }
        // Non-null only if the whole stream was read and decoded.
        return content;
    }


    /**
     * Null content or file returns false, and empty content writes an empty file and returns true.
     * FileWriter truncates an existing file. Catching Throwable turns any failure, including one
     * from createNewFile, into false.
     */
    public static boolean writeFile(String content, File file) {
        if (content == null || file == null) return false;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        FileWriter fw = null;
        try {
            // The mkdirs result is ignored; if creation fails, opening the FileWriter throws and
            // the method returns false.
            if (file.getParentFile() != null && !file.getParentFile().exists()) file.getParentFile().mkdirs();
            if (!file.exists()) file.createNewFile();
            fw = new FileWriter(file);
            reader = new BufferedReader(new StringReader(content));
            writer = new BufferedWriter(fw);
            char[] buf = new char[4096];
            int readCount;
            while ((readCount = reader.read(buf)) != -1) {
                writer.write(buf, 0, readCount);
            }
            // Pushes the buffered chars through to the FileWriter before reporting success; the
            // streams are closed only in finally.
            writer.flush();
            return true;
        } catch (Throwable e) {
            PingbackLog.warn("FileUtils", e);
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(fw);
        }
        return false;
    }

}
