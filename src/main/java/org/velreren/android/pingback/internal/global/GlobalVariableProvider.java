/*
 * Content provider whose only working entry point is call. A call for METHOD_QUERY_SESSION returns
 * SessionManager's session bundle, and any other method returns null. query, insert, update and
 * delete do nothing and return null or 0, so the provider serves no rows. getContentUri builds the
 * package-specific uri that GlobalSessionSync calls and notifies on.
 */
package org.velreren.android.pingback.internal.global;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.velreren.android.pingback.device.SessionManager;

/**
 * Serves the main process's session data (de, citime, session_seq, sid_update_time) to the
 * other processes of the app. Lives in the main process.
 */
public class GlobalVariableProvider extends ContentProvider {
    static final String METHOD_QUERY_SESSION = "query_session";

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".pingback.global/session");
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (METHOD_QUERY_SESSION.equals(method)) {
            return SessionManager.getSessionBundle();
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
