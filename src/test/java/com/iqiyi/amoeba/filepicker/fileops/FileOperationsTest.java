/*
 * Calls FileActions the way list screens do, on files written to shared storage and saved through
 * stored, which FileActionsTest also uses. The tests merge a downloaded m3u8 playlist's segments
 * into one mp4 and export APKs under name and version. They rename a .qsv video through its own
 * dialog while its stored title moves with it. They also open the search results' item menus to
 * check which actions each row shows and that Detail starts the detail page. The screen qualifiers
 * matter to menuOf, which searches only the RecyclerView's laid-out children.
 */
package com.iqiyi.amoeba.filepicker.fileops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.encryptionlist.ChangePasswordActivity;
import com.iqiyi.amoeba.filepicker.detail.FileDetailActivity;
import com.iqiyi.amoeba.search.SearchActivity;
import com.iqiyi.amoeba.search.SearchActivityTest;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Merge, APK export, .qsv rename and the item menu, as the list screens call them. */
@RunWith(RobolectricTestRunner.class)
// tall enough for every search result row to be laid out
@Config(qualifiers = "w360dp-h3000dp")
public class FileOperationsTest {
    /**
     * Tasks handed to the callbacks, in order. Tests compare it with the tasks they expect to have
     * changed.
     */
    private final List<DownloadTask> reports = new ArrayList<>();

    /** A file on shared storage and its row, as the storage scan saves it. */
    public static DownloadTask stored(String dir, String name, byte[] bytes) throws Exception {
        // The file goes under dir in the external storage root, with parent folders made. The row
        // holds the path, the name, the byte count, and the type MediaFileUtils derives from the
        // name.
        File file = new File(new File(Environment.getExternalStorageDirectory(), dir), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        DownloadTask task = new DownloadTask();
        task.setPath(file.getAbsolutePath());
        task.setName(name);
        task.setSize(bytes.length);
        task.setType(MediaFileUtils.getMediaType(name));
        FileDbManager.getInstance().saveFile(task);
        return task;
    }

    private static ChangePasswordActivity host() {
        // any BaseActivity of the app hosts the file operations
        return Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
    }

    @Test
    public void mergingADownloadedPlaylistJoinsItsSegmentsIntoOneMp4() throws Exception {
        // a downloaded playlist as M3u8Utils writes it: segments in "show_m3u8" beside it
        DownloadTask task = stored("Download", "show.m3u8", ("#EXTM3U\n#EXTINF:10.0,\n./show_m3u8/0_ts\n"
                + "#EXTINF:10.0,\n./show_m3u8/1_ts\n#EXTINF:4.0,\n./show_m3u8/2_ts\n#EXT-X-ENDLIST\n").getBytes());
        File playlist = new File(task.getPath());
        File segments = new File(playlist.getParentFile(), "show_m3u8");
        segments.mkdirs();
        // Three segments of 3, 2 and 4 bytes, named 0_ts to 2_ts as the playlist lists them. The
        // merge should give their 9 bytes in that order.
        byte[][] parts = {{1, 2, 3}, {4, 5}, {6, 7, 8, 9}};
        for (int i = 0; i < parts.length; i++) {
            Files.write(new File(segments, i + "_ts").toPath(), parts[i]);
        }
        // the merge's background step runs on the calling thread; its results reach the page through the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        ChangePasswordActivity page = host();
        // Position 3 and the "search" source are passed as a screen would. The callback records
        // the changed task.
        FileActions.mergeM3u8WithLog(page, "search", task, 3, (t, pos, count) -> reports.add(t));
        // screens pass a fresh lambda; on a phone the collector runs during a long merge
        System.gc();
        // Idling the main looper delivers the results the merge's background step posted.
        ShadowLooper.idleMainLooper();

        // The mp4 takes the playlist's base name in the same folder: show.m3u8 gives show.mp4.
        File merged = new File(playlist.getParentFile(), "show.mp4");
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, Files.readAllBytes(merged.toPath()));
        assertFalse(playlist.exists());
        assertFalse(segments.exists());
        assertEquals(Arrays.asList(task), reports);
        assertEquals(merged.getAbsolutePath(), task.getPath());
        // The playlist row is gone, and the merged file's row holds size 9, the sum of the segment
        // sizes 3+2+4.
        assertNull(FileDbManager.getInstance().getFile(playlist.getAbsolutePath()));
        assertEquals(9, FileDbManager.getInstance().getFile(merged.getAbsolutePath()).getSize());
        // No rename dialog is left open once the merge has finished.
        assertNull(page.getSupportFragmentManager().findFragmentByTag("RenameDialog"));
    }

    @Test
    public void exportingAppsCopiesEachApkUnderNameAndVersionAndSkipsMissingOnes() throws Exception {
        byte[] apk = {'P', 'K', 3, 4, 42};
        DownloadTask notes = stored("Apps", "notes.apk", apk);
        // The display name and the extra, here a version, form the export name.
        notes.setName("Notes");
        notes.setExtra("2.1");
        DownloadTask gone = stored("Apps", "gone.apk", apk);
        gone.setName("Gone");
        gone.setExtra("1.0");
        // gone.apk is deleted after its row is saved, so the export has to skip a task whose file
        // is missing.
        new File(gone.getPath()).delete();

        // The missing file comes first, so skipping it must not stop notes from being exported
        // after it. The call still returns true.
        assertTrue(FileActions.exportApkFiles(host(), Arrays.asList(gone, notes)));

        File exportDir = new File(StoragePaths.getRootDir() + "app");
        assertArrayEquals(apk, Files.readAllBytes(new File(exportDir, "Notes_2.1.apk").toPath()));
        // Listing the folder shows nothing was written for Gone. The only entry is "Notes" + "_" +
        // "2.1" + ".apk".
        assertEquals(Arrays.asList("Notes_2.1.apk"), Arrays.asList(exportDir.list()));
    }

