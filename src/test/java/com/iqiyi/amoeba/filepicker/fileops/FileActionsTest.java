/*
 * Exercises FileActions on files written to shared storage and saved in the file database through
 * FileOperationsTest.stored. setUp clears the loopback FileProvider roots, initialises
 * preferences, media types and the file database, and builds a host activity. The tests cover
 * encrypting and decrypting, deleting, renaming through the rename dialog, sharing through the
 * FileProvider, and renaming a hidden file onto a name already taken. Every callback from
 * FileActions appends its count to reports, so a test can tell how many times, if at all, a change
 * was reported.
 */
package com.iqiyi.amoeba.filepicker.fileops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.widget.RenameDialogFragment;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;
import com.iqiyi.amoeba.encryptionlist.ChangePasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    /**
     * Built fresh in setUp for each test. Its fragment manager holds the rename dialog that rename
     * looks up.
     */
    private ChangePasswordActivity activity;
    /**
     * Counts passed to the callbacks. An empty list means no change was reported.
     */
    private final List<Integer> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LoopbackEngine.forgetFileProviderRoots();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        // stored() types each file through MediaFileUtils.getMediaType, so MediaFileUtils is
        // initialised here first.
        MediaFileUtils.init(app);
        FileDbManager.getInstance().init(app);
        // Any BaseActivity of the app hosts the file operations.
        activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
    }

    private DownloadTask storedFile(String name, byte[] bytes) throws Exception {
        // Every file goes into the Documents folder of external storage, and its row is saved.
        return FileOperationsTest.stored("Documents", name, bytes);
    }

    @Test
    public void encryptHidesTheFileAndDecryptGivesBackTheSameBytes() throws Exception {
        byte[] bytes = "quarterly numbers".getBytes("UTF-8");
        DownloadTask task = storedFile("report.pdf", bytes);
        File original = new File(task.getPath());

        FileActions.doEncrypt(activity, task, 0, (t, p, count) -> reports.add(count));
        // Encryption updates the task object itself. Its path now points at the hidden file, its
        // type becomes 14, and the first type-14 row in the database carries that new path.
        File hidden = new File(task.getPath());
        assertFalse(original.exists());
        assertTrue(hidden.exists());
        assertTrue(hidden.getName().startsWith("."));
        assertTrue(hidden.getName().endsWith(".amoeba_encrypt"));
        assertEquals(14, task.getType());
        assertEquals(task.getPath(), FileDbManager.getInstance().queryFilesByType(14).get(0).getPath());

        // Decryption takes the same task, now pointing at the hidden file. It must restore the
        // original path and exact bytes and drop the type-14 row.
        FileActions.decryptFile(activity, task, 0, (t, p, count) -> reports.add(count));
        assertEquals(original.getAbsolutePath(), task.getPath());
        assertArrayEquals(bytes, Files.readAllBytes(original.toPath()));
        assertTrue(FileDbManager.getInstance().queryFilesByType(14).isEmpty());
        // One callback each for encrypt and decrypt.
        assertEquals(2, reports.size());
    }

    @Test
    public void deletingRemovesTheFileAndItsRecord() throws Exception {
        DownloadTask task = storedFile("old.pdf", new byte[]{1, 2, 3});
        // removeFilesFromDb returns the tasks it failed to remove. An empty list here goes with
        // the file and its row both being gone.
        List<DownloadTask> failed = FileActions.removeFilesFromDb(activity, Collections.singletonList(task));
        assertTrue(failed.isEmpty());
        assertFalse(new File(task.getPath()).exists());
        assertNull(FileDbManager.getInstance().getFile(task.getPath()));
    }

    @Test
    public void renamingMovesTheFileAndItsRecord() throws Exception {
        byte[] bytes = {7, 8, 9};
        DownloadTask task = storedFile("draft.pdf", bytes);
        File before = new File(task.getPath());
        // Only the base name is typed and the .pdf extension is kept, so draft.pdf becomes
        // final.pdf in the same folder.
        rename(task, "final");

        File after = new File(before.getParentFile(), "final.pdf");
        assertEquals(after.getAbsolutePath(), task.getPath());
        assertFalse(before.exists());
        assertArrayEquals(bytes, Files.readAllBytes(after.toPath()));
        assertNull(FileDbManager.getInstance().getFile(before.getAbsolutePath()));
        assertEquals("final.pdf", FileDbManager.getInstance().getFile(after.getAbsolutePath()).getName());
        assertEquals(1, reports.size());
    }

    @Test
    public void sharedFilesReachTheChosenAppThroughTheFileProvider() throws Exception {
        DownloadTask note = storedFile("note.txt", "alpha".getBytes());
        DownloadTask paper = storedFile("paper.pdf", "beta".getBytes());
        FileActions.shareFiles(activity, List.of(note, paper));

        // The started intent carries the real send in EXTRA_INTENT, so the send is read from
        // there.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            // Each URI must use the app's FileProvider authority. Reading it through the content
            // resolver must give back that file's bytes, in the order the tasks were passed.
            assertEquals("com.iqiyi.wlanplay.provider", uris.get(i).getAuthority());
            try (InputStream in = activity.getContentResolver().openInputStream(uris.get(i))) {
                assertArrayEquals(Files.readAllBytes(new File((i == 0 ? note : paper).getPath()).toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void renamingAHiddenFileToATakenNameKeepsTheOtherFile() throws Exception {
        DownloadTask hidden = storedFile(".todo.txt", new byte[]{1});
        DownloadTask other = storedFile("list.txt", new byte[]{2, 2});
        // list is the other file's base name. Afterwards both files keep their own bytes and no
        // callback fires, so the other file was not overwritten.
        rename(hidden, "list");

        assertArrayEquals(new byte[]{2, 2}, Files.readAllBytes(new File(other.getPath()).toPath()));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(hidden.getPath()).toPath()));
        assertTrue(reports.isEmpty());
    }

    /** Renames the file through its rename dialog, as a user types the new name and confirms. */
    private void rename(DownloadTask task, String name) {
        // renameFile only shows the dialog. Idling the main looper lets the fragment commit so
        // findFragmentByTag can find it.
        FileActions.renameFile(activity, task, 0, (t, p, count) -> reports.add(count));
        ShadowLooper.idleMainLooper();
        RenameDialogFragment dialog = (RenameDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RenameDialog");
        View page = dialog.getView();
        ((EditText) page.findViewById(R.id.content)).setText(name);
        // Tapping ensure confirms the typed name. The callers assert straight after without
        // idling, so the move and callback must happen within this tap.
        LoopbackEngine.tap(page.findViewById(R.id.ensure));
    }
}
