/*
 * Exercises the device-fingerprint client against a local LoopbackServer under Robolectric. setUp
 * gives each test a fresh server and installs an FpConfigure built from in-test adapters:
 * SharedPreferences storage, a silent log and fixed device identifiers. It also clears the
 * manager's cache and zeroes DfpRequester's static throttle counters, so no cached fingerprint or
 * request history carries over. Privacy consent is set per test through license(), and tearDown
 * clears the policy and stops the server. The tests cover a fingerprint that is fetched once and
 * then cached, no request without consent, and touch sampling that leaves the window callback's
 * key and menu handling intact.
 */
package com.velreren.security.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

import com.velreren.ShadowProtect;
import com.velreren.baselib.privacy.PrivacyApi;
import com.velreren.baselib.privacy.PrivacyPolicy;
import com.velreren.security.fingerprint.action.Callback;
import com.velreren.security.fingerprint.constants.DfpServerUrlEnum;
import com.velreren.security.fingerprint.wrapper.FingerPrintDelegate;
import com.velreren.security.fingerprint.wrapper.FpConfigure;
import com.velreren.security.fingerprint.wrapper.info.IFingerPrintInfo;
import com.velreren.security.fingerprint.wrapper.log.IFingerPrintDebugLog;
import com.velreren.security.fingerprint.wrapper.sp.IFingerPrintSp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.velreren.android.pingback.stub.LoopbackServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import fingerprint.request.DfpRequester;
import fingerprint.storage.FingerPrintStorage;
import fingerprint.touch.TouchRegistrar;

