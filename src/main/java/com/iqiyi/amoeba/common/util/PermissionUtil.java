/*
 * Checks runtime permissions and the system switches the app depends on. For write settings,
 * network assistants and location, it shows an AmobaDialog whose positive button opens the
 * matching system settings screen. The methods that show a dialog cast their Context to
 * BaseActivity to reach its fragment manager, so they must be called with such an activity. They
 * return false right after showing it, so the user's choice is not reported back through the
 * return value.
 */
package com.iqiyi.amoeba.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.ui.BaseActivity;

public class PermissionUtil {

    private static String versionTag5 = "v5";
    private static String versionTag6 = "v6";
    private static String versionTag7 = "v7";
    private static String versionTag8 = "v8";
    private static String versionTag9 = "v9";

    public static boolean isPreMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Only API 23 to 25 are checked; every other level returns true without looking at canWrite.
     */
    public static boolean checkWriteSettingPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!Settings.System.canWrite(context)) {
                AmobaDialog builder = new AmobaDialog()
                        .setTitle(context.getString(R.string.permission_request))
                        .setMessage(context.getString(R.string.permission_setting))
                        .setPositiveButton(context.getString(android.R.string.yes), () -> {
                            try {
                                // The package: URI opens the screen for this app rather than the
                                // general list, and NEW_TASK lets the start work from a
                                // non-activity context.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getApplicationContext().getPackageName()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "open MANAGE_WRITE_SETTINGS fail");
                                Toast.makeText(context, context.getString(R.string.permission_setting_fail), Toast.LENGTH_LONG).show();
                            }
                        });
                builder.setCancelable(true);
                builder.show(((BaseActivity) context).getSupportFragmentManager(), "WriteSettingPermissionDialog");
                return false;
            }
        }
        return true;
    }

    public static void showAssistDialog(Context context) {
        // A one-element array, so the button lambda can read the action chosen later in this
        // method; a plain local would have to be effectively final.
        final String[] mIntentAction = {null};
        int dataAndWifi = 0;
        int wifiAssis = 0;
        int smartNetWork = 0;
        // Vendor-specific settings that switch away from a Wi-Fi without internet access
        try {
            // getInt throws SettingNotFoundException when the key is absent. If this key exists,
            // the other two are never read, so its value alone decides whether the dialog appears.
            dataAndWifi = Settings.System.getInt(context.getContentResolver(), "data_and_wifi_roam");
            mIntentAction[0] = Settings.ACTION_WIFI_SETTINGS;
            AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "data_and_wifi_roam: " + dataAndWifi);
        } catch (Settings.SettingNotFoundException e) {
            try {
                wifiAssis = Settings.System.getInt(context.getContentResolver(), "wifi_assistant");
                mIntentAction[0] = Settings.ACTION_WIFI_IP_SETTINGS;
                AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "wifi_assistant: " + wifiAssis);
            } catch (Settings.SettingNotFoundException e2) {
                AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "no wifi_assistant: " + e2);
            }
            try {
                // Read whether or not wifi_assistant exists. A positive value replaces the
                // IP-settings action with the Wi-Fi list, e.g. wifi_assistant=1 and
                // smart_network_switching=1 open ACTION_WIFI_SETTINGS.
                smartNetWork = Settings.System.getInt(context.getContentResolver(), "smart_network_switching");
                AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "smart_network_switching: " + smartNetWork);
                if (smartNetWork > 0) {
                    mIntentAction[0] = Settings.ACTION_WIFI_SETTINGS;
                }
            } catch (Settings.SettingNotFoundException e3) {
                AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "no smart_network_switching: " + e3);
            }
        }
        // Each value above zero has also set the action, so the positive button never gets a null
        // action. All zeros, or all keys missing, show nothing.
        boolean showAssisPermsiion = dataAndWifi > 0 || wifiAssis > 0 || smartNetWork > 0;
        if (showAssisPermsiion) {
            AmobaDialog builder = new AmobaDialog().setTitle(context.getString(R.string.permission_assist_title))
                    .setMessage(context.getString(R.string.permission_assist))
                    .setNegativeButton(context.getString(android.R.string.no), null)
                    .setPositiveButton(context.getString(android.R.string.yes), () -> startSettingsActivity(context, mIntentAction[0]))
                    .setCancelListener(PermissionUtil::onAssistCancel);
            builder.setCancelable(true);
            builder.show(((BaseActivity) context).getSupportFragmentManager(), "PermissionAssistDialog");
        }
    }

    private static void startSettingsActivity(Context context, String action) {
        context.startActivity(new Intent(action));
    }

    private static void onAssistCancel() {
        AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "onCancel");
    }

    /**
     * Stops at the first permission that is not granted; an empty array returns true.
     */
    public static boolean hasAllPermissions(Context context, String[] perms) {
        for (String perm : perms) {
            if (ActivityCompat.checkSelfPermission(context, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any permission wants a rationale; an empty array returns false.
     */
    public static boolean shouldShowPermissionRationale(Activity activity, String[] perms) {
        for (String perm : perms) {
            boolean shouldShowRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(activity, perm);
            if (shouldShowRationale) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 23 this returns true without checking; a null LocationManager is also treated as
     * enabled.
     */
    public static boolean checkLocationService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManagerService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManagerService == null) {
                AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "location service get fail");
                return true;
            }
            boolean gpsEnabled = false;
            // A provider that throws counts as disabled; either provider being on is enough.
            try {
                gpsEnabled = locationManagerService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
            boolean networkEnabled = false;
            try {
                networkEnabled = locationManagerService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e2) {
            }
            boolean isEnable = gpsEnabled || networkEnabled;
            if (!isEnable) {
                new AmobaDialog().setTitle(context.getString(R.string.permission_location_title))
                        .setMessage(context.getString(R.string.permission_location))
                        .setPositiveButton(context.getString(R.string.alert_open), () -> openLocationSettings(context))
                        .setNegativeButton(context.getString(R.string.alert_cancel), null)
                        .show(((BaseActivity) context).getSupportFragmentManager(), "PermissionLocalServiceDialog");
                // False means the dialog was shown, not that the user refused.
                return false;
            }
        }
        return true;
    }

    private static void openLocationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The same test as checkLocationService, with the same API-level and null-manager results, but
     * it never shows a dialog.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManagerService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManagerService == null) {
                AlogLogger.info("AMB_UTIL_AmoebaPermUtil", "location service get fail");
                return true;
            }
            boolean gpsEnabled = false;
            try {
                gpsEnabled = locationManagerService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
            boolean networkEnabled = false;
            try {
                networkEnabled = locationManagerService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e2) {
            }
            boolean isEnable = gpsEnabled || networkEnabled;
            if (!isEnable) {
                return false;
            }
        }
        return true;
    }

}
