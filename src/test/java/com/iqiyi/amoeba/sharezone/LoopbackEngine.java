package com.iqiyi.amoeba.sharezone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts and stops the app's transfer engine on loopback (TCP 9455, web server 23333), no LAN
 * discovery: at once, or when home asks for it.
 */
public final class LoopbackEngine {
    private static final String START = "com.iqiyi.amoeba.sdk.service.START";
    private static ServiceController<AmoebaService> service;

    private LoopbackEngine() {
    }

    public static void start() throws Exception {
        noLanDiscovery();
        runService(new Intent(RuntimeEnvironment.getApplication(), AmoebaService.class).setAction(START));
    }

    private static void noLanDiscovery() {
        AppConfig.udpEnabled = false;
        AppConfig.discoveryEnabled = false;
        Environment.getExternalStorageDirectory().mkdirs();
    }

    /**
     * Home opened from the launcher by a user who granted the permissions and accepted the privacy
     * terms. Home asks for the engine on its first resume and the phone answers: it creates the
     * service the app started (Robolectric only records it). The Wi-Fi Direct group the app then
     * asks for forms (the radio stand-in) and the transfer state turns SUCCESS.
     */
    public static HomeActivity openHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        consentingUser();
        noLanDiscovery();
        // Robolectric would answer the app's binding at once, before its service exists
        shadowOf(app).declareActionUnbindable(START);
        HomeActivity home = homeAfter(launch());
        Intent asked;
        do {
            asked = shadowOf(app).getNextStartedService();
        } while (asked != null && !START.equals(asked.getAction()));
        if (asked == null) {
            throw new AssertionError("home did not start the transfer service");
        }
        runService(asked);
        return home;
    }

    /** A user who granted the permissions and agreed to the privacy terms, with storage mounted. */
    public static void consentingUser() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppPreferences.getInstance().markPrivacyAgreed();
        AppPreferences.getInstance().markFirstOpened(FileUtils3.getVersionName(app));
    }

    /** The welcome screen, opened from the launcher as the phone opens it. */
    public static WelcomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
    }

    /** Home, as the welcome screen opens it once its time is up. */
    public static HomeActivity homeAfter(WelcomeActivity welcome) {
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    /** Each test is a new process: the files scanner singleton starts afresh. */
    public static void freshScanner() throws Exception {
        Constructor<FilesBrowser> fresh = FilesBrowser.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        Field instance = FilesBrowser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, fresh.newInstance());
    }

    /**
     * Each test is a new process: FileProvider reads its roots afresh. It keeps them per authority for the life of
     * the JVM, and each test gets its own storage folders.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    private static void runService(Intent start) throws Exception {
        service = Robolectric.buildService(AmoebaService.class, start).create().startCommand(0, 1);
        // what the client does once its binding to the service connects
        AmoebaClient.getInstance().onServiceConnected(null, null);
        waitFor(WifiDirectManager::isStarted);
        AppService.getInstance().startWebServer();
        waitFor(() -> canConnect(9455) && canConnect(23333));
    }

    /** Stops the engine and ends its service, listeners and transfer state with it, as the process would. */
    public static void stop() throws Exception {
        AmoebaService.postTask(() -> WifiDirectManager.getInstance().stop());
        long end = System.currentTimeMillis() + 30000;
        while (WifiDirectManager.isStarted() && System.currentTimeMillis() < end) {
            idle();
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
        for (String name : new String[]{"systemListeners", "eventListeners"}) {
            Field listeners = WifiDirectManager.class.getDeclaredField(name);
            listeners.setAccessible(true);
            ((List<?>) listeners.get(WifiDirectManager.getInstance())).clear();
        }
        Field state = TransferState.class.getDeclaredField("INSTANCE");
        state.setAccessible(true);
        state.set(null, null);
    }

    public static boolean groupFormed() {
        return TransferState.getInstance().getStatus() == TransferState.InitStatus.SUCCESS;
    }

    /** Waits on the engine's threads, letting the main looper run meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timeout");
            }
            idle();
        }
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    private static boolean canConnect(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The view measured and laid out on a 1080x1920 screen. */
    public static View laidOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        return v;
    }

    /** The visible texts under the view, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The view under the given one that shows the text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the view where it is drawn on its window, as a finger does: a touch down and up at the centre of
     * its visible part, sent to the window's root. Fails when it is not on a window, hidden or of no size;
     * a view that another clickable view covers gets no click, as on a phone.
     */
    public static void tap(View target) {
        if (!target.isAttachedToWindow()) {
            throw new AssertionError(target + " is on no window");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                throw new AssertionError(target + " is not shown");
            }
        }
        Rect shown = new Rect();
        if (!target.getGlobalVisibleRect(shown) || shown.isEmpty()) {
            throw new AssertionError(target + " has no size on the screen");
        }
        View root = target.getRootView();
        long at = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(at, at + (action == MotionEvent.ACTION_UP ? 50 : 0), action,
                    shown.exactCenterX(), shown.exactCenterY(), 0);
            root.dispatchTouchEvent(touch);
            touch.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
