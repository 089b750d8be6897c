/*
 * Holds an Activity through a WeakReference so it can still be garbage-collected. getActivity
 * returns null after collection and needs setActivity to have been called first.
 */
package org.velreren.video.module.events;

import android.app.Activity;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;

@Keep
public class Lifecycle_Activity {
    private WeakReference<Activity> mActivityRef;

    public Lifecycle_Activity setActivity(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
        return this;
    }

    public Activity getActivity() {
        return mActivityRef.get();
    }

}
