/*
 * Fetches pingback control rules from a switch server, or takes them as JSON from other modules,
 * keeps them in static state shared by all callers, and answers whether a value is allowed under a
 * named rule. requestCloudControl sends a single asynchronous GET, and the response's "content"
 * object goes to applyRules, only while enabled, and to applySidConfig, which runs regardless.
 * applyRules fills ruleMap and the storage fields and writes the raw rules to a cache file. The
 * first isAllowed query before any rules arrive reads that cache on a background executor. Rule
 * parsing and rule lookups synchronize on the class.
 */
package org.velreren.android.pingback;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;


import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.device.DeviceInfo2;
import org.velreren.android.pingback.device.FileUtils2;
import org.velreren.android.pingback.internal.PingbackSettings;
import org.velreren.android.pingback.internal.executor.PingbackExecutorUtil;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.utils.StringUtils;
import org.velreren.b.error.RequestException;
import org.velreren.net.callback.Listener;
import org.velreren.network.Request;

/**
 * Manages pingback itself's cloud control information.
 */
public class CloudControlManager {
    private static final String TAG = "PingbackManager.CloudControlManager";

    private static final String KEY_SWITCH_CTRL = "pingback_ctrl";
    private static final String KEY_SWITCH_SID = "pingback";
    private static final String KEY_STORAGE_PREFER = "storage_prefer";
    private static final String KEY_USE_MMKV = "use_mmkv";

    /**
     * Only these keys are read as rules; other keys in the content are ignored, apart from
     * storage_prefer and use_mmkv.
     */
    private static final String[] CONTROL_KEYS = {
            "startupexit_pbcldctr",
            "player_pbcldctr",
            "act_pbcldctr",
            "ins_pbcldctr",
            "qos_pbcldctr",
            "evt_pbcldctr",
            "backtrace"
    };

    /**
     * Guarded by the class lock. Entries are only added or replaced, never removed, so a key
     * missing from a later rule set keeps its earlier values.
     */
    private static final HashMap<String, ControlRule> ruleMap = new HashMap<>(CONTROL_KEYS.length);
    private static String storagePrefer = "";
    private static String useMmkv = "";

    /**
     * loaded becomes true once rules are applied from any source or a cache load finishes, which
     * stops further cache loads; loading is true while that load runs.
     */
    private static boolean loaded = false;
    private static boolean loading = false;
    private static boolean enabled = false;

    /**
     * requestEnabled gates the network request; requested limits requestCloudControl to one
     * attempt per process.
     */
    private static boolean requestEnabled = true;
    private static boolean requested = false;

    public static void setRequestEnabled(boolean requestEnabled) {
        CloudControlManager.requestEnabled = requestEnabled;
    }

