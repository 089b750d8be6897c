/*
 * Checks the picker's APK icon path under native graphics. The first test copies the app's own
 * resource package to a cache file named notes.apk and loads it through ApkIconLoader into a 96x96
 * ImageView. It then idles the main looper until a drawable appears and compares its centre pixel
 * with the decoded launcher mipmap. The second test writes plain text under an .apk name and loads
 * it through GlideApp with a listener, expecting Glide to report a failure instead of leaving the
 * load pending. Each wait is capped at five seconds.
 */
package com.iqiyi.amoeba.filepicker.adapter.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.iqiyi.amoeba.filepicker.GlideApp;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An APK file's icon reaches the ImageView through the picker's Glide module (ApkImageModelLoader reads it
 * with PackageManager.getPackageArchiveInfo). The APK is the app's own linked package (manifest icon
 * mipmap/ic_launcher) saved under an ".apk" name. Native graphics: Glide's stock decoders can't read a zip as an
 * image there, so a drawable only comes from the APK loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApkIconLoaderTest {

    @Test
    public void apkFileShowsItsIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Properties config = new Properties();
        // The properties file on the test classpath gives, under android_resource_apk, the path of
        // the built resource package.
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File apk = new File(app.getCacheDir(), "notes.apk");
        // Files.copy with no options throws FileAlreadyExistsException if notes.apk is already
        // there.
        Files.copy(Paths.get(config.getProperty("android_resource_apk")), apk.toPath());

        ImageView icon = new ImageView(app);
        icon.setLayoutParams(new ViewGroup.LayoutParams(96, 96)); // a grid cell's size; Glide waits for one
        new ApkIconLoader(app).loadApkIcon(apk.getAbsolutePath(), icon);

        long end = System.currentTimeMillis() + 5000;
        // Glide decodes off the main thread and posts the result back. Each pass therefore idles
        // the looper for 10 ms of looper time and sleeps 5 ms of real time, until the drawable
        // appears or five seconds pass.
        while (icon.getDrawable() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("no icon shown", icon.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        Bitmap launcher = BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher);
        // Only the centre pixel is compared, because the shown bitmap may be scaled to the view
        // and differ in size from the decoded mipmap. Halving each side picks the middle of both
        // bitmaps.
        assertEquals(launcher.getPixel(launcher.getWidth() / 2, launcher.getHeight() / 2),
                shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void apkThatIsNoPackageEndsItsIconLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "half-downloaded.apk");
        // The file has the .apk suffix but holds thirteen text bytes, so it cannot be read as a
        // package.
        Files.write(apk.toPath(), "not a package".getBytes("UTF-8"));

        AtomicBoolean failed = new AtomicBoolean();
        ImageView icon = new ImageView(app);
        icon.setLayoutParams(new ViewGroup.LayoutParams(96, 96));
        // Loading the path through GlideApp instead of ApkIconLoader makes room for a
        // RequestListener that sees the failure. Returning false from both callbacks leaves
        // Glide's normal handling of the target in place.
        GlideApp.with(app).asDrawable().load(apk.getAbsolutePath()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean first) {
                failed.set(true);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable d, Object model, Target<Drawable> target, DataSource source, boolean first) {
                return false;
            }
        }).into(icon);

        long end = System.currentTimeMillis() + 5000;
        // A load that hung would never call onLoadFailed. The five-second cap turns that case into
        // the assertion failure below instead of an endless loop.
        while (!failed.get() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("the icon load never ended", failed.get());
    }
}
