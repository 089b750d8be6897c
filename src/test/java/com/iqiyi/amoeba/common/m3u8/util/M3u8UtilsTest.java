/*
 * Checks the local-playlist helpers on a playlist written into the app's files folder, with its
 * key and three segments in the sibling folder video_m3u8. getLocalSize parses the playlist and
 * sizes the segments from the files on disk. deleteFilesByPath removes the segment folder and its
 * contents but leaves the playlist file.
 */
package com.iqiyi.amoeba.common.m3u8.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.iqiyi.amoeba.common.m3u8.model.M3u8Info;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class M3u8UtilsTest {
    private File playlist;
    private File segmentDir;

    /** A downloaded playlist: key and three segments in the folder "video_m3u8" beside it. */
    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "downloads");
        segmentDir = new File(dir, "video_m3u8");
        segmentDir.mkdirs();
        // The segment sizes, 1000 + 2000 + 500, add up to the 3500 that getLocalSize is expected
        // to report; the 16-byte key file is not part of that total.
        write(new File(segmentDir, "key"), 16);
        write(new File(segmentDir, "0_ts"), 1000);
        write(new File(segmentDir, "1_ts"), 2000);
        write(new File(segmentDir, "2_ts"), 500);
        playlist = new File(dir, "video.m3u8");
        try (FileWriter w = new FileWriter(playlist)) {
            // The key URI is absolute and remote, while the segment paths are relative to the
            // playlist's folder.
            w.write("#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"https://cdn.example/keys/key?t=1\"\n"
                    + "#EXTINF:10.0,\n./video_m3u8/0_ts\n"
                    + "#EXTINF:10.0,\n./video_m3u8/1_ts\n"
                    + "#EXTINF:4.5,\n./video_m3u8/2_ts\n"
                    + "#EXT-X-ENDLIST\n");
        }
    }

    private static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void localPlaylistIsParsedAndSized() {
        M3u8Info info = M3u8Utils.getLocalSize(playlist.getPath());
        assertTrue(info.encrypted);
        // the key entry and three segments
        assertEquals(4, info.getSegments().size());
        // The key entry comes first, with index -1, ahead of the three segments.
        assertEquals(-1, info.getSegments().get(0).index);
        // The sum of the EXTINF durations: 10.0 + 10.0 + 4.5.
        assertEquals(24.5f, info.totalDuration, 0.001f);
        // The relative ./video_m3u8/0_ts is resolved to the file beside the playlist.
        assertEquals(new File(segmentDir, "0_ts").getPath(), info.firstUrl);
        // 3500 bytes of segments; the key entry keeps its relative form and is not counted
        assertEquals(3500, info.estimatedSize);
    }

    @Test
    public void deletingThePlaylistFilesRemovesSegmentsAndFolder() {
        M3u8Utils.deleteFilesByPath(playlist.getPath());
        assertFalse(new File(segmentDir, "0_ts").exists());
        assertFalse(new File(segmentDir, "key").exists());
        assertFalse(segmentDir.exists());
        // Only the segment folder and its contents are removed; the playlist itself stays.
        assertTrue(playlist.exists());
    }

    @Test
    public void unreadablePlaylistGivesAnEmptyInfo() {
        // A missing playlist yields an empty info instead of an exception.
        M3u8Info info = M3u8Utils.getLocalSize(new File(playlist.getParent(), "missing.m3u8").getPath());
        assertTrue(info.getSegments().isEmpty());
        assertEquals(0, info.estimatedSize);
    }
}
