/*
 * Serves as the base for table-backed pingback stores. The constructor makes sure the provider
 * authority is set and builds the table's content URI from the subclass's table name. The static
 * helpers read cursor columns with fallbacks. onError logs, reports and counts failures, and can
 * mark the source unavailable through the available flag.
 */
package org.velreren.android.pingback.internal.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;
import org.velreren.android.pingback.internal.log.PingbackLog;

/**
 * Pingback Data Source
 */
public abstract class PingbackDataSource {
    protected Context context;
    protected Uri uri;
    protected boolean available = true;

    private int errorCount = 10;

    public PingbackDataSource(Context context) {
        this.context = context;
        PingbackContentProvider.init(context);
        // getTableName is called from the base constructor, before subclass field initializers
        // run, so its result must not depend on subclass instance fields.
        this.uri = Uri.parse("content://" + PingbackContentProvider.authority + "/" + getTableName());
    }

    protected abstract String getTableName();

    protected void onError(Throwable throwable, String tag, Object object) {
        PingbackLog.error("PingbackManager.DataSource", throwable);
        // The count starts at 10, so the first ten errors are each reported. Once it has reached
        // 0, an IllegalArgumentException sets available to false without reporting, while any
        // other throwable is still reported and pushes the count below 0.
        if (throwable instanceof IllegalArgumentException && errorCount <= 0) {
            available = false;
            return;
        }
        errorCount--;
        PingbackBizExceptionUtils.report(tag, String.valueOf(object), throwable, true);
    }

    static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns the default for a SQL NULL or when the cursor throws IllegalStateException. That
     * exception is logged both unconditionally and through the enabled-gated error log, and other
     * exceptions propagate. The getters below follow the same pattern.
     */
    static long getLongOrDefault(Cursor cursor, int columnIndex, long defaultValue) {
        try {
            if (!cursor.isNull(columnIndex)) {
                return cursor.getLong(columnIndex);
            }
        } catch (IllegalStateException e) {
            PingbackLog.logError("PingbackManager.DataSource", e);
            PingbackLog.error("PingbackManager.DataSource", e);
        }
        return defaultValue;
    }

    static int getIntOrDefault(Cursor cursor, int columnIndex, int defaultValue) {
        try {
            if (!cursor.isNull(columnIndex)) {
                return cursor.getInt(columnIndex);
            }
        } catch (IllegalStateException e) {
            PingbackLog.logError("PingbackManager.DataSource", e);
            PingbackLog.error("PingbackManager.DataSource", e);
        }
        return defaultValue;
    }

    static String getStringOrDefault(Cursor cursor, int columnIndex, String defaultValue) {
        try {
            if (!cursor.isNull(columnIndex)) {
                return cursor.getString(columnIndex);
            }
        } catch (IllegalStateException e) {
            PingbackLog.logError("PingbackManager.DataSource", e);
            PingbackLog.error("PingbackManager.DataSource", e);
        }
        return defaultValue;
    }

    static byte[] getBlobOrNull(Cursor cursor, int columnIndex) {
        try {
            if (!cursor.isNull(columnIndex)) {
                return cursor.getBlob(columnIndex);
            }
        } catch (IllegalStateException e) {
            PingbackLog.logError("PingbackManager.DataSource", e);
            PingbackLog.error("PingbackManager.DataSource", e);
        }
        return null;
    }
}
