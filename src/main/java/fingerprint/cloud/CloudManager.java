/*
 * Fetches the cloud configuration once per process and, on the first success, may turn on touch
 * sampling. requestConfig returns early when cloudConfig is already set. Otherwise it sends a
 * request to the domestic or international switch endpoint with a CloudConfigCallback, which fills
 * dfpConfig and configBytes before calling the inner callback. That callback stores cloudConfig;
 * while touchSetupPending is true it clears the flag and rolls a random number against
 * dynamic_switch. When chosen, it wraps the current activity's window through TouchRegistrar and
 * registers lifecycle callbacks so later activities are wrapped too.
 */
package fingerprint.cloud;

import android.app.Activity;
import android.app.Application;

import fingerprint.CollectionJoiner;

import com.velreren.security.fingerprint.network.CloudConfigBean;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import fingerprint.touch.TouchLifecycleCallbacks;
import fingerprint.touch.TouchRegistrar;
import fingerprint.url.UrlConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Random;

public class CloudManager {
    /**
     * Decrypted Android config text as bytes, written by CloudConfigCallback before the inner
     * callback runs.
     */
    public static byte[] configBytes;
    public static boolean touchSetupPending = true;
    public static CloudConfig cloudConfig;
    /**
     * Config selected from the last response, read here for dynamic_switch and by DfpRetryCallback
     * for its sign IP list.
     */
    public static CloudConfigBean.ContentBean.DfpConfigBean dfpConfig;

    public static void requestConfig() {
        FpDebugLog.log("CloudManager.requestConfig");
        // Only a successful response sets cloudConfig, so after a failure the next call sends the
        // request again.
        if (cloudConfig != null) {
            FpDebugLog.log("Finger:CloudManager---->", "云配已经获取过，直接使用");
            return;
        }
        try {
            FingerPrintHttp.ResultCallback2<CloudConfig> callback = new FingerPrintHttp.ResultCallback2<CloudConfig>() {
                @Override
                public void onSuccess(CloudConfig cloudConfig) {
                    CloudManager.cloudConfig = cloudConfig;
                    // touchSetupPending is switched off on the first successful config, so touch
                    // sampling is set up at most once per process.
                    if (touchSetupPending) {
                        // Sampled by the cloud's dynamic_switch percentage; off when there is no config
                        boolean show = dfpConfig != null && dfpConfig.getDynamic_switch() > new Random().nextInt(100);
                        // The flag is cleared whatever the roll gives, so a process that is not
                        // chosen is never rolled again.
                        CloudManager.setTouchSetupPending(false);
                        // Example: with dynamic_switch 30, nextInt(100) yields 0 to 99 and show is
                        // true for 0 to 29, about 30 percent of processes. A value of 0 or less
                        // never shows, and 100 or more always does.
                        if (show) {
                            TouchRegistrar registrar = TouchRegistrar.InstanceHolder.instance;
                            // When no application is recorded yet, it is fetched via
                            // ActivityThread.currentApplication by reflection. If that fails it
                            // stays null and nothing is registered.
                            if (CollectionJoiner.application == null) {
                                try {
                                    CollectionJoiner.application = (Application) Class.forName("android.app.ActivityThread")
                                            .getMethod("currentApplication").invoke(null, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            Application app = CollectionJoiner.application;
                            if (app != null) {
                                Activity currentActivity = null;
                                // First activity record that is not paused, read from ActivityThread.mActivities
                                try {
                                    Class atClass = Class.forName("android.app.ActivityThread");
                                    Object currentActivityThread = atClass.getMethod("currentActivityThread").invoke(null);
                                    Field activitiesField = atClass.getDeclaredField("mActivities");
                                    activitiesField.setAccessible(true);
                                    // mActivities holds the process's activity records, and the
                                    // map's iteration order decides which unpaused record is taken
                                    // when there are several.
                                    Map activities = (Map) activitiesField.get(currentActivityThread);
                                    if (activities != null) {
                                        for (Object activityRecord : activities.values()) {
                                            Class activityRecordClass = activityRecord.getClass();
                                            Field pausedField = activityRecordClass.getDeclaredField("paused");
                                            pausedField.setAccessible(true);
                                            if (!pausedField.getBoolean(activityRecord)) {
                                                Field activityField = activityRecordClass.getDeclaredField("activity");
                                                activityField.setAccessible(true);
                                                Activity activity = (Activity) activityField.get(activityRecord);
                                                currentActivity = activity;
                                                break;
                                            }
                                        }
                                    }
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                } catch (NoSuchFieldException e) {
                                    e.printStackTrace();
                                }

                                // currentActivity may still be null here. registerTouchCallback
                                // then returns at once, while the lifecycle callback below still
                                // wraps up to pendingCount activities created later.
                                registrar.registerTouchCallback(currentActivity);

                                // The lifecycle callback is created once on the shared registrar
                                // and reused.
                                if (registrar.lifecycleCallback == null) {
                                    registrar.lifecycleCallback = new TouchLifecycleCallbacks(registrar);
                                }
                                app.registerActivityLifecycleCallbacks(registrar.lifecycleCallback);

                            }
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    FpDebugLog.log(message);
                }
            };

            // The endpoint follows the environment, matching the config field that
            // CloudConfigCallback reads from the response.
            String configUrl = UrlConfig.isInternational()
                    ? "https://api.example/fusion/3.0/switch/ext?content=i18_dfp_config&platform_id=1070"
                    : "https://api.example/fusion/3.0/switch/ext?content=dfp_config&platform_id=10";
            CollectionJoiner.request(configUrl, null, new CloudConfigCallback(callback), true);
        } catch (Throwable tr) {
            FpDebugLog.log(tr.getMessage());
        }
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setTouchSetupPending(boolean pending) {
        return CloudManager.touchSetupPending = pending;
    }


}
