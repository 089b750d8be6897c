/*
 * Tracks whether the app is in the foreground as activities start and stop, and feeds a session
 * timer and foreground/background events to the event dispatcher. On creation, initApp wires up
 * the shared singletons: the session timer's preferences, the static instance, an AmoebaManager,
 * the lifecycle callbacks and a screen-off receiver. It then initializes and starts the service
 * manager. The AmoebaManager is attached to each resumed activity, and it is told it is hidden
 * when the screen turns off or the UI-hidden trim level arrives. Small public methods forward
 * pause, resume and attach to the manager, and build an intent that opens WelcomeActivity as a
 * launcher entry.
 */
package com.iqiyi.amoeba;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.d.b_2;
import android.util.Log;

import com.iqiyi.amoeba.app.ActivityTracker;
import com.iqiyi.amoeba.app.AmoebaManager;
import com.iqiyi.amoeba.core.stats.EventCodes;
import com.iqiyi.amoeba.core.stats.EventDispatcher;
import com.iqiyi.amoeba.core.stats.SessionTimer;
import com.iqiyi.amoeba.core.service.ServiceManager;
import com.iqiyi.amoeba.ui.MainActivity;
import com.iqiyi.amoeba.ui.WelcomeActivity;

public class AppContext extends b_2 {
    private AmoebaManager amoebaManager;
    /**
     * Set in initApp, so callers of getInstance get null until creation has run.
     */
    static AppContext instance = null;
    public static AppContext getInstance(){
        return instance;
    }

    // number of activities currently started; 0 means the app is in the background
    private int startedCount = 0;

    // true until the first activity starts, and again once MainActivity is destroyed
    boolean freshLaunch = true;
    private void registerActivityCallbacks()
    {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                if(activity instanceof MainActivity) {
                    freshLaunch = true;
                }
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                // Each resume records the activity as current and attaches the manager to it, so
                // the manager follows whichever activity is on screen.
                ActivityTracker.getInstance().setCurrentActivity(activity);
                Log.i("AmoebaAppContext", "active activity is " + activity);
                amoebaManager.attach(activity);

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // app comes to the foreground
                if(startedCount == 0) {
                    // A return from the background reports FOREGROUND, while the first start after
                    // launch, or after MainActivity was destroyed, only starts the timer. The
                    // timer takes whole seconds, for example 1712 ms becomes 1.
                    if(!freshLaunch) {
                        SessionTimer.getInstance().start(System.currentTimeMillis()/1000);
                        EventDispatcher.getInstance().report(EventCodes.FOREGROUND);
                    } else {
                        SessionTimer.getInstance().start(System.currentTimeMillis()/1000);
                    }
                    freshLaunch = false;
                }
                ++startedCount;

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // If the last stopped activity is finishing, no BACKGROUND event is reported and
                // end is not called on the timer.
                --startedCount;
                // app goes to the background without being closed
                if(startedCount == 0 && !activity.isFinishing()) {
                    EventDispatcher.getInstance().reportEnd(EventCodes.BACKGROUND);
                    SessionTimer.getInstance().end();
                }
            }

        });
    }

    private void registerScreenOffReceiver() {
        IntentFilter broadcastFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Screen-off is handled the same way as the UI-hidden trim level in
                        // onTrimMemory.
                        amoebaManager.onHidden();
                    }
                },
                broadcastFilter);
    }

    public void attachContext(Context attachView) {
        amoebaManager.attach(attachView);
    }

    public Intent createLauncherIntent() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    public void pauseManager() {
        amoebaManager.pause();
    }

    public void resumeManager() {
        amoebaManager.resume();
    }

    void initApp()
    {
        // Order matters here. The timer gets its preferences and amoebaManager exists before the
        // callbacks and receiver that use both are registered. The instance is set before
        // getInstance is handed to the dispatcher and service manager.
        SessionTimer.getInstance().init(getSharedPreferences(SessionTimer.PREFS_NAME, MODE_PRIVATE));
        instance = this;
        amoebaManager = new AmoebaManager(this);
        registerActivityCallbacks();
        registerScreenOffReceiver();
        EventDispatcher.getInstance().init(getInstance());
        ServiceManager.getInstance().init(getInstance(), amoebaManager);
        ServiceManager.getInstance().start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initApp();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w("AmoebaAppContext", "level is " + level);
        if(level == TRIM_MEMORY_UI_HIDDEN) {
            amoebaManager.onHidden();
        }
    }
}
