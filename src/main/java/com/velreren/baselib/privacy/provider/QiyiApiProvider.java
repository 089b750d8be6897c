/*
 * Routes reads of device identifiers, network and location values, clipboard contents and
 * installed-app lists through a content provider, so callers ask for them by URI instead of
 * calling PrivacyApi2 directly. A caller passes a command such as "string/getPhImeIndex?index=1"
 * to obtainData. It builds a content URI under the app package plus ".qyapi", matches it against
 * the shared static UriMatcher, and then takes one of two paths. String commands query the
 * provider for a one-cell cursor; clipboard and installed-list commands invoke call() with a
 * method name. The provider side answers query with a single-row MatrixCursor filled from a
 * PrivacyApi2 getter, and answers call with a Bundle holding the getter's result under "result".
 * The matcher must be filled by initUriMatcher before any match, which both obtainData and
 * onCreate ensure.
 */
package com.velreren.baselib.privacy.provider;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velreren.baselib.privacy.PrivacyApi2;

import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.sp.CoreExceptionReporter;

/**
 * Serves the lookups as a ContentProvider and also holds the static client helper obtainData, so
 * both sides share one matcher and one set of command codes.
 */
public class QiyiApiProvider extends ContentProvider {

    private static final String logTag = "PrivacyApi_" + QiyiApiProvider.class.getSimpleName();

    /**
     * Codes returned by uriMatcher; each path prefix (string, pmclip, pmdes, inspkg, insali) maps
     * to one code, and anything unmatched yields -1, which no switch below handles.
     */
    private static final int URI_MATCHER_DEFAULT_CODE = -1,
            URI_MATCHER_STRING_TYPE = 1,
            URI_MATCHER_CLIPBOARD_TYPE = 2,
            URI_MATCHER_CLIPDESCRIPTION_TYPE = 3,
            URI_MATCHER_INSTALLPKG_TYPE = 4,
            URI_MATCHER_INSTALLALI_TYPE = 5;
    /**
     * Shared by the provider's query and by obtainData on the caller side; entries are added once
     * by initUriMatcher and never removed.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(URI_MATCHER_DEFAULT_CODE);
    // limits the number of concurrent lookups through the provider
    private static final Semaphore concurrencySemaphore = new Semaphore(10);
    /**
     * Volatile so the early return in initUriMatcher sees the flag written by another thread; the
     * method itself is synchronized, so registration still happens only once per process.
     */
    private static volatile boolean uriMatcherReady = false;

    /**
     * Registers the five path patterns under "<package>.qyapi". The "*" in each pattern matches
     * exactly one path segment, so "string/getPhMac" matches code 1 while "string/a/b" falls
     * through to -1.
     */
    private static synchronized void initUriMatcher(Context context) {
        if (uriMatcherReady)
            return;

        // Only reached with a null context through onCreate, since obtainData returns early on
        // null; the authority is then built from the fixed fallback package name instead.
        String packageName = context != null ? context.getPackageName() : "com.velreren.video";
        String authorityValue = packageName + ".qyapi";
        uriMatcher.addURI(authorityValue, "string/*", URI_MATCHER_STRING_TYPE);
        uriMatcher.addURI(authorityValue, "pmclip/*", URI_MATCHER_CLIPBOARD_TYPE);
        uriMatcher.addURI(authorityValue, "pmdes/*", URI_MATCHER_CLIPDESCRIPTION_TYPE);
        uriMatcher.addURI(authorityValue, "inspkg/*", URI_MATCHER_INSTALLPKG_TYPE);
        uriMatcher.addURI(authorityValue, "insali/*", URI_MATCHER_INSTALLALI_TYPE);

        // Set last, after all addURI calls, so a reader that sees true also sees a fully populated
        // matcher.
        uriMatcherReady = true;
    }

    /**
     * The command is appended verbatim, so any query string in it (for example "?flag=0") becomes
     * part of the parsed URI and is readable with getQueryParameter.
     */
    public static Uri buildUri(Context context, String cmd) {
        return Uri.parse("content://" + context.getPackageName() + ".qyapi" + "/" + cmd);
    }

