/*
 * Feeds a share QR code directly into the capture activity's result handling and checks that the
 * static share handler is called with a device name. The handler is installed before the activity
 * is built and cleared in tearDown, so no later test runs with it. Its share method puts the
 * device name into a one-slot queue, which the test polls.
 */
package com.iqiyi.amoeba.common.scanning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AmoebaCaptureActivityTest {

    @After
    public void tearDown() {
        AmoebaCaptureActivity.setShareHandler(null);
    }

    @Test
    public void shareCodeWhosePosHasNoDashStillStartsTheShare() throws Exception {
        BlockingQueue<String> devices = new ArrayBlockingQueue<>(1);
        AmoebaCaptureActivity.setShareHandler(new ShareHandler() {
            @Override
            public void share(Activity activity, String fileName, String url, String shareDeviceName, boolean isImage) {
                // add throws if a second name arrives while the first is still queued, since the
                // queue holds only one.
                devices.add(shareDeviceName);
            }

            @Override
            public String selectShareIp(List<String> ips) {
                // Picks the first address; the code lists only 127.0.0.1.
                return ips.get(0);
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AmoebaCaptureActivity activity = Robolectric.buildActivity(AmoebaCaptureActivity.class).setup().get();

        // A share code without a file name: the name is asked of the sharer, and the share starts
        // whether or not it answers.
        Result code = new Result("{\"svc\":\"share\",\"v\":\"1\",\"vcode\":\"a1\",\"ips\":[\"127.0.0.1\"],"
                + "\"port\":\"23333\",\"pos\":\"12\"}", null, null, BarcodeFormat.QR_CODE);
        // captureManager is private, so it is read by reflection; returnResult is then handed the
        // code as though the scanner had decoded it.
        AmoebaCaptureManager manager = ReflectionHelpers.getField(activity, "captureManager");
        manager.returnResult(new BarcodeResult(code, null));

        // poll returns null after 10 seconds if share was never called, and the comparison then
        // fails.
        assertEquals("12000", devices.poll(10, TimeUnit.SECONDS));
    }
}
