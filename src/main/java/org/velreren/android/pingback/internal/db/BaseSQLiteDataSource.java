/*
 * Base class for data sources that reach one table through the pingback ContentProvider. The
 * constructor initialises the provider with the context and builds the content URI from the
 * provider authority and the table name the subclass supplies. Subclasses send failed operations
 * to handleDatabaseException, which logs and reports each failure and counts them down. Once the
 * count is used up, an IllegalArgumentException clears mDataSourceAvailable.
 */
package org.velreren.android.pingback.internal.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;

/**
 * 数据访问基类
 *
 */
public abstract class BaseSQLiteDataSource {

    private static final String TAG = "PingbackManager.DataSource";
    protected boolean mDataSourceAvailable = true;
    /**
     * 数据库操作失败计数。达到阈值时候认为ContentProvider不可用了。
     */
    private int mContentProviderAccessFailCount = 10;
    protected Context mContext;
    protected Uri mContentUri;

    public BaseSQLiteDataSource(Context context) {
        mContext = context;
        PingbackContentProvider.init(context);
        // getTableName runs here, before the subclass constructor body, so it must not depend on
        // subclass instance fields.
        mContentUri = Uri.parse("content://" + PingbackContentProvider.authority + "/" + getTableName());
    }

    /**
     * Any exception from close is swallowed, so callers can use this in a finally block.
     */
    static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 表名
     */
    protected abstract String getTableName();

    public void close() {
    }

    /**
     * 处理数据库操作异常
     *
     * @param exception 异常信息
     * @param tag       数据库操作类型
     * @param context   可用于反馈异常时参考的数据库操作上下文
     */
    protected void handleDatabaseException(Exception exception, String tag, Object context) {
        PingbackLog.e(TAG, exception);
        // Trace: the first ten failures of any type each decrement and report. An
        // IllegalArgumentException after that sets the source unavailable without reporting. Other
        // exception types keep decrementing and reporting.
        if (exception instanceof IllegalArgumentException && mContentProviderAccessFailCount <= 0) {
            //ContentProvider无法使用
            mDataSourceAvailable = false;
        } else {
            mContentProviderAccessFailCount--;
            PingbackBizExceptionUtils.report(tag, String.valueOf(context), exception, true);
        }
    }
}