    /**
     * Returns a value whose runtime type depends on the command: a String for string/ commands,
     * ClipData for pmclip, ClipDescription for pmdes, and a List of PackageInfo or ApplicationInfo
     * for inspkg and insali. Because the cast to T is unchecked, a mismatch surfaces as a
     * ClassCastException where the caller stores the result. Returns null when the context is
     * null, the command is unmatched, or every lookup path fails.
     */
    public static <T> T obtainData(Context context, String command) {
        if (null == context) {
            return null;
        }
        // Needed here because the caller's process may match URIs before any provider onCreate has
        // filled the matcher in it.
        initUriMatcher(context);
        Uri uri = buildUri(context, command);
        DebugLog.infoArgs(logTag, "obtain:", command, " uri:", uri);
        T t = null;
        Cursor cursor = null;
        boolean acquired = false;
        try {
            // Caps concurrent lookups at 10; an interrupt while waiting throws
            // InterruptedException into the outer catch, leaving acquired false so nothing is
            // released.
            concurrencySemaphore.acquire();
            acquired = true;
            ContentResolver contentResolver = context.getContentResolver();
            // Matching happens locally only to pick the access path; the provider matches the same
            // URI again on its side.
            int code = uriMatcher.match(uri);
            DebugLog.infoArgs(logTag, "match:", code, " uri:", uri);
            switch (code) {
                // String commands go through query; the value is read from the cursor after the
                // switch, not here.
                case URI_MATCHER_STRING_TYPE:
                    cursor = queryCursor(contentResolver, uri);
                    break;
                case URI_MATCHER_CLIPBOARD_TYPE:
                    DebugLog.verbose(logTag, "get clip data");
                    Bundle in = new Bundle();
                    t = null;
                    try {
                        // The empty string is passed as arg; the provider ignores it for this
                        // method and replies with the clipboard under "result", or null if
                        // unavailable.
                        Bundle out = context.getContentResolver().call(uri, "getPhPmClip", "", in);
                        if (out != null) {
                            // The class loader is set before getParcelable so the Bundle can
                            // unmarshal the ClipData it carries.
                            out.setClassLoader(ClipData.class.getClassLoader());
                            t = (T) out.getParcelable("result");
                        }
                    } catch (Exception e) {
                        CoreExceptionReporter.report(e);
                    }
                    // Falls back to reading the clipboard in-process when the provider call threw,
                    // returned no Bundle or held no result.
                    if (t == null) t = (T) PrivacyApi2.getPrimaryClip2(context);
                    break;
                case URI_MATCHER_CLIPDESCRIPTION_TYPE:
                    DebugLog.verbose(logTag, "get clip description");
                    Bundle in2 = new Bundle();
                    t = null;
                    try {
                        Bundle out = context.getContentResolver().call(uri, "getPhPmDes", "", in2);
                        if (out != null) {
                            out.setClassLoader(ClipDescription.class.getClassLoader());
                            t = (T) out.getParcelable("result");
                        }
                    } catch (Exception e) {
                        CoreExceptionReporter.report(e);
                    }
                    if (t == null) t = (T) PrivacyApi2.getPrimaryClipDescription2(context);
                    break;
                case URI_MATCHER_INSTALLPKG_TYPE:
                    DebugLog.verbose(logTag, "get install pkgs");
                    // The "flag" query parameter travels to the provider as the call's arg string,
                    // where it is parsed as an int.
                    String packagesFlag = uri.getQueryParameter("flag");
                    List<PackageInfo> installedPackages = null;
                    try {
                        Bundle out = context.getContentResolver().call(uri, "getPhInsPkg", packagesFlag, new Bundle());
                        if (out != null) {
                            out.setClassLoader(PackageInfo.class.getClassLoader());
                            Parcelable[] parcelables = out.getParcelableArray("result");
                            // Converts the untyped Parcelable[] into a typed array; a null array
                            // or an element of another type throws here, is reported, and leaves
                            // the list null so the fallback below runs.
                            PackageInfo[] array = Arrays.copyOf(parcelables, parcelables.length, PackageInfo[].class);
                            installedPackages = Arrays.asList(array);
                        }
                    } catch (Exception e) {
                        CoreExceptionReporter.report(e);
                    }
                    // The fallback parses "flag" again; a missing or non-numeric flag throws
                    // NumberFormatException, which is reported and leaves the result null.
                    if (installedPackages == null) {
                        try {
                            installedPackages = PrivacyApi2.getInstalledPackages2(context, Integer.parseInt(uri.getQueryParameter("flag")));
                        } catch (Exception e) {
                            CoreExceptionReporter.report(e);
                        }
                    }
                    // Arrays.asList yields a fixed-size list view, so callers receiving the
                    // provider's result cannot add to or remove from it.
                    t = (T) installedPackages;
                    break;
                case URI_MATCHER_INSTALLALI_TYPE:
                    DebugLog.verbose(logTag, "get install applications");
                    String applicationsFlag = uri.getQueryParameter("flag");
                    List<ApplicationInfo> installedApplications = null;
                    try {
                        Bundle out = context.getContentResolver().call(uri, "getPhInsAli", applicationsFlag, new Bundle());
                        if (out != null) {
                            out.setClassLoader(ApplicationInfo.class.getClassLoader());
                            Parcelable[] parcelables = out.getParcelableArray("result");
                            ApplicationInfo[] array = Arrays.copyOf(parcelables, parcelables.length, ApplicationInfo[].class);
                            installedApplications = Arrays.asList(array);
                        }
                    } catch (Exception e) {
                        CoreExceptionReporter.report(e);
                    }
                    if (installedApplications == null) {
                        try {
                            installedApplications = PrivacyApi2.getInstalledApplications2(context, Integer.parseInt(uri.getQueryParameter("flag")));
                        } catch (Exception e) {
                            CoreExceptionReporter.report(e);
                        }
                    }
                    t = (T) installedApplications;
                    break;
            }
            // Only the string case leaves a cursor; the other cases keep it null, so this block
            // never overwrites their result.
            if (hasFirstRow(cursor)) {
                String columnName = uri.getLastPathSegment();
                DebugLog.verbose(logTag, "columnName=", columnName);
                if (!TextUtils.isEmpty(columnName)) {
                    // The provider names its single column after the URI's last segment, so the
                    // same segment finds it here; for "string/getPhIme" the column is "getPhIme".
                    // A missing column gives index -1 and getString throws into the outer catch.
                    t = (T) cursor.getString(cursor.getColumnIndex(columnName));
                    DebugLog.verbose(logTag, "obtain ret=", t);
                }
            }
        } catch (Exception e) {
            // Restores the interrupt flag swallowed when acquire was interrupted, so callers up
            // the stack can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            CoreExceptionReporter.report(e);
            DebugLog.error(logTag, "obtain error:", command);
        } finally {
            // The cursor is closed in finally so it is released even when reading its value threw.
            if(cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    CoreExceptionReporter.report(e);
                }
            }
            // Release only when acquire succeeded; releasing after an interrupted acquire would
            // raise the permit count above 10.
            if (acquired) {
                concurrencySemaphore.release();
            }
        }

