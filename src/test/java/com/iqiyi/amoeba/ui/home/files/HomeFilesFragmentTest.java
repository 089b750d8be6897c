package com.iqiyi.amoeba.ui.home.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.filepicker.adapter.FileListAdapter;
import com.iqiyi.amoeba.filepicker.adapter.StorageAdapter;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.list.FileBrowserFragment;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The home Files tab embeds the picker, whose Files page lists what the scan found;
 * "Send to a device" on a file opens the send screen with it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFilesFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LoopbackEngine.consentingUser();
        LoopbackEngine.freshScanner();
    }

    @After
    public void tearDown() throws Exception {
        LoopbackEngine.stop();
    }

    /** The visible texts of the list's rows, once the screen has laid it out. */
    private static List<String> rows(RecyclerView list) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts(list.getChildAt(i), out);
        }
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The row that shows the text; the user scrolls the list down until it shows. */
    private static View rowOf(RecyclerView list, String text) {
        do {
            rows(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = new ArrayList<>();
                texts(list.getChildAt(i), row);
                if (row.contains(text)) {
                    return list.getChildAt(i);
                }
            }
        } while (list.canScrollVertically(1) && scrollDown(list));
        throw new AssertionError(text + " not in " + rows(list));
    }

    private static boolean scrollDown(RecyclerView list) {
        list.scrollBy(0, list.getHeight() / 2);
        return true;
    }

    /** The user taps the page's tab; the pager slides to it over the next frames the screen draws. */
    private static void showPage(TabLayout pages, int page) {
        LoopbackEngine.tap(pages.getTabAt(page).view);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        View screen = pages.getRootView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(frame);
        screen.draw(frame);
        ShadowLooper.idleMainLooper();
    }

    private static void clickRow(RecyclerView list, String text) {
        LoopbackEngine.tap(rowOf(list, text));
        ShadowLooper.idleMainLooper();
    }

    /** Once the scan is done, taps the Files tab and shows the picker's Files page. */
    private static HomeFilesFragment filesPageOnceScanned(HomeActivity home) throws Exception {
        for (int i = 0; i < 500 && !FilesBrowser.getInstance().localScanDone; i++) {
            Thread.sleep(10);
        }
        ((BottomNavigationView) home.findViewById(R.id.tabs)).setSelectedItemId(R.id.navigation_files);
        ShadowLooper.idleMainLooper();
        HomeFilesFragment filesTab = (HomeFilesFragment) home.getSupportFragmentManager().findFragmentByTag("scan");
        TabLayout pages = filesTab.fileSelector.getView().findViewById(R.id.tab_layout);
        LoopbackEngine.waitFor(() -> pages.getTabCount() == 5);
        showPage(pages, 4);
        return filesTab;
    }

    @Test
    public void filesPageListsTheScannedDocumentAndEbookAndWalksToAFolder() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "notes.pdf").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(downloads, "memo.docx").toPath(), new byte[]{1, 2});
        Files.write(new File(downloads, "novel.epub").toPath(), new byte[]{1, 2});

        // the filter guide, which covers home once when videos are known, was seen before
        AppPreferences.getInstance().setFilterGuideShown(true);
        // the launcher screen starts the scan and opens home, as on a phone
        WelcomeActivity welcome = LoopbackEngine.launch();
        for (int i = 0; i < 500 && !FilesBrowser.getInstance().localScanDone; i++) {
            Thread.sleep(10);
        }
        HomeActivity home = LoopbackEngine.homeAfter(welcome);
        ((BottomNavigationView) home.findViewById(R.id.tabs)).setSelectedItemId(R.id.navigation_files);
        ShadowLooper.idleMainLooper();
        HomeFilesFragment filesTab = (HomeFilesFragment) home.getSupportFragmentManager().findFragmentByTag("scan");
        View picker = filesTab.fileSelector.getView();
        TabLayout pages = picker.findViewById(R.id.tab_layout);
        for (int i = 0; i < 500 && pages.getTabCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(5, pages.getTabCount());
        showPage(pages, 4);

        RecyclerView list = filesTab.fileSelector.fileBrowserFragment.getView().findViewById(R.id.rv_list);
        clickRow(list, home.getString(R.string.file_picker_documents));
        // the page loads its lists on a worker and hands them to the UI thread
        LoopbackEngine.waitFor(() -> rows(list).contains("notes.pdf"));

        // back to the root tabs by the first crumb, then walk local storage into a folder
        View page = filesTab.fileSelector.fileBrowserFragment.getView();
        RecyclerView crumbs = page.findViewById(R.id.rv_directory_tabs);
        crumbs.scrollToPosition(0);
        clickRow(crumbs, home.getString(R.string.file_picker_file));
        String root = ((StorageAdapter) list.getAdapter()).getItems().get(0).extra;
        File reports = new File(root, "Reports");
        reports.mkdirs();
        Files.write(new File(reports, "summary.docx").toPath(), new byte[]{4, 5});
        clickRow(list, home.getString(R.string.file_picker_local_storage));
        clickRow(list, "Reports");
        assertTrue(rows(list).contains("summary.docx"));

        // the e-book is listed under E-books, a document is not
        crumbs.scrollToPosition(0);
        clickRow(crumbs, home.getString(R.string.file_picker_file));
        clickRow(list, home.getString(R.string.file_picker_e_book));
        assertTrue(rows(list).contains("novel.epub"));
        assertFalse(rows(list).contains("memo.docx"));
    }

    /**
     * A reload of the Files page (as a file change asks for) while Documents is shown: the worker that loads the
     * lists leaves the list the rows are bound from alone; it changes on the UI thread, where the rows are bound.
     */
    @Test
    public void aReloadWhileDocumentsAreShownChangesTheirListOnTheUiThread() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "notes.pdf").toPath(), new byte[]{1, 2, 3});
        AppPreferences.getInstance().setFilterGuideShown(true);
        HomeActivity home = LoopbackEngine.homeAfter(LoopbackEngine.launch());
        HomeFilesFragment filesTab = filesPageOnceScanned(home);
        FileBrowserFragment files = filesTab.fileSelector.fileBrowserFragment;
        RecyclerView list = files.getView().findViewById(R.id.rv_list);
        clickRow(list, home.getString(R.string.file_picker_documents));
        // the page loads its lists on a worker and hands them to the UI thread
        LoopbackEngine.waitFor(() -> rows(list).contains("notes.pdf"));
        FileListAdapter shown = (FileListAdapter) list.getAdapter();
        assertEquals(1, shown.items.size());

        // a document the scan has found since, stored as the scan stores one
        File agenda = new File(downloads, "agenda.pdf");
        Files.write(agenda.toPath(), new byte[]{4, 5});
        DownloadTask found = new DownloadTask();
        found.setName(agenda.getName());
        found.setPath(agenda.getAbsolutePath());
        found.setSize(agenda.length());
        found.setType(10);
        found.setExtra("extra_doc");
        FileDbManager.getInstance().saveFile(found);
        FilesBrowser.getInstance().extraDocs.add(found);

        // the reload's worker runs to its end while the UI thread does nothing
        Executor shared = DownloadManager.executor;
        Thread[] worker = new Thread[1];
        DownloadManager.executor = load -> (worker[0] = new Thread(load)).start();
        try {
            files.refresh();
        } finally {
            DownloadManager.executor = shared;
        }
        worker[0].join(15000);
        assertEquals(1, shown.items.size());

        assertTrue(rows(list).contains("agenda.pdf"));
        assertTrue(rows(list).contains("notes.pdf"));
    }

    @Test
    public void sendToADeviceOnAFileOpensTheSendScreenWithTheFile() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File doc = new File(downloads, "plan.pdf");
        Files.write(doc.toPath(), new byte[]{1, 2, 3});
        HomeActivity home = LoopbackEngine.openHome();
        HomeFilesFragment filesTab = filesPageOnceScanned(home);
        RecyclerView list = filesTab.fileSelector.fileBrowserFragment.getView().findViewById(R.id.rv_list);
        clickRow(list, home.getString(R.string.file_picker_documents));
        // the page loads its lists on a worker and hands them to the UI thread
        LoopbackEngine.waitFor(() -> rows(list).contains("plan.pdf"));

        LoopbackEngine.tap(rowOf(list, "plan.pdf").findViewById(R.id.iv_more));
        LoopbackEngine.tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.transfer_share));

        // the send screen opens with the file once the transfer group is up
        Intent[] send = new Intent[1];
        LoopbackEngine.waitFor(() -> (send[0] = shadowOf(home).getNextStartedActivity()) != null
                && SendActivity.class.getName().equals(send[0].getComponent().getClassName()));
        assertEquals(doc.getAbsolutePath(), send[0].getStringExtra("path"));
        assertTrue(send[0].getBooleanExtra("isShare", false));
    }
}
