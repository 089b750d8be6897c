/*
 * Covers the launch flow. The launcher intent must resolve to WelcomeActivity, which on first run
 * shows a guide and a privacy dialog and on later runs a splash that moves on to home. setUp
 * grants the runtime permissions and sets the static privacyPending flag back to true through
 * reflection, so each test sees the dialog. Tests answer the dialog through its real buttons, then
 * check AppPreferences, the started activities and whether the screen is finishing.
 */
package com.iqiyi.amoeba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // The four permissions are granted before any launch, so each test starts with them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // the dialog opens once per process: a new test run is a new process
        Field pending = WelcomeActivity.class.getDeclaredField("privacyPending");
        pending.setAccessible(true);
        // The field is static, hence the null target. Statics can outlive a test in the same JVM,
        // so without this reset a later test could find no dialog.
        pending.setBoolean(null, true);
    }

    private WelcomeActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Also checks that the manifest's launcher entry is WelcomeActivity, not only that the
        // activity builds.
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
    }

    private static AlertDialog privacyDialog(WelcomeActivity welcome) {
        // The dialog is found by its fragment tag, and the cast gives access to the AlertDialog's
        // buttons.
        DialogFragment privacy = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("tag_privacy_dialog");
        assertNotNull("the privacy dialog is shown on first run", privacy);
        return (AlertDialog) privacy.getDialog();
    }

    @Test
    public void firstRunShowsTheGuideAndPrivacyAndAcceptingReachesHome() {
        WelcomeActivity welcome = launch();
        View next = welcome.findViewById(R.id.view_pager_button);
        // The guide button exists only on first run. The later-launch test asserts that it is
        // absent.
        assertNotNull("the guide is shown on first run", next);

        LoopbackEngine.tap(privacyDialog(welcome).getButton(AlertDialog.BUTTON_POSITIVE));
        // Runs the work the button click posted before the preference is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferences.getInstance().isPrivacyAgreed());

        // The guide's button is tapped only after consent, and it must start home.
        LoopbackEngine.tap(next);
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        com.google.android.material.bottomnavigation.BottomNavigationView tabs = homeActivity.findViewById(R.id.tabs);
        // Home must build from that intent and show four bottom tabs.
        assertEquals(4, tabs.getMenu().size());
    }

    @Test
    public void privacyCanStillBeAcceptedAfterTheScreenIsRecreated() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // recreate destroys and rebuilds the activity, so the dialog found here is the one
        // restored with it, and its button must still record consent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().recreate().get();
        LoopbackEngine.tap(privacyDialog(welcome).getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferences.getInstance().isPrivacyAgreed());
    }

    @Test
    public void decliningKeepsTheUserOnTheGuide() {
        WelcomeActivity welcome = launch();
        LoopbackEngine.tap(privacyDialog(welcome).getButton(AlertDialog.BUTTON_NEGATIVE));
        ShadowLooper.idleMainLooper();
        // Declining shows a fragment tagged "Alert" instead, records no consent, starts nothing
        // and leaves the activity open.
        assertNotNull(welcome.getSupportFragmentManager().findFragmentByTag("Alert"));
        assertTrue(!AppPreferences.getInstance().isPrivacyAgreed());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(!welcome.isFinishing());
    }

    @Test
    public void aLaterLaunchGoesThroughTheSplashToHome() {
        AppPreferences.getInstance().markPrivacyAgreed();
        // Consent is recorded and first opening is marked with the current version name, so this
        // launch counts as a later one.
        AppPreferences.getInstance().markFirstOpened(FileUtils3.getVersionName(RuntimeEnvironment.getApplication()));
        WelcomeActivity welcome = launch();
        assertNull(welcome.findViewById(R.id.view_pager_button));
        // Right after launch nothing has been started yet.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // Advancing the main looper by 2000 ms lets the splash's delayed start run. Home must then
        // be started and the welcome screen finishing.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
