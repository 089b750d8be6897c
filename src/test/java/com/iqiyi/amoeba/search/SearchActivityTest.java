/*
 * Tests the search page against files written to shared storage and saved as rows in the file
 * database before each test. Helpers open the page with a tab id, type a keyword and tap tag
 * labels. They read back the names on the laid-out result rows after settle has waited for the
 * progress bar to hide. The tests cover keyword and tag filtering, the play tab, the saved keyword
 * history and its clearing, and the result code and extras the page sets after a favorite or a
 * delete.
 */
package com.iqiyi.amoeba.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.widget.FlowLayout;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The search page HomeActivity opens with "search_type" = the selected tab. */
@RunWith(RobolectricTestRunner.class)
// tall enough for every result row to be laid out
@Config(qualifiers = "w360dp-h3000dp")
public class SearchActivityTest {
    /**
     * 86,400,000 milliseconds.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void putFilesInPlace() throws Exception {
        long now = System.currentTimeMillis();
        // Four files match "holiday" and one does not; the 60 MiB (62,914,560-byte) mkv is the one
        // the large-file tag keeps, and the pdf alone is dated a year back, outside the
        // recent-week tag.
        store("holiday.mp4", 1024, now, 5);
        store("holiday.mp3", 1024, now, 4);
        store("holiday.pdf", 1024, now - 365 * DAY, 12);
        store("holiday_trip.mkv", 60L * 1024 * 1024, now, 5);
        store("work.mp4", 1024, now, 5);
    }

    /** A file on shared storage and its row, as the storage scan saves it (FilesBrowser). */
    static void store(String name, long size, long modified, int type) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Sets the length without writing any content.
            out.setLength(size);
        }
        file.setLastModified(modified);
        DownloadTask task = new DownloadTask();
        task.setName(file.getName());
        task.setPath(file.getPath());
        task.setSize(file.length());
        // Uses the time the file system kept rather than the argument, so the row and the file
        // agree.
        task.order = file.lastModified();
        task.setType(type);
        FileDbManager.getInstance().saveFile(task);
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    static <T extends SearchActivity> T open(Class<T> page, int tabId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page).putExtra("search_type", tabId);
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** Lets the background search finish and its result reach the page. */
    public static void settle(SearchActivity page) throws InterruptedException {
        View progress = page.findViewById(R.id.progressbar);
        // At most 1000 passes with a 5 ms sleep each, roughly five seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            // Returns once the progress bar is not visible after an idle; a search that never
            // shows the bar returns on the first pass.
            if (progress.getVisibility() != View.VISIBLE) {
                // one frame, so the list lays out its new rows
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                return;
            }
            Thread.sleep(5);
        }
        fail("search did not finish");
    }

    /** Names on the rows the result list shows; none while the list is hidden. */
    static Set<String> shown(SearchActivity page) throws InterruptedException {
        settle(page);
        RecyclerView list = page.findViewById(R.id.recyler);
        Set<String> names = new HashSet<>();
        // A hidden list yields an empty set, which the no-match case compares with names().
        if (list.getVisibility() != View.VISIBLE) {
            return names;
        }
        // Only laid-out children count, which is why the class asks for a 3000 dp tall screen;
        // children without a name view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static View row(SearchActivity page, String name) {
        RecyclerView list = page.findViewById(R.id.recyler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            // Exact text match; a row that is not laid out makes the lookup throw.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Only sets the text; callers then use shown, which waits for the page's search to finish.
     */
    static void type(SearchActivity page, String key) {
        ((EditText) page.findViewById(R.id.edit)).setText(key);
    }

    static void tag(SearchActivity page, int label) {
        // Taps the first of the seven tag views that is visible and shows the label's text; a
        // hidden tag with that text is never tapped.
        for (int id : new int[]{R.id.tag1, R.id.tag2, R.id.tag3, R.id.tag4, R.id.tag5, R.id.tag6, R.id.tag7}) {
            TextView tag = page.findViewById(id);
            if (tag.getVisibility() == View.VISIBLE && page.getString(label).contentEquals(tag.getText())) {
                LoopbackEngine.tap(tag);
                return;
            }
        }
        throw new AssertionError("no tag " + page.getString(label));
    }

    static Set<String> names(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void keywordAndTagsShowOnlyTheMatchingFiles() throws Exception {
        SearchActivity page = open(SearchActivity.class, R.id.navigation_files);
        type(page, "holiday");
        // The keyword alone keeps the four holiday files.
        assertEquals(names("holiday.mp4", "holiday.mp3", "holiday.pdf", "holiday_trip.mkv"), shown(page));

        // typing folds the tag panel away; the switch brings it back
        LoopbackEngine.tap(page.findViewById(R.id.tv_switch));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tag).getVisibility());
        // Video keeps the mp4 and the mkv; adding large file narrows the list to the 60 MiB mkv.
        tag(page, R.string.lable_video);
        assertEquals(names("holiday.mp4", "holiday_trip.mkv"), shown(page));
        tag(page, R.string.lable_large_file);
        assertEquals(names("holiday_trip.mkv"), shown(page));

        // Tapping a selected tag again clears it, so after these two taps only the file tag below
        // applies, and it keeps the pdf.
        tag(page, R.string.lable_video);
        tag(page, R.string.lable_large_file);
        tag(page, R.string.lable_file);
        assertEquals(names("holiday.pdf"), shown(page));
        // the pdf was last changed a year ago
        tag(page, R.string.lable_recent_week);
        assertEquals(names(), shown(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty).getVisibility());
        // Clearing the file tag leaves only the recent-week tag, which keeps the three holiday
        // files dated now.
        tag(page, R.string.lable_file);
        assertEquals(names("holiday.mp4", "holiday.mp3", "holiday_trip.mkv"), shown(page));
    }

    @Test
    public void playTabSearchesVideosOnly() throws Exception {
        SearchActivity page = open(SearchActivity.class, R.id.navigation_play);
        // The play tab hides the fourth tag, and its search keeps videos only.
        assertEquals(View.GONE, page.findViewById(R.id.tag4).getVisibility());
        type(page, "holiday");
        assertEquals(names("holiday.mp4", "holiday_trip.mkv"), shown(page));
    }

    @Test
    public void historyKeepsTheKeywordAndClearingEmptiesIt() throws Exception {
        SearchActivity page = open(SearchActivity.class, R.id.navigation_files);
        EditText edit = page.findViewById(R.id.edit);
        edit.setText("work");
        // The IME search action saves the keyword; getKeys(false) then holds it and getKeys(true)
        // stays null.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("work"), AppPreferences.getInstance().getKeys(false));
        assertNull(AppPreferences.getInstance().getKeys(true));

        // the next visit lists the key; tapping it searches it again
        page.finish();
        page = open(SearchActivity.class, R.id.navigation_files);
        FlowLayout history = page.findViewById(R.id.history_keys);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(1, history.getChildCount());
        LoopbackEngine.tap(history.getChildAt(0));
        assertEquals("work", ((EditText) page.findViewById(R.id.edit)).getText().toString());
        assertEquals(names("work.mp4"), shown(page));

        LoopbackEngine.tap(page.findViewById(R.id.tv_switch));
        LoopbackEngine.tap(page.findViewById(R.id.delete));
        // Runs the pending fragment transaction so findFragmentByTag can find the dialog.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("ClearKeysDialog");
        LoopbackEngine.tap(dialog.getDialog().findViewById(R.id.ensure));
        // After confirming, the saved keys are gone and the history row is emptied and hidden.
        ShadowLooper.idleMainLooper();
        assertNull(AppPreferences.getInstance().getKeys(false));
        assertEquals(0, history.getChildCount());
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void favoriteAndDeleteAreReportedWithResult300() throws Exception {
        AppPreferences.getInstance().markPrivacyAgreed();
        SearchActivity page = open(SearchActivity.class, R.id.navigation_files);
        type(page, "holiday");
        shown(page);

        // The favorite icon on the mp4 row marks its database row and sets the changed-file result
        // with a video change.
        LoopbackEngine.tap(row(page, "holiday.mp4").findViewById(R.id.iv_favorite));
        File video = new File(Environment.getExternalStorageDirectory(), "holiday.mp4");
        assertTrue(FileDbManager.getInstance().getFile(video.getPath()).isCompleted());
        assertEquals(SearchActivity.RESULT_CODE_FILE_CHANGED, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertTrue(result.getBooleanExtra("syn_file_status", false));
        assertTrue(((FileChange) result.getParcelableExtra("sync_file_data")).videoChange);

        File doc = new File(Environment.getExternalStorageDirectory(), "holiday.pdf");
        // The row's more button opens a popup; its delete item opens the confirm dialog, which is
        // found after the next idle.
        LoopbackEngine.tap(row(page, "holiday.pdf").findViewById(R.id.more));
        LoopbackEngine.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.delete));
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("DeleteFileDialog");
        LoopbackEngine.tap(confirm.getDialog().findViewById(R.id.ensure));
        ShadowLooper.idleMainLooper();
        // Confirming removes both the file on disk and its row, and the list refreshes to the
        // three remaining holiday files.
        assertFalse(doc.exists());
        assertNull(FileDbManager.getInstance().getFile(doc.getPath()));
        assertEquals(names("holiday.mp4", "holiday.mp3", "holiday_trip.mkv"), shown(page));
        assertEquals(SearchActivity.RESULT_CODE_FILE_CHANGED, shadowOf(page).getResultCode());
    }
}
