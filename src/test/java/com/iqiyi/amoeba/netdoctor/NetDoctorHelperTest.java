/*
 * Runs one network diagnosis against a loopback web server that serves as both probe target and
 * upload endpoint, then checks the progress and result callbacks and the uploaded report. The
 * callback writes into one-element arrays, which an anonymous class can fill and the test can read
 * back, and it counts down a latch that the test thread awaits.
 */
package com.iqiyi.amoeba.netdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iqiyi.amoeba.common.prefs.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.web.LoopbackWebServer;

@RunWith(RobolectricTestRunner.class)
public class NetDoctorHelperTest {
    private LoopbackWebServer server;

    @Before
    public void setUp() throws Exception {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        server = LoopbackWebServer.startAndPointSettings();
        // Diagnosis targets come from this property, so the probe goes only to the loopback
        // server's own port.
        System.setProperty("netdoc.targets", "127.0.0.1:" + server.getListeningPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aDiagnosisRunsAndItsResultIsUploaded() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        final boolean[] success = new boolean[1];
        final String[] result = new String[1];
        final float[] progress = new float[1];
        // The upload path answers "ok" with an NDSDK header set to detected.
        server.put("/nd/dt", "text/plain", "ok", Collections.singletonMap("NDSDK", "detected"));
        NetDoctorHelper helper = new NetDoctorHelper(RuntimeEnvironment.getApplication(), new NetDoctorHelper.DetectCallback() {
            @Override
            public void onProgress(float p) {
                progress[0] = p;
            }

            @Override
            public void onDetectResult(boolean ok, String json) {
                success[0] = ok;
                result[0] = json;
                done.countDown();
            }
        });

        assertTrue(helper.init("13800000000"));
        assertTrue(helper.startDetect());
        // The diagnosis and its callbacks run on other threads; the latch must be released within
        // 15 seconds.
        assertTrue(done.await(15, TimeUnit.SECONDS));

        assertTrue(success[0]);
        // The last progress reported is 1, within a tolerance of 0.001.
        assertEquals(1f, progress[0], 0.001f);
        JSONObject report = new JSONObject(result[0]);
        assertTrue(report.getJSONArray("items").getJSONObject(0).getBoolean("reachable"));
        assertEquals(1, server.getReceived("/nd/dt").size());
        // The upload carries the phone number given to init in its query string.
        assertTrue(server.getReceived("/nd/dt").get(0).query.contains("phone=13800000000"));
    }
}