    @Test
    public void renamingAQsvVideoByItsFileNameMovesTheFileAndHidesTheStoredTitle() throws Exception {
        DownloadTask task = stored("Movies", "clip.qsv", new byte[]{9, 9, 9});
        File before = new File(task.getPath());
        // as the lists fill a .qsv row: its stored title is the name shown
        QsvDbManager.getInstance().appendQsvInfo(task.getPath(), "Great Film");
        task.setName(QsvDbManager.getInstance().getDisplayName(task.getPath()));
        // getDisplayName wraps the stored title in 《》 and keeps the .qsv extension.
        assertEquals("《Great Film》.qsv", task.getName());

        ChangePasswordActivity page = host();
        // For this .qsv task, renameFileWithWarning opens a QsvRenameDialog whose field starts
        // with the stored title, not the file name.
        FileActions.renameFileWithWarning(page, "search", task, 2, (t, pos, count) -> reports.add(t));
        ShadowLooper.idleMainLooper();
        View dialog = ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("QsvRenameDialog")).getView();
        EditText edit = dialog.findViewById(R.id.content);
        assertEquals("Great Film", edit.getText().toString());
        // button_file_name replaces the field with the file's base name, clip, so the rename works
        // on the file name.
        LoopbackEngine.tap(dialog.findViewById(R.id.button_file_name));
        assertEquals("clip", edit.getText().toString());
        edit.setText("holiday");
        LoopbackEngine.tap(dialog.findViewById(R.id.ensure));

        // holiday.qsv in the same folder is the typed base name plus the kept .qsv extension.
        File after = new File(before.getParentFile(), "holiday.qsv");
        assertFalse(before.exists());
        assertArrayEquals(new byte[]{9, 9, 9}, Files.readAllBytes(after.toPath()));
        assertEquals(Arrays.asList(task), reports);
        assertEquals("holiday.qsv", task.getName());
        assertNull(FileDbManager.getInstance().getFile(before.getAbsolutePath()));
        assertEquals("holiday.qsv", FileDbManager.getInstance().getFile(after.getAbsolutePath()).getName());
        // the title stays with the moved file, hidden behind the file name
        assertNull(QsvDbManager.getInstance().getQsvName(before.getAbsolutePath()));
        assertEquals("Great Film", QsvDbManager.getInstance().getQsvName(after.getAbsolutePath()));
        // Once a file name has been chosen, getDisplayName returns the file name, while getQsvName
        // still holds the title.
        assertEquals("holiday.qsv", QsvDbManager.getInstance().getDisplayName(after.getAbsolutePath()));
    }

    @Test
    public void theSearchResultMenuOffersMergeForPlaylistsOnlyAndDetailOpensTheDetailPage() throws Exception {
        AppPreferences.getInstance().markPrivacyAgreed();
        // The playlist and the pdf both contain "party", so one search lists both. Only the pdf's
        // task is needed later.
        stored("Download", "party.m3u8", "#EXTM3U\n".getBytes());
        DownloadTask doc = stored("Documents", "party.pdf", new byte[]{1});
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("search_type", R.id.navigation_files);
        SearchActivity page = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        ((EditText) page.findViewById(R.id.edit)).setText("party");
        // settle is called so the result rows exist before menuOf looks for them.
        SearchActivityTest.settle(page);

        View playlistMenu = menuOf(page, "party.m3u8");
        // Merge is visible for the .m3u8 row and GONE for the pdf, while encrypt shows on both.
        assertEquals(View.VISIBLE, playlistMenu.findViewById(R.id.merge_m3u8).getVisibility());
        assertEquals(View.VISIBLE, playlistMenu.findViewById(R.id.encrypt).getVisibility());
        View docMenu = menuOf(page, "party.pdf");
        assertEquals(View.GONE, docMenu.findViewById(R.id.merge_m3u8).getVisibility());
        for (int id : new int[]{R.id.transfer_share, R.id.internet_share, R.id.add_to_share_zone,
                R.id.rename, R.id.delete, R.id.encrypt}) {
            assertEquals(View.VISIBLE, docMenu.findViewById(id).getVisibility());
        }
        // Detail must hand the pdf row's task to FileDetailActivity as the "info" extra, which is
        // checked by its path.
        LoopbackEngine.tap(docMenu.findViewById(R.id.detail));

        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(doc.getPath(), detail.<DownloadTask>getParcelableExtra("info").getPath());
    }

    /** Taps the row's "more" button and gives the menu it opens. */
    private static View menuOf(SearchActivity page, String name) {
        // Only laid-out children are searched, which is why the class config asks for a tall
        // screen.
        RecyclerView list = page.findViewById(R.id.recyler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares the String with whatever CharSequence the TextView holds.
            // Children with no name view are skipped.
            if (text != null && name.contentEquals(text.getText())) {
                LoopbackEngine.tap(list.getChildAt(i).findViewById(R.id.more));
                // The tap opens a PopupWindow. The shadow application keeps the latest one, and
                // its content view is the menu.
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            }
        }
        // Fails at once if no row has the name, instead of returning a null menu to the caller.
        throw new AssertionError("no row " + name);
    }
}
