/*
 * Drives the cast page, login page, casting page and screen-cast service under Robolectric against
 * a loopback server for the account, cast-id and RTMP calls, which is started before and stopped
 * after each test. Each test opens LiveCastInterfaceActivity, types a cast id and taps start. It
 * then follows the activities the page launches by reading the intents the shadows recorded,
 * building those activities itself and feeding their results back by hand. Server answers arrive
 * off the main thread, so the static waitFor polls while advancing the main looper's clock. Static
 * state in CastPrefs and CastingActivity outlives any single activity, so tests set or clear it
 * directly.
 */
package com.iqiyi.amoeba.livecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.velreren.qyrecorder.StreamFactory;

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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.livecast.LoopbackCastAuthServer;

/**
 * Live screen cast from the cast page: without a login the start goes to the login page; signed in,
 * a cast id is exchanged for a push URL, the screen-cast service publishes to it, and stop ends it.
 * Media frames do not reach the RTMP stand-in here: the virtual display never draws (no compositor,
 * so the SurfaceTexture gets no frame and the encoder no input), and the audio thread's AudioRecord
 * is refused because the shadow's getMinBufferSize(44100, stereo, 16 bit) is 22050, not a whole
 * number of 4-byte frames. RtmpStreamerTest covers encoded frames reaching the server.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (instrumentedPackages differs): a cast leaves the recorder's static stream state behind
@Config(instrumentedPackages = "standin.livecast")
public class LiveCastStartTest {
    /**
     * Recreated in setUp and stopped in tearDown, so its query and disconnect records start empty
     * in every test.
     */
    private LoopbackCastAuthServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before the device is prepared, so settings already point at its address when the
        // cast page first reads them.
        server = LoopbackCastAuthServer.startAndPointSettings();
        app = RuntimeEnvironment.getApplication();
        prepareDevice(app);
    }

    /** A phone on Wi-Fi with the cast libraries, microphone and H.264/AAC encoders; nobody signed in. */
    static void prepareDevice(Application app) {
        // Loads the app configuration first, so the cast page and service find it when they are
        // built.
        ConfigUtil.readConfig(app, 4, null, null);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Makes a connected Wi-Fi network the active one for any connectivity query the cast code
        // makes.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Grants only the microphone and internet; screen capture is not a permission here and is
        // answered later through captureConsent.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        // the phone's H.264 and AAC encoders
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build()).build());
        // commit() writes synchronously, so the flag is stored before the cast page reads the
        // live_cast preferences.
        app.getSharedPreferences("live_cast", 0).edit().putBoolean("show_permission_dialog", false).commit();
        // The CastPrefs cookies are static and would carry a login from one test into the next in
        // the same sandbox; emptying all three makes every test start signed out.
        CastPrefs.cookie = "";
        CastPrefs.loginCookie = "";
        CastPrefs.sessionCookie = "";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the servers' answers, letting the main looper's clock run along (posts may be delayed). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second wall-clock deadline; each pass sleeps 20 ms for server threads and advances
        // the looper 20 ms for delayed posts, so there are at most about 500 passes. The loop ends
        // silently on timeout, which is why callers assert the same condition afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Fragment openCastPage(String castId) {
        // setup() runs create, start, resume and visible, so the layout and fragment exist before
        // the views are looked up.
        LiveCastInterfaceActivity activity = Robolectric.buildActivity(LiveCastInterfaceActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.room_id)).setText(castId);
        // The returned fragment is the one shown in the container, and the tests inspect its
        // activity for the pages launched by this tap.
        LoopbackEngine.tap(activity.findViewById(R.id.bt_start_cast));
        return activity.getSupportFragmentManager().findFragmentById(R.id.id_fragment_container);
    }

    @Test
    public void startWithoutLoginOpensLoginPage() throws Exception {
        Fragment page = openCastPage("20231");
        // Polls with peek so the intent stays queued, then reads it with getNext, which consumes
        // it; an empty query list means no cast-id request went out before login.
        waitFor(() -> shadowOf(page.getActivity()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(page.getActivity()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(server.queries().isEmpty());
    }

    @Test
    public void signedInCastStreamsToThePushUrlUntilStopped() throws Exception {
        Fragment page = openCastPage("20232");
        ShadowActivity host = shadowOf(page.getActivity());
        ShadowActivity.IntentForResult toLogin = host.getNextStartedActivityForResult();

        // the login page: the site sets its cookie and lands on the user page, which closes it
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup();
        WebView web = login.get().findViewById(R.id.web);
        assertEquals(server.getBaseUrl() + "/user.html#baseLogin", shadowOf(web).getLastLoadedUrl());
        String userPage = server.getBaseUrl() + "/u/";
        // Stores the cookie server.login() hands out on the user page's URL, as the site would,
        // then feeds the WebView client a redirect there; handling that URL is what must close the
        // login page.
        CookieManager.getInstance().setCookie(userPage, server.login());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(userPage));
        assertTrue(login.get().isFinishing());
        // The result is delivered as cancelled, yet the cast goes on below, so the page is
        // expected to decide by the stored cookie and not by the result code.
        host.receiveResult(toLogin.intent, Activity.RESULT_CANCELED, null);

        // the cookie is checked, the cast id is exchanged for the push URL, the casting page opens
        waitFor(() -> host.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toCasting = host.getNextStartedActivityForResult();
        assertNotNull("the casting page opens", toCasting);
        assertEquals(CastingActivity.class.getName(), toCasting.intent.getComponent().getClassName());
        // Exactly one cast-id query, carrying the id typed on the page.
        assertEquals(Collections.singletonList("20232"), server.queries());

        ActivityController<CastingActivity> casting = Robolectric.buildActivity(CastingActivity.class, toCasting.intent).setup();
        // After runCast the service has been created, bound and started with the page's own start
        // intent.
        ServiceController<LiveCastService> service = runCast(casting);
        assertEquals(Collections.singletonList("20232"), server.disconnects());
        assertTrue(LiveCastService.isRunning());
        // the recorder publishes to the push URL (media frames: see the class comment)
        waitFor(() -> server.rtmp().published("/live/20232"));
        assertTrue(server.rtmp().published("/live/20232"));
        assertEquals(1, server.rtmp().openConnections());

        // the sound switch mutes the stream
        Switch sound = casting.get().findViewById(R.id.vSwitch);
        // The switch starts on, with audio active in the recorder's stream; one tap must turn it
        // off in both the preference and the stream.
        assertTrue(sound.isChecked());
        assertTrue(StreamFactory.getInstance().isAudioActive());
        LoopbackEngine.tap(sound);
        assertFalse(CastPrefs.isAudioEnabled(app));
        assertFalse(StreamFactory.getInstance().isAudioActive());

        LoopbackEngine.tap(casting.get().findViewById(R.id.stop_cast));
        assertTrue(casting.get().isFinishing());
        // Finishing the casting page leaves the service to the test, which destroys it and then
        // waits for the RTMP connection to close.
        service.destroy();
        waitFor(() -> server.rtmp().openConnections() == 0);
        assertEquals(0, server.rtmp().openConnections());
        assertFalse(LiveCastService.isRunning());
    }

    @Test
    public void anUnreachableAccountServerKeepsTheStoredLogin() throws Exception {
        // A cookie the server accepts is saved as the stored login before the page opens, so the
        // page starts out signed in.
        String cookie = server.login();
        app.getSharedPreferences("live_cast_login", 0).edit().putString("cookie", cookie).commit();
        // Redirects the user-info lookup to a loopback address that the test treats as an
        // unreachable account server.
        System.setProperty("livecast.userinfo.url", "http://127.0.0.1:9/apis/user/info.action");
        Fragment page = openCastPage("20234");
        android.view.View start = page.getView().findViewById(R.id.bt_start_cast);
        // Start becomes enabled again once the failed check is over; no login page may open, and
        // the stored cookie must survive the network failure.
        waitFor(start::isEnabled);
        assertTrue(start.isEnabled());
        assertNull(shadowOf(page.getActivity()).getNextStartedActivityForResult());
        assertEquals(cookie, app.getSharedPreferences("live_cast_login", 0).getString("cookie", ""));
    }

    @Test
    public void logoutInPersonalSettingsMakesTheOpenPageAskForLoginAgain() throws Exception {
        // Signed in through the saved cookie, so the personal-settings page has a session to log
        // out of.
        app.getSharedPreferences("live_cast_login", 0).edit().putString("cookie", server.login()).commit();
        LiveCastInterfaceActivity activity = Robolectric.buildActivity(LiveCastInterfaceActivity.class).setup().get();
        LoopbackEngine.tap(activity.findViewById(R.id.personal_settings));
        // Built from the intent the main page recorded, since Robolectric does not launch started
        // activities itself.
        PersonalSettingsActivity settings = Robolectric.buildActivity(PersonalSettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The logout button turns visible asynchronously, so the test polls for it before tapping.
        waitFor(() -> settings.findViewById(R.id.logout).getVisibility() == android.view.View.VISIBLE);
        LoopbackEngine.tap(settings.findViewById(R.id.logout));
        settings.finish();
        // Drains every start-for-result intent recorded so far, so the one read below can only
        // come from the start tap.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // only what the start button opens counts
        }

        ((EditText) activity.findViewById(R.id.room_id)).setText("20233");
        LoopbackEngine.tap(activity.findViewById(R.id.bt_start_cast));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aCastingPageOpenedWhileAFinishIsRequestedClosesWithoutStartingTheCast() {
        // Both fields are static and set before create(), so onCreate already sees capture as not
        // granted and a finish as requested.
        CastingActivity.mCaptureGranted = false;
        CastPrefs.finishRequested = true;
        // Only create() runs, with no intent, and that alone must make the page finish.
        CastingActivity casting = Robolectric.buildActivity(CastingActivity.class).create().get();
        assertTrue(casting.isFinishing());
        // The page must close with the result code 12, without asking for screen capture and
        // without any disconnect reaching the server.
        assertEquals(12, shadowOf(casting).getResultCode());
        assertNull("no screen-capture prompt", shadowOf(casting).getNextStartedActivityForResult());
        assertTrue(server.disconnects().isEmpty());
    }

    /**
     * The casting page gets the screen-capture consent; the service it then starts (and binds, the
     * way the system creates it) publishes.
     */
    static ServiceController<LiveCastService> runCast(ActivityController<CastingActivity> casting) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity castingShadow = shadowOf(casting.get());
        // The casting page asks for screen-capture consent during setup; that request is read
        // first so its intent can be answered.
        ShadowActivity.IntentForResult capture = castingShadow.getNextStartedActivityForResult();
        assertNotNull(capture);
        // Created but not started; its binder is registered for the LiveCastService component so a
        // bindService from the page gets this very instance, and that registration must come
        // before the consent result is delivered.
        ServiceController<LiveCastService> service = Robolectric.buildService(LiveCastService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LiveCastService.class),
                service.get().onBind(null));
        // Answers the consent request with RESULT_OK and the projection token, as the system does
        // when the user accepts.
        castingShadow.receiveResult(capture.intent, Activity.RESULT_OK, captureConsent());
        Intent[] started = new Intent[1];
        // Each pass takes the next recorded startService intent and drops any that names another
        // service; the loop stops at the first one for LiveCastService.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(LiveCastService.class.getName()));
        // Runs onStartCommand with that intent, flags 0 and start id 1.
        service.withIntent(started[0]).startCommand(0, 1);
        return service;
    }

    /** What the system's screen-capture consent answers: the projection token in the result. */
    static Intent captureConsent() {
        // queryLocalInterface returns the proxy, so an AIDL asInterface call on this token yields
        // the proxy directly without a binder transaction.
        Binder token = new Binder() {
            final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                    (proxy, method, args) -> {
                        // Inside the lambda, this is the anonymous Binder, so asBinder returns the
                        // token itself; applyVirtualDisplayFlags returns the flags it was given,
                        // boolean methods return true, int methods 0, and every other method null.
                        Class<?> type = method.getReturnType();
                        if (method.getName().equals("asBinder")) return this;
                        if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                        if (type == boolean.class) return true;
                        if (type == int.class) return 0;
                        return null;
                    });

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Bundle extras = new Bundle();
        // Stored under the key the platform's MediaProjectionManager reads the projection binder
        // from in getMediaProjection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /**
     * A main-frame GET redirect with no headers and no user gesture; only getUrl carries data,
     * which is the URL the login page's client checks.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
