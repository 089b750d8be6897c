/*
 * Runs the live cast inside the app's own application, sharing LiveCastStartTest's helpers and
 * device setup. A loopback server stands in for the cast site: it provides the login cookie,
 * answers cast-id queries and serves the user profile. The tests cover three flows. A scanned code
 * fills in the cast id and starts the casting page. Leaving the casting page while the service
 * runs shows a floating window that leads back, and it goes when the service is destroyed. The
 * account page switches from logged out to the signed-in user after the login page's web view
 * reaches the user page.
 */
package com.iqiyi.amoeba.livecast;

import static com.iqiyi.amoeba.livecast.LiveCastStartTest.request;
import static com.iqiyi.amoeba.livecast.LiveCastStartTest.runCast;
import static com.iqiyi.amoeba.livecast.LiveCastStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.scanning.AmoebaCaptureActivity;
import com.iqiyi.amoeba.livecast.floatwindow.FloatWindowView;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;

import standin.livecast.LoopbackCastAuthServer;

/**
 * The live cast under the app's own application (which hands the page its scan-result handler and
 * whose home screen shows the floating window): a scanned cast code, the floating window while
 * casting, and the account page.
 */
@RunWith(RobolectricTestRunner.class)
// LiveCastStartTest's sandbox (a cast leaves the recorder's static stream state behind, so the casts keep to it)
@Config(instrumentedPackages = "standin.livecast")
public class LiveCastAppTest {
    private LoopbackCastAuthServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown.
        server = LoopbackCastAuthServer.startAndPointSettings();
        app = RuntimeEnvironment.getApplication();
        LiveCastStartTest.prepareDevice(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page with the login the site stored earlier. */
    private LiveCastInterfaceActivity openSignedInPage() {
        // Stores the server's login cookie with commit, which writes it synchronously, before the
        // page is built, so the page starts signed in.
        app.getSharedPreferences("live_cast_login", Context.MODE_PRIVATE).edit().putString("cookie", server.login()).commit();
        return Robolectric.buildActivity(LiveCastInterfaceActivity.class).setup().get();
    }

    private static Intent castingStartedBy(Activity page) throws InterruptedException {
        // The casting page is started for a result, possibly after a server round trip, so the
        // test polls for it.
        waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CastingActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void scannedCastCodeFillsTheCastIdAndStartsTheCast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LiveCastInterfaceActivity page = openSignedInPage();
        LoopbackEngine.tap(page.findViewById(R.id.cast_scanner));
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(AmoebaCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan has to be started with this request code, since the result is delivered against
        // the same started intent.
        assertEquals(49374, scan.requestCode);

        // what the scanner returns for the code the receiving screen shows
        Result code = new Result("{\"svc\":\"lc\",\"castid\":\"20241\"}", null, null, BarcodeFormat.QR_CODE);
        // Delivers the scanner's result intent to the page as if the capture activity returned OK.
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK,
                CaptureManager.resultIntent(new BarcodeResult(code, null), null));
        assertEquals("20241", ((EditText) page.findViewById(R.id.room_id)).getText().toString());
        castingStartedBy(page);
        // The server received exactly one query, for the scanned id.
        assertEquals(Collections.singletonList("20241"), server.queries());
    }

    /**
     * Looks through the views added to the window manager and returns the floating window, or null
     * when none is shown.
     */
    private static FloatWindowView floatingWindow(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof FloatWindowView) {
                return (FloatWindowView) view;
            }
        }
        return null;
    }

    /**
     * Sends a down event and, 50 ms later, an up event at (10, 10) straight to the view, so its
     * own touch handling runs rather than a click listener.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void backWhileCastingShowsTheFloatingWindowWhichLeadsBackUntilTheCastEnds() throws Exception {
        // Overlay permission is granted, and the welcome and privacy steps are marked done, so
        // home sets up fully and can show the floating window.
        ShadowSettings.setCanDrawOverlays(true);
        WelcomeActivity.isInitialized = true;
        AppPreferences.getInstance().markPrivacyAgreed();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LiveCastInterfaceActivity page = openSignedInPage();
        ((EditText) page.findViewById(R.id.room_id)).setText("20242");
        LoopbackEngine.tap(page.findViewById(R.id.bt_start_cast));
        ActivityController<CastingActivity> casting = Robolectric.buildActivity(CastingActivity.class,
                castingStartedBy(page)).setup();
        ServiceController<LiveCastService> service = runCast(casting);
        // No floating window while the casting page itself is showing.
        assertNull(floatingWindow(app));

        LoopbackEngine.tap(casting.get().findViewById(R.id.button_back));
        ShadowLooper.idleMainLooper();
        assertTrue(casting.get().isFinishing());
        FloatWindowView bubble = floatingWindow(app);
        assertNotNull("the floating window shows", bubble);
        // contentView must be visible, not just the window added.
        assertEquals(View.VISIBLE, bubble.contentView.getVisibility());

        tap(bubble);
        // The floating window starts the casting page through home.
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(CastingActivity.class.getName(), back.getComponent().getClassName());
        // Tapping the window removes it.
        assertNull(floatingWindow(app));
        // the casting page comes back to the running cast: no new capture consent
        CastingActivity again = Robolectric.buildActivity(CastingActivity.class, back).setup().get();
        assertFalse(again.isFinishing());
        // Drains every intent started for a result and checks that none uses request code 1, so
        // the returning page asks for no new capture consent.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(again).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(1, next.requestCode);
        }
        assertTrue(LiveCastService.isRunning());

        // back again, and the cast ends (the service is stopped): the floating window goes
        LoopbackEngine.tap(again.findViewById(R.id.button_back));
        ShadowLooper.idleMainLooper();
        // A second back shows the window again while the service still runs.
        assertNotNull(floatingWindow(app));
        // Destroying the service ends the cast, which removes the window and clears the running
        // flag.
        service.destroy();
        assertNull(floatingWindow(app));
        assertFalse(LiveCastService.isRunning());
    }

    @Test
    public void accountPageShowsLoggedOutStateThenTheSignedInUser() throws Exception {
        // Opened with no stored login, so the logged-out header shows and the name and logout are
        // hidden.
        PersonalSettingsActivity account = Robolectric.buildActivity(PersonalSettingsActivity.class).setup().get();
        TextView name = account.findViewById(R.id.user_name);
        assertEquals(View.VISIBLE, account.findViewById(R.id.login_tipps).getVisibility());
        assertEquals(View.GONE, name.getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.logout).getVisibility());

        // tapping the logged-out header opens the login; the site signs the user in
        LoopbackEngine.tap(account.findViewById(R.id.login_layout));
        ShadowActivity.IntentForResult toLogin = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        WebView web = login.findViewById(R.id.web);
        String userPage = server.getBaseUrl() + "/u/";
        // The session cookie is set for the user page URL, as the site would set it after signing
        // in.
        CookieManager.getInstance().setCookie(userPage, server.login());
        // Navigating the login web view to the user page is what the login page takes as a
        // finished sign-in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(userPage));
        // Returns with RESULT_CANCELED and no data, so the account page has to load the user from
        // the stored login and not from the result.
        shadowOf(account).receiveResult(toLogin.intent, Activity.RESULT_CANCELED, null);

        // Loading the user takes a server round trip, so the test polls until the name shows.
        waitFor(() -> name.getVisibility() == View.VISIBLE);
        assertEquals("Tester", name.getText().toString());
        assertEquals(View.GONE, account.findViewById(R.id.login_tipps).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.logout).getVisibility());
        // the avatar is the server's 1x1 picture
        BitmapDrawable avatar = (BitmapDrawable) ((ImageView) account.findViewById(R.id.head_sculpture)).getDrawable();
        // A width of 1 confirms the drawable was decoded from the server's picture.
        assertEquals(1, avatar.getBitmap().getWidth());
    }
}
