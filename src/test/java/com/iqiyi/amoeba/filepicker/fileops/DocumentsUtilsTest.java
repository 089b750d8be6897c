/*
 * Checks DocumentsUtils on files in a JUnit temporary folder. A rename moves the exact bytes and
 * removes the source, and a delete removes the file. Both calls return false for a file that does
 * not exist.
 */
package com.iqiyi.amoeba.filepicker.fileops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocumentsUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void renameMovesTheBytesAndDeleteRemovesTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File src = folder.newFile("holiday.mp4");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(src.toPath(), bytes);
        // dest is only a path and is never created, so the rename target is free.
        File dest = new File(folder.getRoot(), "summer.mp4");

        assertTrue(DocumentsUtils.renameFile(context, src, dest));
        assertFalse(src.exists());
        assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));

        assertTrue(DocumentsUtils.deleteFile(context, dest));
        assertFalse(dest.exists());
    }

    @Test
    public void missingFilesAreReportedAsFailures() {
        Context context = RuntimeEnvironment.getApplication();
        File missing = new File(folder.getRoot(), "gone.mp4");
        assertFalse(DocumentsUtils.deleteFile(context, missing));
        // Renaming a missing source also fails, even though the target name is free.
        assertFalse(DocumentsUtils.renameFile(context, missing, new File(folder.getRoot(), "x.mp4")));
    }
}
