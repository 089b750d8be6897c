/*
 * Tracks whether the app is visible by counting started activities, and passes every activity and
 * fragment lifecycle event to one shared ApmLifecycleObserver. register builds a single
 * ActivityLifecycleCallbacks object and adds it to the Application. Its start and stop counts
 * drive onAppForeground and onAppBackground, which notify the one AppLifecycleListener given to
 * setListener. A background switch clears sessionActive and schedules a reset on the loop handler
 * thread, so on return the listener learns whether the app came back before that reset ran.
 * setListener works before or after register, because the listener field is read only when a
 * switch happens.
 */
package com.qualafen.crashreporter.core.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.qualafen.crashreporter.core.ApmLifecycleObserver;
import com.qualafen.crashreporter.utils.ApmLogger;

/**
 * 用于检测前后台切换
 */
public class AppSessionMonitor {
    /**
     * Created eagerly with the class, so getInstance never returns null and needs no locking.
     */
    private volatile static AppSessionMonitor instance = new AppSessionMonitor();
    /**
     * Starts true, so the first return to the foreground reports an active session. It is volatile
     * because the reset runnable writes it on the loop handler thread while the activity callbacks
     * read it.
     */
    private volatile boolean sessionActive = true;
    private final Runnable sessionReset = new Runnable() {
        @Override
        public void run() {
            sessionActive = true;
        }
    };
    private ApmLifecycleObserver lifecycleObserver = new ApmLifecycleObserver();
    /**
     * Only one listener is kept: a later setListener replaces the earlier one, and null turns
     * notifications off.
     */
    private AppLifecycleListener listener;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private AppSessionMonitor() {
    }

    public static AppSessionMonitor getInstance() {
        return instance;
    }

    private void onAppBackground(Activity activity) {
        ApmLogger.info("AppSessionMonitor", activity.getClass().getSimpleName() + ":前台->后台");
        if (listener != null) {
            listener.onForegroundToBackground(activity);
        }

        sessionActive = false;
        // Every background switch cancels the pending reset and posts a new 30 s reset, so only
        // the reset from the latest switch sets the flag back to true.
        ThreadHandlers.getLoopHandler().removeCallbacks(sessionReset);
        ThreadHandlers.getLoopHandler().postDelayed(sessionReset, 30000);  // 进入后台30s后重置sessionActive
    }

    private void onAppForeground(Activity activity) {
        ApmLogger.info("AppSessionMonitor", activity.getClass().getSimpleName() + ":后台->前台");
        if (listener != null) {
            // Example: background at 0 s and foreground at 12 s gives false; foreground at 45 s
            // gives true, because the 30 s reset has run.
            listener.onBackgroundToForeground(activity, sessionActive);
        }
    }

    public ApmLifecycleObserver getLifecycleObserver() {
        return lifecycleObserver;
    }

    public void register(Application application) {
        // The callbacks object is built only on the first call and reused afterwards.
        if (lifecycleCallbacks == null) {
            this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                // Starts true because the app is taken to be visible when monitoring begins, so
                // the first activity start raises no foreground event.
                private boolean foreground = true;
                // Counts activities between onStart and onStop. Opening B over A gives 2, and the
                // count falls to 0 only once both have stopped.
                private int activityCount = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    if (activity instanceof LifecycleOwner) {
                        lifecycleObserver.onActivityCreated((LifecycleOwner) activity);
                    }
                    // Passing true also delivers callbacks for fragments nested inside other
                    // fragments.
                    if (activity instanceof FragmentActivity) {
                        ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(lifecycleObserver, true);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // 前后台判断
                    activityCount++;
                    // Only the first start after a background switch counts as a return; starts
                    // while another activity is still started change only the count.
                    if (!foreground) {
                        foreground = true;
                        // 后台->前台
                        onAppForeground(activity);
                    }

                    if(activity instanceof LifecycleOwner) {
                        lifecycleObserver.onActivityStarted((LifecycleOwner)activity);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if(activity instanceof LifecycleOwner) {
                        lifecycleObserver.onActivityResumed((LifecycleOwner)activity);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if(activity instanceof LifecycleOwner) {
                        lifecycleObserver.onActivityPaused((LifecycleOwner)activity);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // 前后台判断
                    activityCount--;
                    // The background event carries the activity that stopped last.
                    if (activityCount == 0) {
                        foreground = false;
                        // 前台->后台
                        onAppBackground(activity);
                    }

                    if(activity instanceof LifecycleOwner) {
                        lifecycleObserver.onActivityStopped((LifecycleOwner)activity);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (activity instanceof LifecycleOwner) {
                        lifecycleObserver.onActivityDestroyed((LifecycleOwner) activity);
                    }
                    // Removes the fragment callbacks added in onActivityCreated, so the destroyed
                    // activity's fragment manager no longer holds the observer.
                    if (activity instanceof FragmentActivity) {
                        ((FragmentActivity) activity).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(lifecycleObserver);
                    }
                }
            };
        }

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void setListener(AppLifecycleListener listener) {
        this.listener = listener;
    }
}
