/*
 * Decides when the app as a whole, across all its processes, moves between foreground and
 * background, and tells broadcast receivers and listeners. Each process counts its started
 * activities through lifecycle callbacks. On the first start (flag 1), on qualifying resumes (flag
 * 2) and on the last stop (flag 4), it schedules a worker task that reports the process name,
 * count, activity name and flag. The main process applies each report directly in
 * updateProcessActivity, while other processes send it with ContentResolver.update on the
 * "appstatus" URI. updateProcessActivity sums the per-process counts, dispatches foreground when
 * the total rises from zero, and dispatches background when it falls to zero. Foreground dispatch
 * takes two steps: a start records a PendingDispatch, and a later resume on an unlocked screen
 * completes it.
 */
package org.velreren.context.monitor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.sp.CoreExceptionReporter;
import org.velreren.context.QyContext;
import org.velreren.context.exception.ExceptionReporter;
import org.velreren.context.provider.QyContextProvider;
import org.velreren.context.task.TaskExecutor;

public class AppStatusMonitor implements Application.ActivityLifecycleCallbacks {
  private static final String TAG = "AppStatusMonitor";
  public static boolean foreground = false;

  /**
   * Counts started-but-not-stopped activities in this process only.
   */
  private volatile AtomicInteger activityCount = new AtomicInteger(0);
  /**
   * Set false by foreground dispatch and true by background dispatch.
   */
  private boolean inBackground = true;
  /**
   * Cleared on each activity start and whenever the total rises or stays positive. When it is true
   * at the drop to zero, it selects the home-key reason.
   */
  private boolean homeKeyPressed = false;
  private Context appContext;
  /**
   * Sampled on each update and compared with previousScreenState, which is stored after each
   * dispatch or skipped dispatch. The comparison picks a reason and detects a screen that stayed
   * off.
   */
  private ScreenState currentScreenState;
  private ScreenState previousScreenState;
  /**
   * Non-null from a flag-1 foreground transition until the resume that completes it, or until a
   * screen-off skip clears it.
   */
  private PendingDispatch pendingDispatch = null;
  private String processName;
  /**
   * Filled in the main process only: the last reported count for each process name.
   */
  private volatile ConcurrentHashMap<String, Integer> processActivityCounts =
      new ConcurrentHashMap<>();
  /**
   * Iteration works on a snapshot, so the main-thread dispatch loop cannot throw
   * ConcurrentModificationException.
   */
  private CopyOnWriteArrayList<AppStatusListener> listeners =
      new CopyOnWriteArrayList<AppStatusListener>();
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * label is what toString returns, so log lines show readable states.
   */
  enum ScreenState {
    SCREEN_OFF("screen off"), SCREEN_ON_LOCKED("screen on locked"),
    SCREEN_ON_UNLOCK("screen on unlocked");

    String label;

