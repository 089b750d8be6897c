/*
 * Starts the live cast's PCM recorder on the microphone at 44100 Hz, mono, with a 4096 buffer. The
 * test waits up to five seconds for the first read to reach the data listener and checks that the
 * listener gets the rate the recorder was made with. The recorder is then stopped and joined, so
 * its thread ends before the test returns.
 */
package com.iqiyi.amoeba.livecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live cast's PCM recorder reads the microphone at the rate it was made with and hands each
 * read to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPcmRecorderTest {

    @Test
    public void aRecorderMadeFor44100HzHandsItsReadsToTheListener() throws Exception {
        // Opens on the first read the listener receives; later reads do not matter.
        CountDownLatch read = new CountDownLatch(1);
        AtomicInteger rate = new AtomicInteger();
        AudioPcmRecorder recorder = new AudioPcmRecorder(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, 4096);
        // The listener runs on the recorder's thread, hence the latch and the atomic to pass
        // results back.
        recorder.setDataListener((buffer, size, sampleRate, channelCount) -> {
            rate.set(sampleRate);
            read.countDown();
        });
        recorder.start();
        boolean delivered = read.await(5, TimeUnit.SECONDS);
        // Stopping comes before join, since the recording loop keeps running until told to stop;
        // join waits at most 5 s.
        recorder.stopRecording();
        recorder.join(5000);

        assertTrue(delivered);
        assertEquals(44100, rate.get());
    }
}
