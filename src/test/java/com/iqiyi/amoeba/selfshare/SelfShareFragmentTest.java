/*
 * Follows "share this app" from home's transfer tab through the Bluetooth choice and its confirm
 * dialog. It checks that the intent handed to the system is an ACTION_SEND addressed to the
 * Bluetooth package. That intent must carry a content URI whose bytes match the installed APK.
 * openHome starts the loopback engine, so tearDown stops it.
 */
package com.iqiyi.amoeba.selfshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** "Share this app" on home's transfer tab sends the app's own APK over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class SelfShareFragmentTest {

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots per authority for the whole JVM. Without clearing them,
        // the URI could resolve against folders from an earlier test.
        LoopbackEngine.forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        LoopbackEngine.stop();
    }

    @Test
    public void bluetoothOkHandsTheAppsApkToTheSystemsSend() throws Exception {
        HomeActivity home = LoopbackEngine.openHome();
        ((BottomNavigationView) home.findViewById(R.id.tabs)).setSelectedItemId(R.id.navigation_transfer);
        // Lets the tab switch's fragment transaction run before the "transfer" fragment is looked
        // up.
        ShadowLooper.idleMainLooper();
        LoopbackEngine.tap(home.getSupportFragmentManager().findFragmentByTag("transfer").getView().findViewById(R.id.share_app));
        // Robolectric only records the activity the tap starts, so the recorded intent is used
        // here to build the invite screen.
        SelfShareActivity invite = Robolectric.buildActivity(SelfShareActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        LoopbackEngine.tap(invite.findViewById(R.id.btn_self_share_bluetooth));
        DialogFragment dialog = (DialogFragment) invite.getSupportFragmentManager().findFragmentByTag("OpenBluetoothDialog");
        // The dialog's ensure button is what lets the send go ahead.
        LoopbackEngine.tap(dialog.getView().findViewById(R.id.ensure));

        Intent send = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.android.bluetooth", send.getPackage());
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", apk.getScheme());
        try (InputStream in = invite.getContentResolver().openInputStream(apk)) {
            // Compares the content read through the URI, byte for byte, with the file at
            // getPackageResourcePath.
            assertArrayEquals(Files.readAllBytes(new File(invite.getPackageResourcePath()).toPath()), in.readAllBytes());
        }
    }
}