        // Logging only; the null or non-null result is returned unchanged either way.
        if (t == null) {
            DebugLog.error(logTag, command + ": ret is null");
        } else {
            DebugLog.infoArgs(logTag, command + ": ret is ", t);
        }
        return t;
    }

    /**
     * Turns failures of the resolver query into a reported null, which hasFirstRow then treats as
     * no row.
     */
    private static Cursor queryCursor(ContentResolver contentResolver, Uri uri) {
        try {
            return contentResolver.query(uri, null, null, null, null);

        } catch (NullPointerException e) {
            CoreExceptionReporter.report(e);

        } catch (SecurityException e) {
            CoreExceptionReporter.report(e);

        } catch (RuntimeException e) {
            CoreExceptionReporter.report(e);
        }
        return null;
    }

    /**
     * Treats a null cursor, an empty cursor or one that throws on moveToFirst alike as having no
     * value to read.
     */
    private static boolean hasFirstRow(Cursor cursor) {
        if (cursor == null)
            return false;

        try {
            return cursor.moveToFirst();

        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Fills the matcher as the provider starts, so query can match incoming URIs without relying
     * on the caller-side helper having run in this process.
     */
    @Override
    public boolean onCreate() {
        initUriMatcher(getContext());
        return true;
    }

    /**
     * Dispatches on the path prefix to a builder that returns a one-row, one-column cursor, or
     * null for unmatched or unknown commands.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case URI_MATCHER_STRING_TYPE:
                DebugLog.verbose(logTag, "query get string info, uri=", uri);
                cursor = buildStringCursor(getContext(), uri);
                break;
            case URI_MATCHER_CLIPBOARD_TYPE:
                DebugLog.verbose(logTag, "query get pmclip info, uri=", uri);
                cursor = buildPmClipCursor(getContext(), uri);
                break;
            case URI_MATCHER_CLIPDESCRIPTION_TYPE:
                DebugLog.verbose(logTag, "query get pmdes info, uri=", uri);
                cursor = buildPmDesCursor(getContext(), uri);
                break;
            case URI_MATCHER_INSTALLPKG_TYPE:
                DebugLog.verbose(logTag, "query get inspkg info, uri=", uri);
                cursor = buildInsPkgCursor(getContext(), uri);
                break;
            case URI_MATCHER_INSTALLALI_TYPE:
                DebugLog.verbose(logTag, "query get insali info, uri=", uri);
                cursor = buildInsAliCursor(getContext(), uri);
                break;
            default:
                break;
        }
        return cursor;
    }

    /**
     * Compares the full path minus its leading slash against fixed commands, calling one
     * PrivacyApi2 getter per command and placing its value in the single cell.
     */
    private Cursor buildStringCursor(Context context, Uri uri) {
        String path = uri.getPath();
        // getPath returns "/string/getPhIme" for a content URI; stripping the slash gives
        // "string/getPhIme" to compare with the command literals.
        if (path.length() > 0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        Cursor cursor = null;
        DebugLog.verbose(logTag, "uri=", uri, ", path=", path);
        String columnName = uri.getLastPathSegment();
        // The row is created before the command is known; an unknown command returns null, so the
        // half-built cursor is never handed out.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{columnName});
        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
        if ("string/getPhDevId".equals(path)) {
            rowBuilder.add(PrivacyApi2.getDeviceId(context));

        } else if ("string/getDeviceIdIndex".equals(path)) {
            // The index defaults to 0 when the "index" parameter is missing or not a number;
            // parseInt(null) throws NumberFormatException, which is reported before the getter
            // runs with 0.
            int index = 0;
            String deviceIndex = uri.getQueryParameter("index");
            try {
                index = Integer.parseInt(deviceIndex);
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
            }
            rowBuilder.add(PrivacyApi2.getDeviceIdForSlot(context, index));

        } else if ("string/getPhDevSoftwareVersion".equals(path)) {
            rowBuilder.add(PrivacyApi2.getDeviceSoftwareVersion(context));

        } else if ("string/getPhIme".equals(path)) {
            rowBuilder.add(PrivacyApi2.getImei(context));

        } else if ("string/getPhImeIndex".equals(path)) {
            int index = 0;
            String deviceIndex = uri.getQueryParameter("index");
            try {
                index = Integer.parseInt(deviceIndex);
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
            }
            rowBuilder.add(PrivacyApi2.getImeiForSlot(context, index));

        } else if ("string/getPhLineNum".equals(path)) {
            rowBuilder.add(PrivacyApi2.getLine1Number(context));

        } else if ("string/getPhMei".equals(path)) {
            rowBuilder.add(PrivacyApi2.getMeid(context));

        } else if ("string/getPhMeiIndex".equals(path)) {
            int index = 0;
            String deviceIndex = uri.getQueryParameter("index");
            try {
                index = Integer.parseInt(deviceIndex);
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
            }
            rowBuilder.add(PrivacyApi2.getMeidForSlot(context, index));

        } else if ("string/getPhSimSerialNum".equals(path)) {
            rowBuilder.add(PrivacyApi2.getSimSerialNumber(context));

        } else if ("string/getPhSubId".equals(path)) {
            rowBuilder.add(PrivacyApi2.getSubscriberId(context));

        } else if ("string/getPhSubIdIndex".equals(path)) {
            int index = 0;
            String deviceIndex = uri.getQueryParameter("index");
            try {
                index = Integer.parseInt(deviceIndex);
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
            }
            rowBuilder.add(PrivacyApi2.getSubscriberIdForSlot(context, index));

        } else if ("string/getPhVoiceMailNum".equals(path)) {
            rowBuilder.add(PrivacyApi2.getVoiceMailNumber(context));

        } else if ("string/getPhWifiMac".equals(path)) {
            rowBuilder.add(PrivacyApi2.getWifiMacAddress(context));

        } else if ("string/getPhAndId".equals(path)) {
            rowBuilder.add(PrivacyApi2.getAndroidId(context));

        } else if ("string/getPhMac".equals(path)) {
            // A SocketException from the lookup is reported and the cell holds the empty string
            // instead of a MAC address.
            String interfaceName = uri.getQueryParameter("interfaceName");
            String mac = "";
            try {
                mac = PrivacyApi2.getMacAddressStub(interfaceName);
            } catch (SocketException e) {
                CoreExceptionReporter.report(e);
            }
            rowBuilder.add(mac);

        } else if ("string/getPhWhiteMac".equals(path)) {
            String interfaceName = uri.getQueryParameter("interfaceName");
            String mac = "";
            try {
                mac = PrivacyApi2.getMacAddressByInterface(interfaceName);
            } catch (SocketException e) {
                CoreExceptionReporter.report(e);
            }
            rowBuilder.add(mac);

        } else if ("string/getPhNetType".equals(path)) {
            // The network type is turned into its decimal text by string concatenation so it fits
            // the String column read by obtainData.
            rowBuilder.add("" + PrivacyApi2.getNetworkType(context));

        } else if ("string/getPhGps".equals(path)) {
            rowBuilder.add(PrivacyApi2.getEncryptedLocation(context));

        } else if ("string/getPhBdGps".equals(path)) {
            rowBuilder.add(PrivacyApi2.getEncryptedBiLocation(context));

        } else if ("string/getSSID".equals(path)) {
            rowBuilder.add(PrivacyApi2.getWifiSsid(context));

        } else if ("string/getBSSID".equals(path)) {
            rowBuilder.add(PrivacyApi2.getWifiBssid(context));
        } else {
            // No row is returned for an unrecognised string command, so the caller sees a null
            // cursor.
            return null;
        }
        cursor = matrixCursor;
        return cursor;
    }

    /**
     * Stores the ClipData object itself in the cell; obtainData never reads this column, as it
     * fetches clipboard data through call instead.
     */
    private Cursor buildPmClipCursor(Context context, Uri uri) {
        String path = uri.getPath();
        if (path.length() > 0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        Cursor cursor = null;
        DebugLog.verbose(logTag, "uri=", uri, ", path=", path);
        String columnName = uri.getLastPathSegment();
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{columnName});
        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
        if ("pmclip/getPhPmClip".equals(path)) {
            rowBuilder.add(PrivacyApi2.getPrimaryClip2(context));
        } else {
            return null;
        }
        cursor = matrixCursor;
        return cursor;
    }

    private Cursor buildPmDesCursor(Context context, Uri uri) {
        String path = uri.getPath();
        if (path.length() > 0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        Cursor cursor = null;
        DebugLog.verbose(logTag, "uri=", uri, ", path=", path);
        String columnName = uri.getLastPathSegment();
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{columnName});
        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
        if ("pmdes/getPhPmDes".equals(path)) {
            rowBuilder.add(PrivacyApi2.getPrimaryClipDescription2(context));
        } else {
            return null;
        }
        cursor = matrixCursor;
        return cursor;
    }

    /**
     * Returns a cursor holding the installed-package list as a single object cell, or null for an
     * unknown command or a failed lookup.
     */
    private Cursor buildInsPkgCursor(Context context, Uri uri) {
        String path = uri.getPath();
        if (path.length() > 0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        Cursor cursor = null;
        DebugLog.verbose(logTag, "uri=", uri, ", path=", path);
        String columnName = uri.getLastPathSegment();
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{columnName});
        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
        if ("inspkg/getPhInsPkg".equals(path)) {
            try {
                // parseInt throws on a missing or non-numeric "flag", so such queries are reported
                // and answered with null.
                rowBuilder.add(PrivacyApi2.getInstalledPackages2(context, Integer.parseInt(uri.getQueryParameter("flag"))));
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
                return null;
            }
        } else {
            return null;
        }
        cursor = matrixCursor;
        return cursor;
    }

    private Cursor buildInsAliCursor(Context context, Uri uri) {
        String path = uri.getPath();
        if (path.length() > 0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        Cursor cursor = null;
        DebugLog.verbose(logTag, "uri=", uri, ", path=", path);
        String columnName = uri.getLastPathSegment();
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{columnName});
        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
        if ("insali/getPhInsAli".equals(path)) {
            try {
                rowBuilder.add(PrivacyApi2.getInstalledApplications2(context, Integer.parseInt(uri.getQueryParameter("flag"))));
            } catch (Exception e) {
                CoreExceptionReporter.report(e);
                return null;
            }
        } else {
            return null;
        }
        cursor = matrixCursor;
        return cursor;
    }

    /**
     * Writes are not supported: debug builds throw to expose misuse, release builds ignore the
     * request.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (DebugLog.isDebug())
            throw new UnsupportedOperationException("QiyiApiProvider not support insert operation");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (DebugLog.isDebug())
            throw new UnsupportedOperationException("QiyiApiProvider not support delete operation");
        return 0;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (DebugLog.isDebug())
            throw new UnsupportedOperationException("QiyiApiProvider: not supported uri " + uri + " for update operation");
        return 0;
    }

    /**
     * No MIME type is declared for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Answers the method names used by obtainData, returning a Bundle whose "result" entry is the
     * Parcelable or Parcelable array. Any unknown method, a missing context or a failed list
     * lookup ends in super.call.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        DebugLog.infoArgs(logTag, "context= ", context, " method= ", method, " arg=", arg, " extras=", extras);
        if (context != null) {
            if ("getPhPmClip".equals(method)) {
                ClipData clipData = PrivacyApi2.getPrimaryClip2(context);
                Bundle bundle = new Bundle();
                bundle.putParcelable("result", clipData);
                return bundle;
            } else if ("getPhPmDes".equals(method)) {
                ClipDescription clipDescription = PrivacyApi2.getPrimaryClipDescription2(context);
                Bundle bundle = new Bundle();
                bundle.putParcelable("result", clipDescription);
                return bundle;
            } else if ("getPhInsPkg".equals(method)) {
                try {
                    // The arg string carries the flag; a null or non-numeric arg throws here and
                    // is reported, falling through to super.call.
                    int flag = Integer.parseInt(arg);
                    List<PackageInfo> list = PrivacyApi2.getInstalledPackages2(context, flag);
                    PackageInfo[] array = new PackageInfo[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        array[i] = list.get(i);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("result", array);
                    return bundle;
                } catch (Exception e) {
                    CoreExceptionReporter.report(e);
                }
            } else if ("getPhInsAli".equals(method)) {
                try {
                    int flag = Integer.parseInt(arg);
                    List<ApplicationInfo> list = PrivacyApi2.getInstalledApplications2(context, flag);
                    // Copies the list into a typed array because Bundle stores Parcelable arrays,
                    // not Lists; obtainData turns it back into a list.
                    ApplicationInfo[] array = new ApplicationInfo[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        array[i] = list.get(i);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("result", array);
                    return bundle;
                } catch (Exception e) {
                    CoreExceptionReporter.report(e);
                }
            } else {
                return super.call(method, arg, extras);
            }
        } else {
            return super.call(method, arg, extras);
        }
        // Reached only after a list lookup threw; the default ContentProvider.call returns null,
        // which makes obtainData use its in-process fallback.
        return super.call(method, arg, extras);
    }
}
