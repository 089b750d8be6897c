/*
 * Exposes the two pingback tables through a content provider whose authority is the app's package
 * name plus ".pingback.provider". Static init registers each table name with a UriMatcher under an
 * integer token and keeps a token-to-name map. Each CRUD method resolves the URI path to a table
 * and forwards to the shared PingbackSQLiteDbHelper, returning null or 0 when the path is not
 * registered. Row counts travel through call(): queryCount packs the selection into a Bundle, call
 * dispatches on the method name to countRows, and the count comes back under the key "query_nums".
 */
package org.velreren.android.pingback.internal.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

public class PingbackContentProvider extends ContentProvider {
    /**
     * Package-private so PingbackDataSource can build table URIs from it; null until init has run
     * in this process.
     */
    static String authority;
    private static Uri baseUri;
    /**
     * Makes init run once per process; later calls keep the first context's package name.
     */
    private static boolean initialized;
    private static final UriMatcher matcher;
    private static final SparseArrayCompat<String> names;

    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        names = new SparseArrayCompat<>(2);
    }

    private PingbackSQLiteDbHelper database;

    /**
     * Returns null for any URI that was not registered, because match yields NO_MATCH (-1) and no
     * name is stored under that key; before init every URI ends up here.
     */
    private String tableName(Uri uri) {
        return names.get(matcher.match(uri));
    }

    private static void addTable(String tableName, int token) {
        matcher.addURI(authority, tableName, token);
        names.put(token, tableName);
    }

    public static void init(Context context) {
        if (initialized) {
            return;
        }
        String packageName = context.getPackageName();
        setAuthority(packageName + ".pingback.provider");
        addTable("pingback_storage", 1);
        addTable("pingback_qos_data", 2);
        initialized = true;
    }

    private static void setAuthority(String value) {
        authority = value;
        baseUri = Uri.parse("content://" + authority);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        database = PingbackSQLiteDbHelper.getInstance(getContext());
        database.open(false);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        String tableName = tableName(uri);
        if (tableName != null) {
            return database.query(tableName, projection, selection, selectionArgs, sortOrder, null);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = tableName(uri);
        if (tableName != null) {
            // The new row id is appended to the caller's URI, so id 7 on .../pingback_storage
            // yields .../pingback_storage/7.
            return ContentUris.withAppendedId(uri, database.insert(tableName, values));
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = tableName(uri);
        if (tableName != null) {
            return database.delete(tableName, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = tableName(uri);
        if (tableName != null) {
            return database.update(tableName, values, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Queries the row count of a table through the provider's call() method.
     */
    public static long queryCount(Context context, String path, String selection, String[] selectionArgs) {
        // Returns -1 without calling the provider when there is no context, no path, or init has
        // not set baseUri in this process.
        if (context == null || TextUtils.isEmpty(path) || baseUri == null) {
            return -1;
        }

        // Extras are sent only with a non-empty selection, so arguments given without a selection
        // are dropped and the provider then passes a null selection.
        Bundle extra = null;
        if (!TextUtils.isEmpty(selection)) {
            extra = new Bundle();
            extra.putString("selection", selection);
            if (selectionArgs != null && selectionArgs.length > 0) {
                extra.putStringArray("args", selectionArgs);
            }
        }

        if (context.getContentResolver() == null) {
            return -1;
        }
        Bundle result = context.getContentResolver().call(baseUri, "query_nums", path, extra);
        // A null reply maps to -1; countRows gives one for an empty table name or a negative
        // count.
        return result != null ? result.getLong("query_nums", -1) : -1;
    }

    private Bundle countRows(String tableName, Bundle extra) {
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }

        String selection = null;
        String[] selectionArgs = null;
        if (extra != null) {
            selection = extra.getString("selection");
            selectionArgs = extra.getStringArray("args");
        }

        long value = database.count(tableName, selection, selectionArgs);

        if (value >= 0) {
            Bundle result = new Bundle();
            result.putLong("query_nums", value);
            return result;
        }

        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("query_nums".equals(method)) {
            return countRows(arg, extras);
        }
        return null;
    }
}
