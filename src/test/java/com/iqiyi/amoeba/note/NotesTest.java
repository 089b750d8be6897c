/*
 * Exercises the video-note screens under Robolectric, with the Kaku player and media-info reader
 * replaced by shadows. A note is written from the player, then listed, edited, renamed by group
 * and shown again after the screen is recreated. Notes are stored through FileDbManager and read
 * back through it or straight from the SQLite file. Lists load on worker threads, so tests poll
 * the adapter while the static idle helper runs the main looper, and byVideo switches the list to
 * its per-video groups before a test reads them.
 */
package com.iqiyi.amoeba.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dorbenia.player.kakuplayer.ShadowKakuBaseMediaPlayer;
import com.dorbenia.player.kakuplayer.ShadowKakuMediaInfoReader;
import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * A note taken in the player shows up in the notes list and is edited from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorbenia.player.kakuplayer", "com.iqiyi.octopus"},
        shadows = {ShadowKakuBaseMediaPlayer.class, ShadowKakuMediaInfoReader.class})
public class NotesTest {

    // A fresh folder for each test, deleted afterwards, holds the media files and the paths the
    // notes point at.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void noteTakenInPlayerIsListedAndEdited() throws Exception {
        // 160,000 zero bytes under a .wav name; the player gets only this path and name.
        File media = new File(folder.getRoot(), "lesson.wav");
        try (FileOutputStream out = new FileOutputStream(media)) {
            out.write(new byte[160_000]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("from", 103);
        intent.putExtra("file_path", media.getPath());
        intent.putExtra("file_name", media.getName());
        ActivityController<PlayerActivity> playing = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = playing.get();
        SurfaceView surface = player.findViewById(R.id.surfacePlayer);
        // The surface size is reported by hand because nothing lays out a real one; idle(3_000)
        // then advances the looper three seconds.
        player.surfaceChanged(surface.getHolder(), 0, 1280, 720);
        idle(3_000);

        // The note button opens the editor as a dialog fragment tagged takeNote, and idle(0) runs
        // the transaction that adds it.
        LoopbackEngine.tap(player.findViewById(R.id.iv_player_note));
        idle(0);
        NoteEditDialogFragment editor = (NoteEditDialogFragment)
                player.getSupportFragmentManager().findFragmentByTag("takeNote");
        assertNotNull(editor);
        ((EditText) editor.getDialog().findViewById(R.id.title)).setText("Chorus");
        ((EditText) editor.getDialog().findViewById(R.id.content)).setText("the loud part");
        // Confirming saves the note; the player is then taken through pause, stop and destroy so
        // nothing from it runs while the list opens.
        LoopbackEngine.tap(editor.getDialog().findViewById(R.id.ensure));
        idle(0);
        playing.pause().stop().destroy();

        VideoNoteListActivity list = Robolectric.buildActivity(VideoNoteListActivity.class).setup().get();
        RecyclerView notes = list.findViewById(R.id.recyler);
        for (int i = 0; i < 50 && (notes.getAdapter() == null || notes.getAdapter().getItemCount() == 0); i++) {
            // the list is read on a worker thread and shown on the main thread
            Thread.sleep(100);
            // Up to 50 rounds of 100 ms sleep plus 100 ms of looper time, about 5 seconds at most;
            // the assertion after the loop fails if the adapter stayed empty.
            idle(100);
        }
        assertEquals(1, notes.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.empty_view).getVisibility());

        VideoInfo note = FileDbManager.getInstance().queryAllVideoNotes().get(0);
        // The note's title is kept in playUrl and its content in cover, as these checks show.
        assertEquals("Chorus", note.playUrl);
        Bundle extras = new Bundle();
        extras.putSerializable("note", note);
        // The note goes to the edit screen as a serializable extra; changing only the title must
        // leave the content and the number of notes unchanged.
        NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class,
                new Intent().putExtras(extras)).setup().get();
        ((EditText) edit.findViewById(R.id.title)).setText("Bridge");
        LoopbackEngine.tap(edit.findViewById(R.id.ensure));
        idle(0);

