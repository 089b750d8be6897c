/*
 * Drives the picker's video and audio pages on a Robolectric phone set up by PickerHome, tapping
 * rows where they are drawn and reading the player intents those taps start. The first test covers
 * the date list, the folder view with its back button, and the audio list. The second checks that
 * after the video list reloads, a folder opened from the new folder list shows its own files and
 * not those of the folder opened before.
 */
package com.iqiyi.amoeba.filepicker.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.FileChange;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The video and audio pages list the scanned files grouped by date, the videos also by folder;
 * a tap starts the player on that file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {

    @Test
    public void videoAndAudioPagesListTheScannedFilesAndATapPlaysThatFile() throws Exception {
        PickerHome phone = new PickerHome();
        phone.write(Environment.DIRECTORY_MOVIES, "trip.mp4", 30);
        // write adds index rows only for DCIM and Movies files, so the Music file below exists on
        // disk alone.
        File clip = phone.write(Environment.DIRECTORY_MOVIES, "clip.mkv", 40);
        File song = phone.write(Environment.DIRECTORY_MUSIC, "song.mp3", 50);
        // Page 1 is the video page; page 2, shown later, is the audio page.
        FilePickerTabFragment picker = phone.openPage(1);

        RecyclerView videos = picker.videoFragment.getView().findViewById(R.id.recyler);
        PickerHome.await(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0);
        PickerHome.tapRow(videos, "clip.mkv");
        Intent player = shadowOf(phone.home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // the player plays item "pos" of the search results when "videomode" is set
        assertTrue(player.getBooleanExtra("videomode", false));
        // pos is looked up in the DownloadManager search results to confirm the tapped file was
        // clip.mkv.
        assertEquals(clip.getAbsolutePath(),
                DownloadManager.getInstance().getSearchResult(player.getIntExtra("pos", -1)).getPath());

        // by folder: the videos' folder is one row; a tap on it lists its videos, a tap on one plays it
        LoopbackEngine.tap(picker.videoFragment.getView().findViewById(R.id.by_file));
        // The folder view's adapter holds one row besides the folder rows, so one folder is
        // listed: both videos sit in Movies.
        assertEquals(1, videos.getAdapter().getItemCount() - 1);
        PickerHome.tapRow(videos, "Movies");
        // Entering the folder puts its name in the folder header.
        assertEquals("Movies", ((TextView) picker.videoFragment.getView().findViewById(R.id.folder_name)).getText().toString());
        PickerHome.tapRow(videos, "trip.mp4");
        player = shadowOf(phone.home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // back from the folder goes to the folder list
        LoopbackEngine.tap(picker.videoFragment.getView().findViewById(R.id.back));
        // The visible by-date switch is what marks the folder list here.
        assertEquals(View.VISIBLE, picker.videoFragment.getView().findViewById(R.id.by_date).getVisibility());

        PickerHome.showPage(picker, 2);
        RecyclerView audios = picker.musicFragment.getView().findViewById(R.id.recyler);
        PickerHome.await(() -> audios.getAdapter() != null && audios.getAdapter().getItemCount() > 0);
        PickerHome.tapRow(audios, "song.mp3");
        player = shadowOf(phone.home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // audio: item "pos" of the pending tasks
        assertFalse(player.getBooleanExtra("videomode", true));
        // For audio, pos is looked up in the pending tasks instead of the search results.
        assertEquals(song.getAbsolutePath(),
                DownloadManager.getInstance().getPendingTasks().get(player.getIntExtra("pos", -1)).getPath());
    }

    @Test
    public void aFolderOpenedAfterAReloadListsItsOwnVideos() throws Exception {
        PickerHome phone = new PickerHome();
        // Two videos in two folders; write gives only trip.mp4, in Movies, an index row.
        phone.write(Environment.DIRECTORY_MOVIES, "trip.mp4", 30);
        phone.write(Environment.DIRECTORY_DOWNLOADS, "party.mp4", 40);
        FilePickerTabFragment picker = phone.openPage(1);
        View page = picker.videoFragment.getView();
        RecyclerView videos = page.findViewById(R.id.recyler);
        PickerHome.await(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0);
        LoopbackEngine.tap(page.findViewById(R.id.by_file));
        PickerHome.tapRow(videos, "Movies");
        // Opening Movies and going back means a folder has already been opened before the reload.
        LoopbackEngine.tap(page.findViewById(R.id.back));

        // the video list changed on disk: the page reloads while it shows the folders
        RecyclerView.Adapter<?> folders = videos.getAdapter();
        FileChange change = new FileChange();
        change.videoChange = true;
        // A change marked as a video change, passed to updateTabs with true, is what the await
        // below expects to reload the page.
        picker.updateTabs(change, true);
        PickerHome.await(() -> videos.getAdapter() != folders);
        PickerHome.tapRow(videos, "Download");
        ShadowLooper.idleMainLooper();
        assertTrue(LoopbackEngine.find(videos, "party.mp4") != null);
        // Download lists party.mp4 and not trip.mp4, the file of the folder opened before the
        // reload.
        assertTrue(LoopbackEngine.find(videos, "trip.mp4") == null);
    }
}
