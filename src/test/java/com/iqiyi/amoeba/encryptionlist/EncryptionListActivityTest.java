/*
 * Tests the encrypted-file vault. Files are stored through a file-picker test helper and then
 * hidden by the same encryptFile call and confirm dialog that the search screen uses. The vault is
 * opened through the PIN page with the saved PIN. Each test then acts on the list through row
 * menus, multi-select or the sort sheet. It checks files on disk, file database records and the
 * names of the rows shown. Background loads and deletes are awaited with settle, and dialogs are
 * found by their fragment tags. setUp initialises preferences, media utilities and both databases,
 * marks privacy as agreed and saves 123456 as the PIN.
 */
package com.iqiyi.amoeba.encryptionlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.fileops.FileActions;
import com.iqiyi.amoeba.filepicker.fileops.FileOperationsTest;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.search.SearchActivity;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EncryptionListActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        AppPreferences.getInstance().markPrivacyAgreed();
        AppPreferences.getInstance().setEncryptedPassword("123456");
        MediaFileUtils.init(app);
        FileDbManager.getInstance().init(app);
        TransferRecordManager.getInstance().initDatabase(app);
    }

    /** A scanned file, encrypted as the search screen's item menu does it: FileActions.encryptFile and its dialog. */
    private File encrypt(String name, byte[] bytes) throws Exception {
        // The helper gives back a task whose path is the file that encryption will hide.
        DownloadTask task = FileOperationsTest.stored("Movies", name, bytes);
        File file = new File(task.getPath());

        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The completion callback does nothing; the effect is checked by the file leaving its
        // original path.
        FileActions.encryptFile(screen, task, 0, (t, p, c) -> { });
        pressEnsure(screen, "EnsureEncryptDialog");
        // The original path is returned so a later decryption can be checked by reading the file
        // back from it.
        assertFalse(file.exists());
        return file;
    }

    /**
     * Idles the main looper so a dialog shown through a fragment transaction is attached and can
     * be found by its tag. It then taps the dialog's ensure button and idles again so the work
     * posted by the tap runs.
     */
    private static void pressEnsure(FragmentActivity page, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag);
        LoopbackEngine.tap(dialog.getView().findViewById(R.id.ensure));
        ShadowLooper.idleMainLooper();
    }

    /** The vault as the right PIN opens it. */
    private EncryptionListActivity openVault() throws Exception {
        // Built without the isCheck extra, so typing the saved PIN starts the vault activity,
        // whose intent is then used to build it.
        ListPasswordActivity pin = Robolectric.buildActivity(ListPasswordActivity.class).setup().get();
        ((TextView) pin.findViewById(R.id.pwdEdit)).setText("123456");
        Intent started = shadowOf(pin).getNextStartedActivity();
        assertEquals(EncryptionListActivity.class.getName(), started.getComponent().getClassName());
        EncryptionListActivity vault = Robolectric.buildActivity(EncryptionListActivity.class, started).setup().get();
        // The vault counts as loaded once its loading holder is no longer visible.
        settle(() -> vault.findViewById(R.id.loading_holder).getVisibility() != View.VISIBLE);
        return vault;
    }

    /** Runs the page until the background load/delete has given this result, then one frame. */
    /** A choice of the sort sheet; the user first drags the sheet up so that all its choices show. */
    private static View sortChoice(int id) {
        // The sort sheet is taken from the latest dialog shown; advancing the looper clock 500 ms
        // lets the expansion finish before the choice view is looked up.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return sheet.findViewById(id);
    }

    /**
     * Checks the condition up to 1000 times, idling the main looper and sleeping 5 ms each round,
     * about 5 seconds at most. It then advances the clock 20 ms more so posted frames run. It does
     * not fail on timeout, leaving that to the caller's assertions.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads only the rows attached as children, in screen order; a list that is not visible gives
     * an empty result, so an emptied vault reads as empty.
     */
    private static List<String> shown(EncryptionListActivity vault) {
        RecyclerView list = vault.findViewById(R.id.recyler);
        List<String> names = new ArrayList<>();
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
            }
        }
        return names;
    }

    /** Opens the row's item menu and clicks one of its entries. */
    private static void menu(EncryptionListActivity vault, int row, int entry) {
        RecyclerView list = vault.findViewById(R.id.recyler);
        // The popup is the latest one recorded by the application's shadow, and entry is a view id
        // inside its content.
        LoopbackEngine.tap(list.getChildAt(row).findViewById(R.id.iv_more));
        LoopbackEngine.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(entry));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void encryptedFileIsListedPlaysAndDecryptsBack() throws Exception {
        byte[] bytes = "holiday film".getBytes("UTF-8");
        File original = encrypt("holiday.mp4", bytes);
        // The file database is queried by type 14 for the hidden copy; its path is where the
        // encrypted bytes now live.
        String hidden = FileDbManager.getInstance().queryFilesByType(14).get(0).getPath();
        EncryptionListActivity vault = openVault();
        assertEquals(List.of("holiday.mp4"), shown(vault));

        // Tapping a row starts the player with the hidden path, a from value of 101, and a pos
        // that indexes the same task in the common DownloadManager's visible list.
        LoopbackEngine.tap(((RecyclerView) vault.findViewById(R.id.recyler)).getChildAt(0));
        Intent play = shadowOf(vault).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(101, play.getIntExtra("from", 0));
        assertEquals(hidden, play.getStringExtra("path"));
        assertEquals(hidden, DownloadManager.getInstance().getVisibleTask(play.getIntExtra("pos", -1)).getPath());

        // The row menu's encrypt entry, used inside the vault, restores the original bytes,
        // removes the hidden copy and its record, and empties the list.
        menu(vault, 0, R.id.encrypt);
        assertArrayEquals(bytes, Files.readAllBytes(original.toPath()));
        assertFalse(new File(hidden).exists());
        assertTrue(shown(vault).isEmpty());
        assertTrue(FileDbManager.getInstance().queryFilesByType(14).isEmpty());
    }

    @Test
    public void deletingInTheVaultRemovesFileAndRecord() throws Exception {
        encrypt("secret.mp4", new byte[]{1, 2, 3});
        String hidden = FileDbManager.getInstance().queryFilesByType(14).get(0).getPath();
        EncryptionListActivity vault = openVault();

        menu(vault, 0, R.id.delete);
        pressEnsure(vault, "DeleteFileDialog");
        assertFalse(new File(hidden).exists());
        // getFile gives null once the hidden file's record has been removed.
        assertNull(FileDbManager.getInstance().getFile(hidden));
        assertTrue(shown(vault).isEmpty());
    }

    @Test
    public void selectingAllAndDeletingEmptiesTheVault() throws Exception {
        String[] hidden = new String[2];
        encrypt("a.mp4", new byte[]{1});
        encrypt("b.mp4", new byte[]{2});
        // Both hidden paths are read before the vault opens; their order does not matter since
        // each is checked the same way.
        for (int i = 0; i < 2; i++) {
            hidden[i] = FileDbManager.getInstance().queryFilesByType(14).get(i).getPath();
        }
        EncryptionListActivity vault = openVault();
        assertEquals(2, shown(vault).size());

        RecyclerView list = vault.findViewById(R.id.recyler);
        // A long press shows the edit bar that holds select all and delete.
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, vault.findViewById(R.id.file_edit).getVisibility());
        LoopbackEngine.tap(vault.findViewById(R.id.select_all));
        LoopbackEngine.tap(vault.findViewById(R.id.delete));
        pressEnsure(vault, "MultiDeleteDialog");
        // The multi-delete finishes in the background, so the test waits until no rows are shown.
        settle(() -> shown(vault).isEmpty());

        for (String path : hidden) {
            assertFalse(new File(path).exists());
            assertNull(FileDbManager.getInstance().getFile(path));
        }
        assertTrue(shown(vault).isEmpty());
        // The edit bar is hidden again once the deletion has ended.
        assertEquals(View.GONE, vault.findViewById(R.id.file_edit).getVisibility());
    }

    @Test
    public void sortSheetOrdersTheVaultBySize() throws Exception {
        // Sizes of 3000 and 10 bytes make either size order easy to tell apart.
        encrypt("big.mp4", new byte[3000]);
        encrypt("small.mp4", new byte[10]);
        EncryptionListActivity vault = openVault();

        // The add button opens the sort sheet.
        LoopbackEngine.tap(vault.findViewById(R.id.iv_add_btn));
        LoopbackEngine.tap(sortChoice(R.id.size));
        settle(() -> true); // the sort runs on the main thread
        assertEquals(List.of("big.mp4", "small.mp4"), shown(vault));

        LoopbackEngine.tap(vault.findViewById(R.id.iv_add_btn));
        LoopbackEngine.tap(sortChoice(R.id.size_asc));
        settle(() -> true); // the sort runs on the main thread
        assertEquals(List.of("small.mp4", "big.mp4"), shown(vault));
        // the choice is kept for the next visit
        assertEquals(14, AppPreferences.getInstance().getVideoSort());
    }
}