    ScreenState(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  public interface AppStatusListener {
    /**
     * callback method for APP entering foreground
     */
    void onEnterForeground(String reason, String activityClassName);

    /**
     * callback method for APP entering background
     */
    void onEnterBackground(String reason);
  }

  static class PendingDispatch {
    String reason;
    String activityName;
  }

  /**
   * The JVM initializes Holder, and with it the single instance, on the first getInstance call.
   */
  private static class Holder {
    private static final AppStatusMonitor INSTANCE =
        new AppStatusMonitor();
  }

  public static AppStatusMonitor getInstance() {
    return Holder.INSTANCE;
  }

  AppStatusMonitor() {
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    DebugLog.debug(TAG, "activity onCreated(): " + activity.getClass()
        .getName());
  }

  @Override
  public void onActivityStarted(Activity activity) {
    int cnt;

    // Only the start that moves the count up from 0 schedules a flag-1 report; later starts just
    // increment.
    if (activityCount.get() == 0) {
      cnt = activityCount.addAndGet(1);
      // one activity started
      scheduleSyncActivityInfo(activity, 1);
    } else {
      cnt = activityCount.addAndGet(1);
    }

    homeKeyPressed = false;
    DebugLog.debug(TAG,
        "activity onStarted(): " + activity.getClass().getName() + ", count=" + cnt);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    int cnt = activityCount.get();
    // Secondary processes report a resume only while the count is at most 2. For example, a third
    // activity stacked in such a process resumes without a report.
    if (QyContext.isMainProcess(activity)) {
      scheduleSyncActivityInfo(activity, 2);
    } else {
      if (cnt <= 2) {
        scheduleSyncActivityInfo(activity, 2);
      }
    }
    DebugLog.debug(TAG,
        "activity onResumed(): " + activity.getClass().getName() + ", resume count=" + cnt);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    DebugLog.debug(TAG, "activity onPaused(): " + activity.getClass().getName());
  }

  @Override
  public void onActivityStopped(Activity activity) {
    int cnt = activityCount.get();
    // A stop that arrives with the count already at 0 is logged and not decremented, so the count
    // never goes negative.
    if (cnt == 0) {
      DebugLog.warn(TAG, "activity onStopped(): activity cnt already zero");
    } else {
      cnt = activityCount.decrementAndGet();
      // Only the last stop, the one that brings the count to 0, reports flag 4.
      if (cnt == 0) {
        scheduleSyncActivityInfo(activity, 4);
      }
    }
    DebugLog.debug(TAG,
        "activity onStopped(): " + activity.getClass().getName() + ", count=" + cnt);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    DebugLog.debug(TAG,
        "activity onActivitySaveInstanceState(): " + activity.getClass().getName());
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    DebugLog.debug(TAG,
        "activity onActivityDestroyed(): " + activity.getClass().getName());
  }

  /**
   * Sums every process that has reported; a process that never reported counts as 0.
   */
  private int totalActivityCount() {
    int cnt = 0;
    int value2;
    for (Map.Entry<String, Integer> processCnt : processActivityCounts.entrySet()) {
      value2 = processCnt.getValue();
      cnt += value2;
    }
    return cnt;
  }

  /**
   * updates the activity count of a process and dispatches foreground/background changes
   */
  synchronized
  public void updateProcessActivity(Context context, final ContentValues values) {
    // activity_cnt and activity_flag must be present, because their Integer values are unboxed.
    String process = values.getAsString("process");
    int cnt = values.getAsInteger("activity_cnt");
    String activityName = values.getAsString("activity_name");
    int activityFlag = values.getAsInteger("activity_flag");

    DebugLog.verbose(TAG, "updateProcessActivity called");

    // previous is taken before the put so the totals before and after this report can be compared.
    // For example, main at 0 and process B reporting 1 gives previous 0 and current 1, which takes
    // the foreground branch.
    int previous = totalActivityCount();

    processActivityCounts.put(process, cnt);
    int current = totalActivityCount();

    // Lazily set to the application context, falling back to the given context.
    if (appContext == null) {
      Context c = context.getApplicationContext();
      appContext = c != null ? c : context;
    }
    currentScreenState = computeScreenState(appContext);

    String reason = "unknown reason";
    // reason stays "unknown reason" unless the screen went from off or locked to unlocked.
    if (previous == 0 && current > previous) {
      homeKeyPressed = false;
      if ((ScreenState.SCREEN_OFF == previousScreenState
          || ScreenState.SCREEN_ON_LOCKED == previousScreenState)
          && ScreenState.SCREEN_ON_UNLOCK == currentScreenState) {
        reason = "screen on, user unlock the screen";
      }

      // When the screen was and still is off or locked, no foreground is dispatched. The pending
      // dispatch is dropped, and the state is kept for the next comparison.
      if (!isScreenOff()) {
        dispatchEnterForeground(reason, activityName, activityFlag);
      } else {
        pendingDispatch = null;
        previousScreenState = currentScreenState;
        DebugLog.warn(TAG, "always screen off, illegal state, do not dispatchEnterForeground");
      }
    } else if (current == 0 && current < previous) {
      // The home-key reason takes precedence over the lock reason.
      if (homeKeyPressed) {
        reason = "home key pressed by user";
      } else {
        if (ScreenState.SCREEN_ON_UNLOCK == previousScreenState
            && (ScreenState.SCREEN_OFF == currentScreenState
            || ScreenState.SCREEN_ON_LOCKED == currentScreenState)) {
          reason = "screen off, user lock the screen";
        }
      }
      // Same screen-off guard as the foreground branch; storing the state lets a later unlock be
      // detected.
      if (!isScreenOff()) {
        dispatchEnterBackground(reason);
      } else {
        previousScreenState = currentScreenState;
        DebugLog.warn(TAG, "always screen off, illegal state, do not dispatchEnterBackground");
      }
    } else if (current > 0) {
      // Reached when the total stayed positive, and this is where a resume completes the pending
      // foreground. For example, the first start sets the pending dispatch as the total goes 0→1,
      // then that activity's flag-2 report, with the total at 1→1, dispatches it.
      if (isPendingForegroundReady(activityFlag)) {
        dispatchEnterForeground(pendingDispatch.reason, activityName, activityFlag);
      }

      homeKeyPressed = false;
    }
  }

  /**
   * All three must hold: a pending dispatch, a resume report and an unlocked screen. A resume on a
   * locked screen leaves the pending dispatch for a later resume.
   */
  private boolean isPendingForegroundReady(int activityFlag) {
    return pendingDispatch != null
        && activityFlag == 2
        && ScreenState.SCREEN_ON_UNLOCK == currentScreenState;
  }

  /**
   * True only when both the stored state and the fresh state are off or locked.
   */
  private boolean isScreenOff() {
    return (ScreenState.SCREEN_OFF == previousScreenState
        || ScreenState.SCREEN_ON_LOCKED == previousScreenState)
        && (ScreenState.SCREEN_OFF == currentScreenState
        || ScreenState.SCREEN_ON_LOCKED == currentScreenState);
  }

  /**
   * Runs the report through TaskExecutor instead of the lifecycle callback. updateProcessActivity
   * and dispatch may therefore run on a worker thread, and the synchronized updateProcessActivity
   * serializes those calls.
   */
  private void scheduleSyncActivityInfo(final Activity activity, final int activityFlag) {
    TaskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        syncActivityInfo(activity, activityFlag);
      }
    }, "AppStatusMonitor-syncActivityInfo");
  }

  private void syncActivityInfo(Activity activity, int activityFlag) {
    // The count is read when the task runs, not when it was scheduled, so a quick start followed
    // by a stop can report 0.
    int cnt = activityCount.get();
    if (appContext == null) {
      Context c = activity.getApplicationContext();
      if (c != null) {
        appContext = c;
      } else {
        appContext = activity;
      }
    }
    // Resolved once and reused as this process's key in the count map.
    if (processName == null) {
      processName = currentProcessName(appContext);
    }
    ContentResolver resolver = appContext.getContentResolver();
    Uri uri = QyContextProvider.buildUri(appContext, "appstatus");
    ContentValues values = new ContentValues();
    values.put("process", processName);
    values.put("activity_cnt", cnt);
    values.put("activity_name", activity.getClass().getName());
    values.put("activity_flag", activityFlag);

    // The main process applies the values in place; others send them through the resolver, and an
    // IllegalArgumentException from update is ignored.
    if (QyContext.isMainProcess(activity)) {
      updateProcessActivity(activity, values);
    } else {
      try {
        resolver.update(uri, values, null, null);
      } catch (IllegalArgumentException e) {
      }
    }
  }

  /**
   * Looks for this pid among the running processes. If it is not found, or the service or list is
   * missing, the pid as a string serves as the name.
   */
  private static String currentProcessName(Context context) {
    int pid = android.os.Process.myPid();
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null) {
      List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
      if (infos != null) {
        for (ActivityManager.RunningAppProcessInfo info : infos) {
          if (info.pid == pid && info.processName != null) {
            return info.processName;
          }
        }
      }
    }
    return String.valueOf(pid);
  }

  /**
   * Runs inline on the main thread. Elsewhere it posts to the front of the main queue, so
   * listeners run before messages already queued.
   */
  private void runOnMain(Runnable r) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      r.run();
    } else {
      mainHandler.postAtFrontOfQueue(r);
    }
  }

  /**
   * dispatch entering foreground
   */
  private void dispatchEnterForeground(final String reason, final String activityName,
                                       int activityFlag) {
    // A flag-1 call only records the reason and activity name, and returns without notifying
    // anyone.
    if (activityFlag == 1) {
      // the activity has only started, wait for it to resume before dispatching
      pendingDispatch = new PendingDispatch();
      pendingDispatch.reason = reason;
      pendingDispatch.activityName = activityName;
      return;
    } else if (pendingDispatch == null
        || activityFlag != 2) {
      // Any flag other than 2, or a resume with nothing pending, dispatches nothing.
      DebugLog.verbose(TAG, "no pending result or not in resume");
      return;
    }

    inBackground = false;
    DebugLog.info(TAG,
        "dispatchEnterForeground reason=" + reason +
            ", homekey: " + homeKeyPressed + ", screen state: " + currentScreenState +
            ", activityName: " + activityName);

    Intent intent = new Intent("org.velreren.video.action.ENTER_FOREGROUND");
    intent.putExtra("reason", reason);

    // The broadcast goes out on the calling thread. Listeners are called on the main thread, and
    // each failure is reported without stopping the others.
    sendAppBroadcast(intent);
    runOnMain(new Runnable() {
      @Override
      public void run() {
        for (AppStatusListener listener : listeners) {
          if (listener != null) {
            try {
              listener.onEnterForeground(reason, activityName);
            } catch (Exception e) {
              CoreExceptionReporter.report(e);
            }
          }
        }
      }
    });
    // Cleared so a later resume cannot dispatch foreground again. The screen state is then stored
    // as the baseline for the next transition.
    pendingDispatch = null;

    previousScreenState = computeScreenState(appContext);
  }

  private void dispatchEnterBackground(final String reason) {
    // Unlike foreground, background is dispatched immediately, with no pending step.
    inBackground = true;
    DebugLog.info(TAG,
        "dispatchEnterBackground reason=" + reason + ", homekey: " + homeKeyPressed
            + ", screen state: " + currentScreenState);

    Intent intent = new Intent("org.velreren.video.action.ENTER_BACKGROUND");
    intent.putExtra("reason", reason);

    sendAppBroadcast(intent);
    runOnMain(new Runnable() {
      @Override
      public void run() {
        // dispatch enter background
        for (AppStatusListener listener : listeners) {
          if (listener != null) {
            try {
              listener.onEnterBackground(reason);
            } catch (Exception e) {
              CoreExceptionReporter.report(e);
            }
          }
        }
      }
    });

    // set screen state
    previousScreenState = computeScreenState(appContext);
  }

  /**
   * isInteractive is used above KitKat and isScreenOn otherwise; a failure or a missing
   * PowerManager counts as screen on. With the screen on, a restricted keyguard means locked, and
   * a missing KeyguardManager counts as unlocked.
   */
  private ScreenState computeScreenState(Context context) {
    boolean screenOn = true;
    ScreenState screenState;
    PowerManager localPowerManager =
        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (localPowerManager != null) {
      try {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
          screenOn = localPowerManager.isInteractive();
        } else {
          screenOn = localPowerManager.isScreenOn();
        }
      } catch (RuntimeException e) {
        ExceptionReporter.report(e);
      }
    }

    if (!screenOn) {
      screenState = ScreenState.SCREEN_OFF;
    } else {
      KeyguardManager localKeyguardManager =
          (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      if (localKeyguardManager != null) {
        if (localKeyguardManager.inKeyguardRestrictedInputMode()) {
          screenState = ScreenState.SCREEN_ON_LOCKED;
        } else {
          screenState = ScreenState.SCREEN_ON_UNLOCK;
        }
      } else {
        screenState = ScreenState.SCREEN_ON_UNLOCK;
      }
    }

    return screenState;
  }

  private void sendAppBroadcast(Intent intent) {
    try {
      // Failures are printed and swallowed, so dispatch still goes on to the listeners.
      appContext.sendBroadcast(intent);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

}
