/*
 * Builds two one-track WebM inputs in a temporary folder with a small EBML writer, muxes them with
 * WebmMuxer.startMux, and waits on a latch that either onComplete or onError releases. The output
 * is checked only by counting byte patterns: each codec ID, each track-number element and every
 * 16-byte frame must occur exactly as often as the inputs imply. A second test passes a missing
 * audio path and expects startMux to return false without creating the output file.
 */
package com.iqiyi.amoeba.player.webm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebmMuxerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void muxOfVideoAndAudioGivesOneFileWithBothTracks() throws Exception {
        // Distinct fill bytes let frames from each input be counted apart in the output; video has
        // 3 frames, audio 4.
        File video = webm("video.webm", "V_VP8", 0x56, 3);
        File audio = webm("audio.webm", "A_VORBIS", 0x41, 4);
        File out = new File(folder.getRoot(), "out.webm");
        CountDownLatch finished = new CountDownLatch(1);
        // Records callbacks in order, so the last entry shows how the mux ended; an error appears
        // as "error" plus its code.
        List<String> events = new ArrayList<>();

        boolean started = new WebmMuxer().startMux(video.getPath(), audio.getPath(), out.getPath(),
                new WebmMuxListener() {
                    @Override
                    public void onProgress(int progress, int time) {
                        events.add("progress");
                    }

                    @Override
                    public void onComplete() {
                        events.add("complete");
                        finished.countDown();
                    }

                    @Override
                    public void onError(int err) {
                        events.add("error " + err);
                        finished.countDown();
                    }
                });

        assertTrue(started);
        // onError also releases the latch, so a failure ends the wait early and then fails the
        // next assertion; await returns false if no callback comes within 10 seconds.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals("complete", events.get(events.size() - 1));
        byte[] data = Files.readAllBytes(out.toPath());
        // Each codec string appearing once means both inputs' track entries were copied and
        // neither was duplicated.
        assertEquals(1, count(data, "V_VP8".getBytes()));
        assertEquals(1, count(data, "A_VORBIS".getBytes()));
        // track numbers 1 (video) and 2 (audio, numbered after the video track)
        assertEquals(1, count(data, new byte[]{(byte) 0xD7, (byte) 0x81, 1}));
        assertEquals(1, count(data, new byte[]{(byte) 0xD7, (byte) 0x81, 2}));
        // A frame is 16 identical bytes and count skips past each match, so a run of 32 such bytes
        // would count as 2.
        assertEquals(3, count(data, frame(0x56)));
        assertEquals(4, count(data, frame(0x41)));
    }

    @Test
    public void missingAudioFileIsRefused() throws Exception {
        File video = webm("video.webm", "V_VP8", 0x56, 1);
        File out = new File(folder.getRoot(), "out.webm");

        boolean started = new WebmMuxer().startMux(video.getPath(),
                new File(folder.getRoot(), "none.webm").getPath(), out.getPath(), null);

        // The listener is null here, so only the return value and the absent output file show the
        // refusal.
        assertFalse(started);
        assertFalse(out.exists());
    }

    // ---- a minimal WebM writer for the inputs: one track, one cluster of simple blocks

    private File webm(String name, String codec, int fill, int frames) throws Exception {
        // TrackEntry body: TrackNumber 1, TrackType 1 for a codec starting with "V" and 2
        // otherwise, then CodecID; both inputs use track number 1, so the 2 checked in the output
        // comes from the muxer.
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        element(entry, 0xD7, new byte[]{1});
        element(entry, 0x83, new byte[]{(byte) (codec.startsWith("V") ? 1 : 2)});
        element(entry, 0x86, codec.getBytes());
        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        element(tracks, 0xAE, entry.toByteArray());
        ByteArrayOutputStream cluster = new ByteArrayOutputStream();
        element(cluster, 0xE7, new byte[]{0});
        for (int i = 0; i < frames; i++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            // SimpleBlock body: track 1 as a one-byte EBML varint, a 16-bit timecode of i*40,
            // flags 0x80 for a keyframe, then the frame; write keeps only the low 8 bits, so i*40
            // is exact up to i = 6, e.g. frame 2 gets 80.
            block.write(0x81);
            block.write(0);
            block.write(i * 40);
            block.write(0x80);
            block.write(frame(fill));
            element(cluster, 0xA3, block.toByteArray());
        }
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        // TimecodeScale 0x0F4240 = 1,000,000 ns, so block timecodes count milliseconds and frames
        // sit 40 ms apart from cluster timecode 0.
        element(info, 0x2AD7B1, new byte[]{0x0F, 0x42, 0x40});
        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        element(segment, 0x1549A966, info.toByteArray());
        element(segment, 0x1654AE6B, tracks.toByteArray());
        element(segment, 0x1F43B675, cluster.toByteArray());
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        element(header, 0x4282, "webm".getBytes());
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            element(out, 0x1A45DFA3, header.toByteArray());
            element(out, 0x18538067, segment.toByteArray());
        }
        return file;
    }

    private static byte[] frame(int fill) {
        byte[] frame = new byte[16];
        Arrays.fill(frame, (byte) fill);
        return frame;
    }

    /**
     * Writes one EBML element: the ID with leading zero bytes dropped (0x4282 gives 42 82) but at
     * least one byte, then the size as one byte 0x80|length below 127 since 0xFF means unknown
     * size, else 0x01 plus seven bytes (300 gives 01 00 00 00 00 00 01 2C), then the body.
     */
    private static void element(OutputStream out, int id, byte[] body) throws Exception {
        boolean started = false;
        for (int shift = 24; shift >= 0; shift -= 8) {
            int b = (id >>> shift) & 0xFF;
            if (started || b != 0 || shift == 0) {
                out.write(b);
                started = true;
            }
        }
        if (body.length < 127) {
            out.write(0x80 | body.length);
        } else {
            out.write(0x01);
            for (int shift = 48; shift >= 0; shift -= 8) {
                out.write((int) ((long) body.length >>> shift) & 0xFF);
            }
        }
        out.write(body);
    }

    /**
     * Counts non-overlapping matches: after a hit i moves to the match's last byte so the loop's
     * i++ resumes just past it, e.g. "AA" in "AAA" counts 1.
     */
    private static int count(byte[] data, byte[] part) {
        int n = 0;
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            n++;
            i += part.length - 1;
        }
        return n;
    }
}
