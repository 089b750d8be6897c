/*
 * Checks the picker's apps page against Robolectric's package manager. An app installed before the
 * page opens is listed, and one installed afterwards appears once the package-added broadcast is
 * sent.
 */
package com.iqiyi.amoeba.filepicker.list;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.iqiyi.amoeba.common.data.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The apps page lists the installed apps; installing one refreshes it (package-added broadcast). */
@RunWith(RobolectricTestRunner.class)
public class AppsTabTest {
    /**
     * Set at the start of the test, because install needs its app for the cache folder and the
     * package manager.
     */
    private PickerHome phone;

    /**
     * Registers a package under the given label with Robolectric's shadow package manager. A
     * 64-byte file written to the cache gives publicSourceDir and sourceDir an existing file to
     * point at.
     */
    private void install(String pkg, String label) throws Exception {
        File apk = new File(phone.app.getCacheDir(), pkg + ".apk");
        Files.write(apk.toPath(), new byte[64]);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(phone.app.getPackageManager()).installPackage(info);
    }

    /**
     * Reads the names off the installed-apps grid. Until that child fragment and its adapter exist
     * it returns an empty list, so await keeps polling instead of failing on null.
     */
    private List<String> shownApps(FilePickerTabFragment picker) {
        FileGridFragment installed = (FileGridFragment) picker.appsFragment.getChildFragmentManager()
                .findFragmentByTag("APP_INSTALLED");
        List<String> names = new ArrayList<>();
        if (installed != null && installed.adapter != null) {
            for (Object item : installed.adapter.items) {
                names.add(((DownloadTask) item).getName());
            }
        }
        return names;
    }

    @Test
    public void appsPageListsInstalledAppsAndAnInstallRefreshesIt() throws Exception {
        phone = new PickerHome();
        install("org.example.notes", "Notes");
        FilePickerTabFragment picker = phone.openPage(3);
        PickerHome.await(() -> shownApps(picker).contains("Notes"));

        install("org.example.maps", "Maps");
        // Maps is installed after the page has loaded, so it only shows if the package-added
        // broadcast makes the page reload.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        PickerHome.await(() -> shownApps(picker).contains("Maps"));
        // The reload keeps the app that was listed before it.
        assertTrue(shownApps(picker).contains("Notes"));
    }
}