        List<VideoInfo> saved = FileDbManager.getInstance().queryAllVideoNotes();
        assertEquals(1, saved.size());
        assertEquals("Bridge", saved.get(0).playUrl);
        assertEquals("the loud part", saved.get(0).cover);
    }

    @Test
    public void playingANoteWhoseVideoIsGoneShowsItsMessage() throws Exception {
        // Nothing is written at this path, so the saved note points at a video that does not
        // exist.
        String gone = new File(folder.getRoot(), "gone.mp4").getPath();
        FileDbManager.getInstance().saveVideoNote(new VideoInfo(null, gone, 5_000, "the loud part", null, "Chorus",
                null, null, System.currentTimeMillis(), false, "gone-1"));
        VideoNoteListActivity list = Robolectric.buildActivity(VideoNoteListActivity.class).setup().get();
        RecyclerView notes = list.findViewById(R.id.recyler);
        for (int i = 0; i < 50 && (notes.getAdapter() == null || notes.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            idle(100);
        }

        // Play on the first row must show the error dialog tagged showRelatedErrorDialog.
        LoopbackEngine.tap(notes.getChildAt(0).findViewById(R.id.play));
        idle(0);

        DialogFragment error = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("showRelatedErrorDialog");
        // The message is the dialog view's first child; both it and the button label are checked
        // against their string resources.
        assertEquals(list.getString(R.string.note_video_missing), ((TextView) ((ViewGroup) error.getView()).getChildAt(0)).getText().toString());
        Button ok = error.getView().findViewById(R.id.i_konw);
        assertEquals(list.getString(R.string.i_know), ok.getText().toString());
        LoopbackEngine.tap(ok);
        idle(0);
        // The button dismisses the dialog and removes the fragment.
        assertFalse(error.isAdded());
    }

    @Test
    public void renamedNoteGroupKeepsItsNameWhenTheNotesAreOpenedAgain() throws Exception {
        // Two notes on two different videos, so the per-video list shows two groups.
        for (String video : new String[] {"beach.mp4", "city.mp4"}) {
            FileDbManager.getInstance().saveVideoNote(new VideoInfo(null, new File(folder.getRoot(), video).getPath(),
                    5_000, "the loud part", null, "Chorus", null, null, System.currentTimeMillis(), false, video));
        }
        ActivityController<VideoNoteListActivity> first = Robolectric.buildActivity(VideoNoteListActivity.class).setup();
        LoopbackEngine.tap(byVideo(first.get()).getChildAt(0).findViewById(R.id.note_more));
        // The more button shows a popup menu, which the shadow application returns as its latest
        // popup window.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LoopbackEngine.tap(menu.getContentView().findViewById(R.id.rename));
        DialogFragment rename = (DialogFragment) first.get().getSupportFragmentManager().findFragmentByTag("onGroupRename");
        EditText name = rename.getDialog().findViewById(R.id.content);
        // An empty name is refused: the dialog stays added after that confirm, and only the second
        // confirm, with a real name, closes it.
        name.setText("");
        LoopbackEngine.tap(rename.getDialog().findViewById(R.id.ensure));
        assertTrue(rename.isAdded());
        name.setText("Summer concert");
        LoopbackEngine.tap(rename.getDialog().findViewById(R.id.ensure));
        idle(0);
        first.pause().stop().destroy();

        // A new activity reads the groups again from storage, so the name must have been saved and
        // not only shown.
        VideoNoteListActivity again = Robolectric.buildActivity(VideoNoteListActivity.class).setup().get();
        List<String> names = LoopbackEngine.texts(byVideo(again));
        // The new name appears exactly once, and the group table holds two rows, one for each
        // video.
        assertEquals(1, java.util.Collections.frequency(names, "Summer concert"));
        // Opened read-only straight from the app's database file, and closed by
        // try-with-resources, so the row count does not depend on FileDbManager.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(again.getDatabasePath("ameoba.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(2, DatabaseUtils.queryNumEntries(db, "VIDEO_NOTE_GROUP_INFO"));
        }
    }

    @Test
    public void notesAreListedAgainAfterTheScreenIsRecreated() throws Exception {
        FileDbManager.getInstance().saveVideoNote(new VideoInfo(null, new File(folder.getRoot(), "beach.mp4").getPath(),
                5_000, "the loud part", null, "Chorus", null, null, System.currentTimeMillis(), false, "beach.mp4"));
        ActivityController<VideoNoteListActivity> screen = Robolectric.buildActivity(VideoNoteListActivity.class).setup();
        // recreate() destroys the activity and builds a new one from its saved state; the list is
        // looked up on the new instance that screen.get() now returns.
        screen.recreate();
        RecyclerView notes = screen.get().findViewById(R.id.recyler);
        for (int i = 0; i < 50 && (notes.getAdapter() == null || notes.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals(1, notes.getAdapter().getItemCount());
    }

    @Test
    public void noteDialogShownWhenTheScreenIsRecreatedClosesInsteadOfCrashing() throws Exception {
        VideoInfo note = new VideoInfo(null, new File(folder.getRoot(), "beach.mp4").getPath(),
                5_000, "the loud part", null, "Chorus", null, null, System.currentTimeMillis(), false, "beach.mp4");
        ActivityController<VideoNoteListActivity> screen = Robolectric.buildActivity(VideoNoteListActivity.class).setup();
        // A dialog for the note is shown under the tag Chorus, and idle(0) commits it.
        NoteDialogFragment.newInstance("Chorus", "the loud part", note, java.util.Collections.singletonList(note))
                .show(screen.get().getSupportFragmentManager(), "Chorus");
        idle(0);
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("Chorus"));

        screen.recreate();
        idle(0);
        // After recreation the dialog must be gone rather than restored.
        assertEquals(null, screen.get().getSupportFragmentManager().findFragmentByTag("Chorus"));
    }

    @Test
    public void notesListWithoutNotesSaysSo() throws Exception {
        VideoNoteListActivity list = Robolectric.buildActivity(VideoNoteListActivity.class).setup().get();
        View loading = list.findViewById(R.id.pb);
        // Polls until the loading indicator is hidden, then expects the empty view with the
        // no-data hint.
        for (int i = 0; i < 50 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
        assertEquals(list.getString(R.string.hint_download_no_data),
                ((TextView) list.findViewById(R.id.tv_empty)).getText().toString());
    }

    /**
     * Taps the "By video" tab and returns its list once the groups are read; the pager slides to it over
     * the next frames the screen draws.
     */
    private static RecyclerView byVideo(VideoNoteListActivity list) throws Exception {
        // Finds the tab whose text is the note_source string and taps it.
        LoopbackEngine.tap(LoopbackEngine.find(list.findViewById(R.id.tab_layout), list.getString(R.string.note_source)));
        RecyclerView groups = null;
        for (androidx.fragment.app.Fragment page : list.getSupportFragmentManager().getFragments()) {
            // Keeps the list of the last GroupNoteListFragment among the fragments the manager
            // holds.
            groups = page instanceof GroupNoteListFragment ? page.getView().findViewById(R.id.recyler) : groups;
        }
        for (int i = 0; i < 50 && (groups.getAdapter() == null || groups.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            idle(100);
        }
        // One more second of looper time, then two draws of the whole window into an off-screen
        // bitmap give the pager the frames it slides on, and idle(0) runs whatever those draws
        // posted.
        idle(1_000);
        View screen = list.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(frame);
        screen.draw(frame);
        idle(0);
        return groups;
    }

    // A positive value moves the clock forward that far, running the tasks that fall due on the
    // way; idle() then runs everything already due, so idle(0) only drains the current work.
    private static void idle(long millis) {
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
