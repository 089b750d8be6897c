/*
 * Shared touch-sampling state: a five-entry BoundedList of touch sizes and a flag that stops
 * sampling once the list is full. loadTouchDetail reads the saved result under touch_detail,
 * defaulting to null when none is stored.
 */
package fingerprint.touch;

import android.content.Context;

import app.fingerprint.device.BoundedList;
import fingerprint.store.prefs.PrefsStore;

public class TouchStore {
    public static BoundedList<Float> touchSizes = new BoundedList<Float>(5);
    public static boolean touchEnabled = true;

    public static String loadTouchDetail(Context context) {
        return PrefsStore.instance.get(context, "touch_detail", null);
    }
}