/**
 * ShadowProtect replaces the Protect class. instrumentedPackages lists com.velreren.Protect for
 * Robolectric to instrument, since a shadow only takes effect on a class Robolectric instruments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class, instrumentedPackages = "com.velreren.Protect")
public class FingerPrintManagerTest {
    /**
     * A new server per test, so getReceived lists only requests made during the current test.
     */
    private LoopbackServer server;
    private Context context;

    /** The app's adapters (security.fingerprint.adapter) in the shape FpConfigure takes them. */
    private static FpConfigure configure() {
        // asyncPost starts a new Thread for each posted task, so fingerprint work leaves the
        // calling thread and the fetch test has to wait on a latch.
        return new FpConfigure.Builder()
                .asyncPost(runnable -> new Thread(runnable).start())
                .fingerPrintSp(new IFingerPrintSp() {
                    @Override
                    public void set(Context c, String key, String value) {
                        // The three-argument set and get both use the "fp" preferences file, so a
                        // value written here is read back by get. The category overload writes to
                        // a file named by the category, which get does not read.
                        c.getSharedPreferences("fp", Context.MODE_PRIVATE).edit().putString(key, value).apply();
                    }

                    @Override
                    public void set(Context c, String category, String key, String value) {
                        c.getSharedPreferences(category, Context.MODE_PRIVATE).edit().putString(key, value).apply();
                    }

                    @Override
                    public String get(Context c, String key, String defValue) {
                        return c.getSharedPreferences("fp", Context.MODE_PRIVATE).getString(key, defValue);
                    }
                })
                .fingerPrintLog(new IFingerPrintDebugLog() {
                    @Override
                    public boolean isDebug() {
                        // Debug is off and log discards every message passed to it.
                        return false;
                    }

                    @Override
                    public void setDebug(boolean isDebug) {
                    }

                    @Override
                    public void log(String module, Object... message) {
                    }
                })
                .fpDeviceInfo(new IFingerPrintInfo() {
                    @Override
                    public String getDeviceId(Context c) {
                        // The device id and iqid are constant strings, while the cookie, user id
                        // and oaid are empty.
                        return "qyid-1";
                    }

                    @Override
                    public String getAuthCookie() {
                        return "";
                    }

                    @Override
                    public String getUserId() {
                        return "";
                    }

                    @Override
                    public String getIqid(Context c) {
                        return "iqid-1";
                    }

                    @Override
                    public String getOaid(Context c) {
                        return "";
                    }

                    @Override
                    public DfpServerUrlEnum getServerUrl() {
                        return DfpServerUrlEnum.DEFAULT;
                    }
                })
                .build();
    }

    /**
     * Installs a PrivacyPolicy whose isLicensed and isPrivacyAllowed both return the given flag,
     * so one call switches consent on or off for the whole process. getLimitSeconds returns 0 for
     * every interval level, and getContext returns the Robolectric application.
     */
    private static void license(final boolean licensed) {
        PrivacyApi.setPolicy(new PrivacyPolicy() {
            @Override
            public long getLimitSeconds(int intervalLevel) {
                return 0;
            }

            @Override
            public boolean isLicensed() {
                return licensed;
            }

            @Override
            public boolean isPrivacyAllowed(Context c) {
                return licensed;
            }

            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.startAndPointSettings();
        context = RuntimeEnvironment.getApplication();
        FingerPrintDelegate.getInstance().setFpConfig(context, configure());
        // Drops any fingerprint held from an earlier test, so the first
        // getCachedFingerPrintOrDoRequest finds nothing cached.
        FingerPrintManager.getInstance().cleanCache(context);
        // the request throttle is process-wide: each test starts as a fresh process would
        DfpRequester.requestCount = 0;
        DfpRequester.lastRequestTime = 0;
    }

    @After
    public void tearDown() {
        // Resetting the policy to null keeps one test's consent from carrying into the next.
        PrivacyApi.setPolicy(null);
        server.stop();
    }

    @Test
    public void fingerprintIsFetchedFromServerAndReadBackFromCache() throws Exception {
        license(true);
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> received = new AtomicReference<>();

        // Returns at once with whatever is cached; the fetched value arrives later through the
        // callback.
        String first = FingerPrintManager.getInstance().getCachedFingerPrintOrDoRequest(context, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                received.set(result);
                done.countDown();
            }

            @Override
            public void onFailed(String errMsg) {
                // A failure also counts the latch down, so the test does not wait out the full 10
                // s. The "failed: " prefix makes the message show up in the assertions below.
                received.set("failed: " + errMsg);
                done.countDown();
            }
        });

        // Empty, because setUp cleared the cache and nothing is held yet.
        assertEquals("", first);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        String dfp = received.get();
        assertEquals(40, dfp.length());
        assertFalse(server.getReceived("/security/dfp/sign").isEmpty());
        // get(0) is the first request the server saw on the sign path, and its sig parameter must
        // be present and non-empty.
        assertFalse(server.getReceived("/security/dfp/sign").get(0).params.get("sig").isEmpty());
        // Read back without a request: from memory, and from the stored copy.
        assertEquals(dfp, FingerPrintManager.getInstance().getCachedFingerPrint(context));
        assertEquals(dfp, new FingerPrintStorage(context).readDfpFromPrefs(true));
        // Still exactly one request, so both reads above were served without contacting the
        // server.
        assertEquals(1, server.getReceived("/security/dfp/sign").size());
    }

    @Test
    public void unlicensedDeviceSendsNoRequest() throws Exception {
        license(false);

        // With consent off the call must return "" at once, even with a null callback. The 500 ms
        // sleep gives any background post time to run before the test checks that the server saw
        // no request on any path.
        String fp = FingerPrintManager.getInstance().getCachedFingerPrintOrDoRequest(context, null);
        Thread.sleep(500);

        assertEquals("", fp);
        assertTrue(server.getReceived().isEmpty());
    }

    @Test
    public void touchSamplingLeavesTheActivitysKeysAndMenuWorking() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The window callback is read after registering, so the checks below go through whatever
        // callback touch sampling left in place.
        TouchRegistrar.InstanceHolder.instance.registerTouchCallback(activity);
        Window.Callback window = activity.getWindow().getCallback();
        // The PopupMenu only supplies a real Menu instance to pass to onCreatePanelMenu.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();

        // the activity takes the back key and shows its options menu, as without sampling
        assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(window.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
    }
}
