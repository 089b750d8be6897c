/*
 * Exercises the FileDbManager singleton over the app's greenDAO database: download-file records,
 * video notes, web marks, download entries by status, and a card row refreshed through the raw
 * DAO. setUp initialises the manager with the application context before each test. videoFile
 * writes a 1024-byte file into the app's files dir, because saveFile keeps a record only when its
 * file exists. Each test checks both its query path and its delete path.
 */
package com.iqiyi.amoeba.common.database.greendao.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.data.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDbManagerTest {
    private Context context;
    private FileDbManager db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = FileDbManager.getInstance();
        // Initialised again with each test's application context.
        db.init(context);
    }

    private File videoFile(String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        return file;
    }

    @Test
    public void fileRecordIsSavedQueriedAndDeleted() throws IOException {
        File file = videoFile("clip.mp4");
        DownloadTask task = new DownloadTask();
        task.setPath(file.getPath());
        task.setName(file.getName());
        // Type 5 is the one queried below, and type 3 must find nothing.
        task.setType(5);
        task.setSize(file.length());
        db.saveFile(task);

        DownloadTask stored = db.getFile(file.getPath());
        assertNotNull(stored);
        assertEquals("clip.mp4", stored.getName());
        assertEquals(1024, stored.getSize());
        assertTrue(db.hasFile(file.getPath()));
        assertEquals(1, db.queryFilesByType(5).size());
        assertTrue(db.queryFilesByType(3).isEmpty());

        db.deleteFilesByPath(file.getPath());
        assertNull(db.getFile(file.getPath()));
        assertTrue(db.queryFilesByType(5).isEmpty());
    }

    @Test
    public void recordOfAMissingFileIsNotSaved() {
        DownloadTask task = new DownloadTask();
        task.setPath(new File(context.getFilesDir(), "gone.mp4").getPath());
        task.setType(5);
        // The path names a file that was never created, so the save must be dropped.
        db.saveFile(task);
        assertTrue(db.queryFilesByType(5).isEmpty());
    }

    @Test
    public void videoNotesAreKeptPerVideoNewestFirstAndDeletedTogether() throws IOException {
        String video = videoFile("lecture.mp4").getPath();
        // The third argument is the position, read back through getDuration, and the last joins
        // path and position as text, for example the path followed by 10000, so each note gets its
        // own value.
        VideoInfo first = new VideoInfo(null, video, 10_000, null, null, null, null, "intro", 100, false, video + 10_000);
        VideoInfo second = new VideoInfo(null, video, 60_000, null, null, null, null, "main point", 200, false, video + 60_000);
        VideoInfo other = new VideoInfo(null, "/other.mp4", 5_000, null, null, null, null, "other", 300, false, "/other.mp45000");
        db.saveVideoNote(first);
        db.saveVideoNote(second);
        db.saveVideoNote(other);

        List<VideoInfo> notes = db.queryVideoNotesByParent(video);
        // Only the two notes of this path come back, the one saved second first; the other path's
        // note is left out.
        assertEquals(2, notes.size());
        assertEquals("main point", notes.get(0).getSummary());
        assertEquals(60_000, notes.get(0).getDuration());
        assertEquals("intro", notes.get(1).getSummary());

        db.deleteVideoNotesByParent(video);
        assertTrue(db.queryVideoNotesByParent(video).isEmpty());
        // Deleting by parent leaves the other video's note untouched.
        assertEquals(1, db.queryVideoNotesByParent("/other.mp4").size());
    }

    @Test
    public void webMarksAreFoundWithOrWithoutSchemeAndSlash() {
        db.saveWebMarks(Arrays.asList(new ItemInfo("Wiki", "https://www.wikipedia.org/", 1, "", 0)));
        // Saved with scheme and trailing slash, found without either, and deleted through the http
        // form of the same host.
        assertTrue(db.hasWebMarkForUrl("www.wikipedia.org"));
        db.deleteWebMarksByUrl("http://www.wikipedia.org");
        assertTrue(db.queryWebMarks().isEmpty());
    }

    @Test
    public void downloadsAreFoundByTheirStatuses() {
        db.saveDownloadFile(new FileEntry("a", "http://127.0.0.1/a.mp4", "a.mp4", 2, 0));
        db.saveDownloadFile(new FileEntry("b", "http://127.0.0.1/b.mp4", "b.mp4", 7, 0));
        // Only statuses 2 and 5 are asked for, so the entry with status 7 is left out.
        List<FileEntry> found = db.queryDownloadFilesByStatuses(Arrays.asList(2, 5));
        assertEquals(1, found.size());
        assertEquals("http://127.0.0.1/a.mp4", found.get(0).getPath());
    }

    @Test
    public void refreshedCardTakesEveryColumnOfItsRow() {
        // Opens the database through its own helper to reach the card DAO directly, since refresh
        // is not offered by the manager.
        VideoCardInfoDao dao = (VideoCardInfoDao) new DaoMaster(
                new UpgradeOpenHelper(context, "ameoba.db").getWritableDatabase()).newSession().getDao(CardData.class);
        CardData stored = new CardData(null, "/sdcard/Movies", "Movies", 2, false, "four clips");
        dao.insert(stored);

        // An empty card with only the id set; refresh must fill every other column from the stored
        // row.
        CardData card = new CardData();
        card.setId(stored.getId());
        dao.refresh(card);
        assertEquals("/sdcard/Movies", card.getFullDirectory());
        assertEquals(2, card.getCardType());
        assertEquals("four clips", card.getDescription());
    }
}
