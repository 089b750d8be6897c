/*
 * Lists the app's system permissions with a status for each row and lets the user jump to system
 * settings to change them. loadPermissionItems fills permissionItems from the permission_title and
 * permission_tips arrays and checks each row's state. PermissionAdapter binds each map's title,
 * tips and status keys to the row views. The adapter starts settings screens with request code
 * 162, and onActivityResult answers that code by refilling the same list object and notifying the
 * adapter so the rows redraw. onStart and onPause post the page's start and time events under the
 * ysXtqxsz key.
 */
package com.iqiyi.amoeba.privacysetting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.DeviceUtils;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velreren.android.pingback.context.ContextHolder;

public class PrivacySettingsActivity extends BaseActivity {
    /**
     * The adapter holds this same list instance. It must be cleared and refilled in place, not
     * replaced, for notifyDataSetChanged to show new rows.
     */
    private List<Map<String, Object>> permissionItems = new ArrayList<>();
    private SimpleAdapter adapter;
    final int pid = android.os.Process.myPid();
    int uid;
    /**
     * These are indices into the permission_title array, not list positions. Rows 8 and 9 are
     * never added, so any row after them sits at a lower position in the list than its index.
     */
    private final int indexStorage = 0;
    private final int indexLocation = 1;
    private final int indexNotification = 2;
    private final int indexBluetooth = 3;
    private final int indexWifi = 4;
    private final int indexCamera = 5;
    private final int indexWriteSettings=6;
    private final int indexOverlay=7;
    private final int indexReserved8 = 8;
    private final int indexReserved9 = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);

        findViewById(R.id.button_back).setOnClickListener(button -> onBackClick(button));
        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.system_permission_settings));

        loadPermissionItems();

        // uid stays 0 if the package lookup fails.
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            uid = ai.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The three map keys feed the title, tips and status views in that order. The activity is
        // passed both as the Activity that receives settings results and as the context.
        adapter = new PermissionAdapter(this, this, permissionItems, R.layout.adapter_privacy, new String[]{"title", "tips", "status"}, new int[]{R.id.permission_title, R.id.permission_tips, R.id.permission_status});
        ListView listView = (ListView) findViewById(R.id.rv_permission);
        listView.setAdapter(adapter);
    }

    private void onBackClick(View button) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        AlogLogger.debug("AMB_SET_PrivacySettingsActivity", "resume");
    }

   public void loadPermissionItems() {
        // Clearing first lets this run again after each settings return without duplicating rows.
        permissionItems.clear();
       Resources r;
       r = getResources();
        String[] titles = r.getStringArray(R.array.permission_title);
        String[] tips = r.getStringArray(R.array.permission_tips);
        // tips must have at least as many entries as titles, or tips[i] throws.
        for (int i = 0; i < titles.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("title", titles[i]);
            item.put("tips", tips[i]);
            // Below API 23 permissions are granted at install, so the granted string is used
            // without a check. From API 23, a denied WRITE_EXTERNAL_STORAGE, for example, yields
            // system_permission_set, and a granted one yields system_permission_seted.
            if (i == indexStorage) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionState == PackageManager.PERMISSION_GRANTED) {
                        item.put("status", getString(R.string.system_permission_seted));
                    } else {
                        item.put("status", getString(R.string.system_permission_set));
                    }
                } else {
                    item.put("status", getString(R.string.system_permission_seted));
                }
            } else if (i == indexLocation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionState == PackageManager.PERMISSION_GRANTED) {
                        item.put("status", getString(R.string.system_permission_seted));
                    } else {
                        item.put("status", getString(R.string.system_permission_set));
                    }
                } else {
                    item.put("status", getString(R.string.system_permission_seted));
                }
            } else if (i == indexNotification) {
                // This row's status comes from whether location services are enabled, not from a
                // runtime permission, so it has no API level branch.
                if (PermissionUtil.isLocationEnabled(getApplicationContext())) {
                    item.put("status", getString(R.string.system_permission_seted));
                } else {
                    item.put("status", getString(R.string.system_permission_set));
                }
            } else if (i == indexBluetooth) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
                    if (permissionState == PackageManager.PERMISSION_GRANTED) {
                        item.put("status", getString(R.string.system_permission_seted));
                    } else {
                        item.put("status", getString(R.string.system_permission_set));
                    }
                } else {
                    item.put("status", getString(R.string.system_permission_seted));
                }
            } else if (i == indexCamera) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                    if (permissionState == PackageManager.PERMISSION_GRANTED) {
                        item.put("status", getString(R.string.system_permission_seted));
                    } else {
                        item.put("status", getString(R.string.system_permission_set));
                    }
                } else {
                    item.put("status", getString(R.string.system_permission_seted));
                }
            } else if (i == indexWifi) {
                AlogLogger.debug("AMB_SET_PrivacySettingsActivity", "cc"+i);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE);
                    if (permissionState == PackageManager.PERMISSION_GRANTED) {
                        item.put("status", getString(R.string.system_permission_seted));
                    } else {
                        item.put("status", getString(R.string.system_permission_set));
                    }
                } else {
                    item.put("status", getString(R.string.system_permission_seted));
                }
            } else if (i == indexWriteSettings) {
                AlogLogger.debug("AMB_SET_PrivacySettingsActivity", "cc"+i);
                // Writing system settings is a special access checked with
                // Settings.System.canWrite rather than checkSelfPermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(getApplicationContext())) {
                        item.put("status", getString(R.string.system_permission_seted));
                    } else {
                        item.put("status", getString(R.string.system_permission_set));
                    }
                } else {
                    item.put("status", getString(R.string.system_permission_seted));
                }
            } else if (i == indexOverlay) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Overlay access is checked against the context from ContextHolder rather than
                    // against this activity.
                    if (Settings.canDrawOverlays(ContextHolder.getContext())) {
                        item.put("status", getString(R.string.system_permission_seted));
                    } else {
                        item.put("status", getString(R.string.system_permission_set));
                    }
                } else {
                    item.put("status", getString(R.string.system_permission_seted));
                }
            } else if (i == indexReserved8 ||i == indexReserved9) {
                continue;
            } else if (i == 10) {
                // Row 10 appears only when DeviceUtils reports a matching device. It then always
                // shows system_permission_set, since no state is checked.
                if (!DeviceUtils.isHuaweiDevice()) {
                    continue;
                }
                item.put("status", getString(R.string.system_permission_set));
            }
            // Rows past index 10 match no branch and are added with title and tips but no status
            // key.
            permissionItems.add(item);
        }
    }

    @Override
    public void onDestroy() {
        AlogLogger.debug("AMB_SET_PrivacySettingsActivity", "onDestroy");
        // This list is shared with the adapter. It is emptied here and the field is dropped.
        if (permissionItems != null) {
            permissionItems.clear();
            permissionItems = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 162 is the request code PermissionAdapter uses for every settings screen, so a return
        // from any of them rechecks all rows. Other codes are ignored.
        if (requestCode == 162) {
            AlogLogger.debug("AMB_SET_PrivacySettingsActivity", "onActivityResult2");
            loadPermissionItems();
            // The adapter is created in onCreate; a null here stops with an exception instead of a
            // silent skip.
            if (adapter == null) {
                throw new RuntimeException("Unexpected adapter");
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        // Sent before super.onStart on every start, including the return from a settings screen.
        QosReporter.getInstance().postPlayerStart(TrackingKeys.ysXtqxsz, TrackingKeys.ysXtqxsz, "", "");
        super.onStart();

    }

    @Override
    protected void onPause() {
        // Same pattern as the privacy menu page, with this page's ysXtqxsz key in S2 and S3.
        PrefsHolder.getInstance().setS2(TrackingKeys.ysXtqxsz);
        PrefsHolder.getInstance().setS3(TrackingKeys.ysXtqxsz);
        QosReporter.getInstance().postTimeQos(TrackingKeys.ysXtqxsz, "");
        super.onPause();
    }
}
