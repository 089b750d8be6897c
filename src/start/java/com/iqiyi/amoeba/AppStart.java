/*
 * The class setup sets process-wide system properties so the app under test finds every outside
 * endpoint on 127.0.0.1. The single test then walks the launch. It fails only when the welcome
 * screen records no started activity. Every other step is either conditional or only dumps output.
 * Screens are dumped through show, which settles the main looper, prints the texts found by the
 * depth-first collect, and draws the view tree to a PNG.
 */
package com.iqiyi.amoeba;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.stub.LocalFileServer;
import com.iqiyi.amoeba.ui.WelcomeActivity;
import com.iqiyi.amoeba.ui.home.HomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.velreren.android.pingback.stub.LoopbackServer;
import org.velreren.video.iqid.IqidServiceStandIn;

import fi.iki.elonen.NanoHTTPD;
import standin.dlna.LoopbackRenderer;
import standin.web.LoopbackWebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: the host creates the Application from the manifest and launches the LAUNCHER activity; the run goes
 * through the guide and the privacy dialog (accepted the way a user does) to the home screen, printing the visible
 * texts of each screen and saving its PNG under target/screens/. Run by build/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The outside servers and devices the start talks to: the stand-ins in stubs/, on loopback, named by settings. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        String cdn = new LocalFileServer(new File("stubs/www")).begin();
        System.setProperty("wlanplay.cdn", cdn);
        System.setProperty("wlanplay.guide.url", cdn);
        System.setProperty("wlanplay.card.config.url", cdn + "wlanplay_card_config.json");
        // startAndPointSettings returns the running server; its base URL plus /qos becomes the QoS
        // endpoint.
        System.setProperty("wlanplay.qos.url", LoopbackServer.startAndPointSettings().getBaseUrl() + "/qos");
        LoopbackWebServer.startAndPointSettings();
        standin.livecast.LoopbackCastAuthServer.startAndPointSettings();
        IqidServiceStandIn iqid = new IqidServiceStandIn();
        // Uses NanoHTTPD's default socket read timeout; true runs the server's listener thread as
        // a daemon.
        iqid.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.setProperty("velreren.iqid.url", iqid.getUrl());
        System.setProperty("upnp.host", "127.0.0.1");
        // The renderer list holds the description URL of one renderer named Living room TV, which
        // discovery can reach over loopback.
        System.setProperty("cast.renderers", new LoopbackRenderer("Living room TV").start().getDescriptionUrl());
        // no broadcast to the group address and no scan of the local /24: peers are found on loopback only
        AppConfig.udpEnabled = false;
        AppConfig.discoveryEnabled = false;
    }

    @Test
    public void start() throws Exception {
        // After this call, permission checks for these six permissions succeed for the rest of the
        // run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        // Uses the manifest's launcher intent, so the activity built below gets the intent a
        // launcher tap would send.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup drives the activity through create, start and resume, and makes it visible.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        show("welcome", welcome.getWindow().getDecorView());

        // The dialog is looked up by its fragment tag. Null means no privacy dialog was added, and
        // the accept step is skipped.
        DialogFragment privacy = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("tag_privacy_dialog");
        if (privacy != null) {
            show("privacy", privacy.getDialog().getWindow().getDecorView());
            ((AlertDialog) privacy.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the positive button posted before the welcome screen is inspected
            // further.
            ShadowLooper.idleMainLooper();
        }
        // With a pager button, the test taps it. Without one, it advances the main looper clock by
        // three seconds and runs what falls due, so delayed posts can start the next screen.
        View next = welcome.findViewById(com.iqiyi.wlanplay.R.id.view_pager_button);
        if (next != null) {
            next.performClick();
        } else {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        // Robolectric records started activities instead of launching them. The intent is taken
        // here, and the home activity is built from it by hand.
        Intent home = shadowOf(welcome).getNextStartedActivity();
        if (home == null) {
            throw new AssertionError("the welcome screen did not open the home screen");
        }
        Activity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ShadowLooper.idleMainLooper();
        show("home", homeActivity.getWindow().getDecorView());
    }

    /**
     * Idles the looper first, so posted updates appear in both the text dump and the picture. A
     * root that has not been laid out has zero size, and the bitmap then falls back to 1080 x
     * 1920.
     */
    private static void show(String name, View root) throws Exception {
        ShadowLooper.idleMainLooper();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== screen " + name + ":" + texts);
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Under the class's NATIVE graphics mode, drawing renders real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs is harmless when the folder already exists. A failure to write shows up as an
        // exception from the stream below.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A view that is not VISIBLE is skipped along with all its children. Each visible TextView
     * with text adds one indented line, including buttons and other TextView subclasses, so the
     * lines follow the view tree's depth-first order.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
