/*
 * Deletes the files in the app's cache folder on external storage off the main thread and then, if
 * asked, shows a centered toast with the outcome. doInBackground calls clearCache, and AsyncTask
 * hands its Integer result to onPostExecute, which passes it to showResult. The activity is held
 * weakly, so a finished task does nothing once the activity has been collected.
 */
package com.iqiyi.amoeba.player.cache;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class ClearCacheTask extends AsyncTask {

    WeakReference<Activity> activityRef;
    boolean showToast;

    public ClearCacheTask(WeakReference<Activity> activityRef, boolean showToast) {
        this.activityRef = activityRef;
        this.showToast = showToast;
    }

    @Override
    protected void onPostExecute(Object o) {
        Integer result = (Integer) o;
        showResult(result);
    }

    protected void showResult(Integer result) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // A result of 0, which occurs when the folder is missing or holds only subfolders, shows
        // no toast even when showToast is true.
        if (result > 0) {
            if (showToast) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.play_clear_success), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (result == -1){
            if (showToast) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.play_clear_fail), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return clearCache();
    }

    // Returns 1 when the cache was cleared, -1 on any failure, 0 if there was nothing to do
    protected Integer clearCache(String... params) {
        Integer result = 0;
        try {
            // The path is the external storage root plus /amoeba/.cache/. listFiles returns null
            // if that is not a readable directory, which leaves the result at 0.
            String cacheDir = Environment.getExternalStorageDirectory() + "/" + "amoeba" + "/" + ".cache" + "/";
            File[] files = new File(cacheDir).listFiles();

            if (files != null) {
                if (files.length > 0) {
                    for(File f : files) {
                        // Subfolders are skipped; they are neither deleted nor descended into.
                        if (f.isFile()) {
                            if (!f.delete()) {
                                AlogLogger.error("AMB_PLAY_ClearPlayerCacheAsyncTask", "doInBackground: removed failed: " + f.getAbsolutePath());
                                result = -1;
                            }
                            // Once a failure sets -1 it sticks: for files deleted ok, failed, ok,
                            // the result goes 1, -1, -1.
                            if (result == 0) {
                                AlogLogger.debug("AMB_PLAY_ClearPlayerCacheAsyncTask", "doInBackground: removed success: " + f.getAbsolutePath());
                                result = 1;
                            }
                        }
                    }
                } else {
                    // An empty folder counts as success and yields 1.
                    AlogLogger.debug("AMB_PLAY_ClearPlayerCacheAsyncTask", "doInBackground: removed success: ");
                    result = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
            AlogLogger.error("AMB_PLAY_ClearPlayerCacheAsyncTask", "doInBackground: remove failed with exception: " + e.getMessage());
        }
        return result;
    }
}