    /**
     * Specify if enable cloud control. Cloud control is disabled by default.
     * If it's disabled, the control rules are not applied, while the SID related
     * configs from the switch are still applied.
     *
     * @see #requestCloudControl()
     */
    public static void setEnabled(boolean enabled) {
        CloudControlManager.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Request for cloud control switch.
     */
    static void requestCloudControl() {
        if (!requestEnabled) {
            return;
        }

        if (requested) {
            return;
        }

        // Set before the source-id check and before any response, so later calls never retry, even
        // if this one returns early or the request fails.
        requested = true;

        PingbackContext context = PingbackManager2.getDefaultManager().getConfig();

        if (TextUtils.isEmpty(context.getSourceId())) {
            return;
        }

        // The switch server is named by the system property "pingback.switch.url" when set.
        String url = Uri.parse(System.getProperty("pingback.switch.url", "http://switch.example/fusion/3.0/switch/ext"))
                .buildUpon()
                .appendQueryParameter("content", "pingback_ctrl,pingback")
                .appendQueryParameter("platform_id", context.getSourceId())
                .appendQueryParameter("qyid", context.getClientId())
                .appendQueryParameter("app_k", context.getPlatformId())
                .appendQueryParameter("app_v", context.getAppVersion())
                .appendQueryParameter("dev_os", Build.VERSION.RELEASE)
                .appendQueryParameter("dev_ua", StringUtils.encode(DeviceInfo2.getDeviceName()))
                .build().toString();
        // The request is asynchronous, so the rules are not yet applied when this method returns;
        // failures are only logged.
        new Request.Builder<String>()
                .setMethod(Request.Method.GET)
                .setUrl(url)
                .build(String.class)
                .enqueue(new Listener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        final JSONObject content = parseContent(response);
                        if (content != null) {
                            // Rules are applied and persisted only while enabled; the SID
                            // intervals are applied in either case.
                            if (enabled) {
                                applyRules(content.optJSONObject(KEY_SWITCH_CTRL), true);
                            }
                            applySidConfig(content.optJSONObject(KEY_SWITCH_SID));
                        }
                    }

                    @Override
                    public void onError(RequestException e) {
                        if (e != null) {
                            PingbackLog.error(TAG, e);
                        } else {
                            PingbackLog.error(TAG, "Failed to request Switch.");
                        }
                    }
                })
        ;
    }

    /**
     * Apply pingback's cloud control from cloud control rules obtained by other modules.
     */
    static void applyCloudControl(JSONObject content) {
        // content is either the full switch content holding "pingback_ctrl" and "pingback"
        // objects, or the rules object itself; in the second case no SID config is read.
        if (content.has(KEY_SWITCH_CTRL)) {
            if (enabled) {
                applyRules(content.optJSONObject(KEY_SWITCH_CTRL), true);
            }
            applySidConfig(content.optJSONObject(KEY_SWITCH_SID));
        } else {
            if (enabled) {
                applyRules(content, true);
            }
        }
    }

    /**
     * Parse the rules and apply SID related configs.
     *
     * @param sidConfig the SID related configs
     */
    private static void applySidConfig(JSONObject sidConfig) {
        if (sidConfig == null) {
            return;
        }

        // A default of -1 means an absent, zero or negative value leaves the current setting; for
        // example, sid_hot_interval 0 is ignored.
        final int hotInterval = sidConfig.optInt("sid_hot_interval", -1);
        if (hotInterval > 0) {
            PingbackSettings.setSessionHotInterval(hotInterval);
        }

        final int totalInterval = sidConfig.optInt("sid_total", -1);
        if (totalInterval > 0) {
            PingbackSettings.setSessionTotalInterval(totalInterval);
        }
    }

    /**
     * Parse the rules to cache.
     *
     * @param content switch content
     * @param persist whether to write the content to the cache file
     */
    private static synchronized void applyRules(JSONObject content, boolean persist) {
        // Checked again because the cache-loading path reaches this method without checking
        // enabled itself.
        if (!enabled) {
            return;
        }

        // Set even for empty content, so isAllowed stops starting cache loads.
        loaded = true;

        // Empty rules overwrite the cache file with "", so old rules are not reloaded on the next
        // start. The in-memory ruleMap keeps its entries.
        if (content == null || content.length() <= 0) {
            if (persist) {
                saveCache("");
            }
            return;
        }

        for (int i = 0; i < CONTROL_KEYS.length; i++) {
            String key = CONTROL_KEYS[i];
            // For example, "act_pbcldctr": "a,b" becomes a rule matching "a" and "b". Values are
            // not trimmed, so "a, b" yields " b".
            Set<String> valueSet = parseValueSet(content, key);
            if (valueSet != null && !valueSet.isEmpty()) {
                ruleMap.put(key, new ControlRule(key, valueSet));
            }
        }

        // Both fields are reset to "" when their key is absent.
        storagePrefer = content.optString(KEY_STORAGE_PREFER, "");
        useMmkv = content.optString(KEY_USE_MMKV, "");

        // False on the cache path, so the file just read is not rewritten.
        if (persist) {
            saveCache(content.toString());
        }
    }

    // ============================================================================================== //

    /**
     * Returns true if the key is enabled within the rules.
     *
     * @param rule control key like "act_pbcldctr"
     * @param key  value to look up within the rule
     */
    static boolean isAllowed(String rule, String key) {
        // While disabled, every query returns false.
        if (rule == null || key == null || !enabled) {
            return false;
        }

        // The lookup below does not wait for the load, so queries made before the cache is applied
        // may return false.
        if (!loaded && !loading) {
            // load async if it's not loaded
            loadCacheAsync();
        }

        ControlRule controlRule;
        // Shares the class lock with the synchronized applyRules, so a lookup never sees the map
        // mid-update.
        synchronized (CloudControlManager.class) {
            controlRule = ruleMap.get(rule);
        }
        return controlRule != null && controlRule.matches(key);
    }

    /**
     * Returns true if the back trace mode is enabled within the rules.
     *
     * @param caller value to look up within the backtrace rule
     */
    static boolean isBacktraceAllowed(String caller) {
        return isAllowed("backtrace", caller);
    }

    private static JSONObject parseContent(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        try {
            // Expects a top-level object with a "content" object. optJSONObject returns null when
            // it is missing or not an object, and the callback then applies nothing.
            return new JSONObject(str).optJSONObject("content");
        } catch (JSONException ex) {
            PingbackLog.error(TAG, ex);
            return null;
        }
    }

    /**
     * Parse single rule that represents in comma-separated values.
     *
     * @param content json object holding the rules
     */
    private static Set<String> parseValueSet(JSONObject content, String ruleKey) {
        // optString yields "" for a missing key, which returns null here.
        String str = content.optString(ruleKey);
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // An inner empty field counts as a value: "a,,b" gives {"a", "", "b"}. Trailing empty
        // fields are dropped by split.
        String[] splits = str.split(",");
        return new HashSet<>(Arrays.asList(splits));
    }

    private static void loadCacheAsync() {
        loading = true;

        // Runs on the misc executor so the file read stays off the caller's thread.
        PingbackExecutorUtil.executeMisc(new Runnable() {
            @Override
            public void run() {
                String rules = null;
                final File file = getCacheFile();
                if (file != null) {
                    rules = FileUtils2.readFile(file);
                }

                if (!TextUtils.isEmpty(rules)) {
                    try {
                        synchronized (CloudControlManager.class) {
                            // Skipped when rules already arrived from the network during the read,
                            // so the older cached rules do not replace them.
                            if (!loaded) {
                                applyRules(new JSONObject(rules), false);
                            }
                        }
                    } catch (JSONException e) {
                        PingbackLog.warn(TAG, e);
                    }
                }

                // Set even when the file is missing or unparsable, so no further load is started.
                loaded = true;
                loading = false;
            }
        });
    }

    /**
     * Returns null when the pingback directory is unavailable; cache reads and writes are then
     * skipped.
     */
    private static File getCacheFile() {
        File dir = FileUtils2.getPingbackDir(ContextHolder.getContext());
        if (dir != null) {
            return new File(dir, "pb_cloud_control");
        }
        return null;
    }

    /**
     * A null rules value is written as "".
     */
    private static void saveCache(final String rules) {
        final File file = getCacheFile();
        if (file != null) {
            FileUtils2.writeFile(rules != null ? rules : "", file);
        }
    }

    /**
     * Returns "" until rules containing storage_prefer have been applied.
     */
    public static String getStoragePrefer() {
        return storagePrefer;
    }

    public static String getUseMmkv() {
        return useMmkv;
    }

    // ============================================================================================== //

    private static class ControlRule {
        final String name;
        final Set<String> values;

        ControlRule(String name, Set<String> values) {
            this.name = name;
            this.values = values;
        }

        /**
         * A value matches only by an exact, case-sensitive equality with one of the rule's values.
         */
        boolean matches(String token) {
            return values != null && values.contains(token);
        }
    }
}
