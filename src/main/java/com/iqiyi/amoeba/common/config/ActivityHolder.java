/*
 * Process-wide singleton, built once in a static block, that remembers the last Activity given to
 * setActivity. It holds it only weakly, so getActivity returns null before any set or after the
 * Activity is collected; both calls share one lock.
 */
package com.iqiyi.amoeba.common.config;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {

  private static ActivityHolder instance;

  private WeakReference<Activity> activityRef;

  private Object lock = new Object();

  static {
    instance = new ActivityHolder();
  }

  private ActivityHolder() {
  }

  public static ActivityHolder getInstance() {
    return instance;
  }

  public Activity getActivity() {
    Activity activity;
    synchronized (lock) {
      if (activityRef != null) {
        activity = activityRef.get();
      } else
        activity = null;
    }
    return activity;

  }

  public void setActivity(Activity activity) {
    synchronized (lock) {
      activityRef = new WeakReference<>(activity);
    }
  }


}
