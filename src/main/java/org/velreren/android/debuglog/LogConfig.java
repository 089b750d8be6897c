/*
 * Holds a log level, an enabled flag and a count behind read-only getters; nothing in the class
 * changes them, so every instance reports Log.VERBOSE, true and 0.
 */
package org.velreren.android.debuglog;

import android.util.Log;

public class LogConfig {
    private int level = Log.VERBOSE;
    private boolean enabled = true;

    private int count = 0;

    public int getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }
}
