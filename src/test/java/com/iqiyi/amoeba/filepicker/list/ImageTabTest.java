/*
 * Drives the picker's picture page, the image viewer and the file detail page on a Robolectric
 * phone built by PickerHome, which writes files to public storage and indexes them before the
 * picker opens. The first test checks the photo grid, the viewer a tap opens, and the album list
 * by folder. The second checks that closing the hosting activity takes the album list off the
 * FilesBrowser singleton's observers. The third opens the viewer directly and checks what its
 * detail button shows.
 */
package com.iqiyi.amoeba.filepicker.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.util.DateUtil;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.filepicker.detail.FileDetailActivity;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.webshare.SharedFilePickActivity;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The picture page of the picker shows the scanned photos and their albums, one a folder;
 * a tap on a photo opens the image viewer on that photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTabTest {

    @Test
    public void photoGridListsScannedPicturesATapShowsThatPictureAndEachFolderIsAnAlbum() throws Exception {
        // Two pictures in different DCIM subfolders give the grid two photos and the album page
        // two albums.
        PickerHome phone = new PickerHome();
        phone.write(Environment.DIRECTORY_DCIM + "/Camera", "beach.jpg", 10);
        File cake = phone.write(Environment.DIRECTORY_DCIM + "/Screenshots", "cake.png", 20);
        FilePickerTabFragment picker = phone.openPage(0);

        PhotoPickerFragment photos = (PhotoPickerFragment) picker.pictureFragment.getChildFragmentManager()
                .findFragmentByTag("ImagePhoto");
        // The photos are loaded and posted back to the main looper, so this polls until both are
        // in the grid's adapter.
        PickerHome.await(() -> photos.gridView.getAdapter() != null && photos.gridView.getAdapter().getCount() == 2);
        List<String> shown = new ArrayList<>();
        for (Object item : photos.adapter.getItems()) {
            shown.add(((DownloadTask) item).getPath());
        }
        assertEquals(2, shown.size());
        // The test does not rely on the grid's order: cake's index among the adapter's items picks
        // the cell to tap.
        int pos = shown.indexOf(cake.getAbsolutePath());
        GridView grid = photos.gridView;
        PickerHome.await(() -> grid.getChildCount() == 2);
        // A grid's child views cover only the visible cells, so the adapter index minus the first
        // visible position gives the child index. With both cells visible and the first at 0, the
        // index is used unchanged.
        LoopbackEngine.tap(grid.getChildAt(pos - grid.getFirstVisiblePosition()));
        // a grid reports the tap once the cell's pressed state has shown
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // The grid starts the viewer for a result, so the intent is read from the home activity's
        // started-for-result record.
        Intent opened = shadowOf(phone.home).getNextStartedActivityForResult().intent;
        assertEquals(ImagePagerActivity.class.getName(), opened.getComponent().getClassName());
        // Building the viewer from that exact intent shows, through its page title, which photo it
        // opens.
        ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, opened).setup().get();
        assertEquals("cake.png", ((TextView) viewer.findViewById(R.id.tv_page_title)).getText().toString());

        // the albums page groups them by folder: two albums, named by their folders
        LoopbackEngine.tap(picker.pictureFragment.getView().findViewById(R.id.btn_album));
        PickerHome.await(() -> picker.pictureFragment.getChildFragmentManager().findFragmentByTag("ImageAlbum") != null);
        RecyclerView albums = picker.pictureFragment.getChildFragmentManager().findFragmentByTag("ImageAlbum")
                .getView().findViewById(R.id.rv_main_imageFolders);
        PickerHome.await(() -> albums.getAdapter() != null);
        RecyclerView.Adapter adapter = albums.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound by hand, so the folder name is read from a bound row
            // without laying out the list.
            RecyclerView.ViewHolder row = adapter.createViewHolder(albums, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.tv_item_folderName)).getText().toString());
        }
        assertEquals(List.of("Camera", "Screenshots"), names);
    }

    /** The picker closed: its album list, gone with it, is no longer among the scanner's observers. */
    @Test
    public void aClosedPickersAlbumListNoLongerObservesTheScanner() throws Exception {
        PickerHome phone = new PickerHome();
        phone.write(Environment.DIRECTORY_DCIM + "/Camera", "beach.jpg", 10);
        // Here SharedFilePickActivity hosts the picker instead of home, so the test drives that
        // activity's lifecycle directly.
        ActivityController<SharedFilePickActivity> screen = Robolectric.buildActivity(SharedFilePickActivity.class,
                new Intent(phone.app, SharedFilePickActivity.class)).setup();
        FilePickerTabFragment picker = (FilePickerTabFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("FileSelector");
        PickerHome.await(() -> picker.viewPager.getAdapter() != null);
        PickerHome.showPage(picker, 0);
        LoopbackEngine.tap(picker.pictureFragment.getView().findViewById(R.id.btn_album));
        PickerHome.await(() -> picker.pictureFragment.getChildFragmentManager().findFragmentByTag("ImageAlbum") != null);
        Fragment albums = picker.pictureFragment.getChildFragmentManager().findFragmentByTag("ImageAlbum");
        // Opening the album page has registered that fragment as an observer of the FilesBrowser
        // singleton.
        assertTrue(FilesBrowser.getInstance().observers.contains(albums));

        // Destroying the activity destroys its fragments, and the album fragment must then be gone
        // from the observers.
        screen.pause().stop().destroy();
        assertFalse(FilesBrowser.getInstance().observers.contains(albums));
    }

    /** The viewer's detail button (FileActions.openFileDetail) shows the file's name, path, size and date. */
    @Test
    public void theViewersDetailButtonShowsNamePathSizeAndDate() throws Exception {
        PickerHome phone = new PickerHome();
        File photo = phone.write(Environment.DIRECTORY_DCIM, "dog.jpg", 2048);
        // A fixed modification time in milliseconds makes the date line predictable.
        photo.setLastModified(1_600_000_000_000L);
        // as the transfer records open a received picture
        Intent open = new Intent(phone.app, ImagePagerActivity.class)
                .putExtra("from", 103).putExtra("file_path", photo.getAbsolutePath());
        // The viewer is opened directly with a file path, not from the picker grid.
        ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, open).setup().get();
        LoopbackEngine.tap(viewer.findViewById(R.id.action_detail));

        // The detail page is built from whatever intent the button started, so the asserts check
        // its content rather than its target class.
        Intent detail = shadowOf(viewer).getNextStartedActivity();
        FileDetailActivity page = Robolectric.buildActivity(FileDetailActivity.class, detail).setup().get();
        assertEquals("dog.jpg", text(page, R.id.name));
        assertEquals(page.getString(R.string.file_path, photo.getAbsolutePath()), text(page, R.id.path));
        // Expected texts use the app's own string resources and formatters, so the test does not
        // hard-code their format.
        assertEquals(page.getString(R.string.file_size, MediaFileUtils.formatFileSize(2048)), text(page, R.id.addtion1));
        assertEquals(page.getString(R.string.file_last_modified, DateUtil.formatDateTime(1_600_000_000_000L)),
                text(page, R.id.addtion2));
    }

    private static String text(android.app.Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
