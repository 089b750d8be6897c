/*
 * Loads the event schema for one source tag, keeps it in memory and hands it out only while the
 * static enabled flag is set. load runs once per instance: it reads the per-source cache file,
 * drops it when needsRefresh finds it stale, falls back to a bundled asset, then asks the server
 * for updates, passing the version it holds. The request callback applies the server's ignored,
 * diff or full answer to the schema field. It then rewrites the cache stamped with build version,
 * test mode and SCHEMA_VERSION, so the next load can accept it.
 */
package org.velreren.android.pingback.internal.schema;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import org.velreren.b.error.RequestException;
import org.velreren.net.callback.Listener;
import org.velreren.network.Request;

import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.device.FileUtils2;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.internal.log.PingbackLog;

public class SchemaManager {

    public static final String TAG = "SchemaManager";

    /**
     * Stamped on every saved schema; a cache holding any other schema_v is refetched.
     */
    private static final String SCHEMA_VERSION = "2";

    /**
     * Static, so both flags apply to every instance; testMode picks the request endpoint and is
     * compared with the cached test flag.
     */
    private static boolean testMode = false;
    private static boolean enabled = false;

    /**
     * Set before any work in load, so a load that stops early is not retried by later calls.
     */
    private boolean loaded = false;

    private PingbackContext config;

    private Schema schema = null;

    public SchemaManager(PingbackContext config) {
        this.config = config;
    }

    public static void setTestMode(boolean test) {
        SchemaManager.testMode = test;
    }

    public static void setEnabled(boolean enabled) {
        SchemaManager.enabled = enabled;
    }

    /**
     * One cache file per source tag in the app's private files directory; null without a context,
     * which makes load stop.
     */
    private static File getCacheFile(Context context, String p1) {
        if (context == null) return null;
        return new File(context.getFilesDir(), "pb_schema_" + p1);
    }

    /**
     * Stale when missing, when the recorded build differs from the current one (saved as bv 1.2,
     * now 1.3), when schema_v is not SCHEMA_VERSION, or when saved in the other test mode. An
     * empty recorded build skips only the build check.
     */
    private static boolean needsRefresh(Schema schema, String bv) {
        if (schema == null) return true;

        // Build version updated.
        if (!TextUtils.isEmpty(schema.bv) && !schema.bv.equals(bv)) {
            return true;
        }

        return !SCHEMA_VERSION.equals(schema.schemaVersion) || schema.test != testMode;
    }

    /**
     * 获取事件定义
     * @return Schema
     */
    public Schema getSchema() {
        return enabled ? schema : null;
    }

    public void load() {
        if (!enabled) return;
        if (loaded) return;

        loaded = true;

        final Context context = config.getContext();
        final String bv = config.getAppVersion();
        final String p1 = config.getSourceTag();

        String content = null;
        boolean requested = false;
        final File file = getCacheFile(context, p1);
        if (file == null) return;

        if (file.exists()) {
            PingbackLog.info(TAG, "Loading cache from file...");
            content = FileUtils2.readFile(file);
        }

        Schema sSchema = null;
        // A cache that parses to null, the ignored stub included, counts as stale; it is dropped
        // and the request is forced, so the callback saves the current schema even for an
        // unrecognised code.
        if (!TextUtils.isEmpty(content)) {
            sSchema = parseSchema(content);

            if (needsRefresh(sSchema, bv)) {
                requested = true;
                sSchema = null;
                content = null;
            }
        }

        // Without a usable cache the bundled asset is read, and this path is forced as well.
        if (TextUtils.isEmpty(content)) {
            PingbackLog.info(TAG, "Loading cache from assets...");
            content = readSchemaSource(context);
            requested = true;
        }

        if (!TextUtils.isEmpty(content)) {
            PingbackLog.info(TAG, "Building local cache");
            // Reuses the cached schema already parsed above; asset content is parsed here.
            this.schema = sSchema == null ? parseSchema(content) : sSchema;
        }

        // When nothing was loaded the version is empty, and pv is left out of the request URL.
        final String pv = this.schema != null ? this.schema.getVersion() : "";
        requestSchema(context, p1, bv, pv, requested);
    }

    /**
     * Tries the plain JSON asset first, then the gzip one; null if neither yields content.
     */
    private static String readSchemaSource(Context context) {
        String content = FileUtils2.readAssetFile(context, "pb_schema.json");
        if (!TextUtils.isEmpty(content)) {
            PingbackLog.info(TAG, "JSON file located!");
            return content;
        }

        content = FileUtils2.readGzipAssetFile(context, "pb_schema");
        if (!TextUtils.isEmpty(content)) {
            PingbackLog.info(TAG, "GZIP file located!");
            return content;
        }

        return null;
    }

    private static Schema parseSchema(String saved) {
        if (TextUtils.isEmpty(saved)) return null;
        try {
            final JSONObject root = new JSONObject(saved);
            return Schema.fromJson(root);
        } catch (JSONException ex) {
            PingbackLog.error(TAG, ex);
            return null;
        }
    }

    /**
     * Request a schema[.diff]
     * @param context Context
     * @param p1 P1 param
     * @param bv Build version
     * @param pv Schema version, left out of the request when empty
     * @param force Whether to save the schema when the response code is not recognised.
     */
    private void requestSchema(
            final Context context,
            final String p1,
            final String bv,
            final String pv, // Schema version
            final boolean force
    ) {
        if (!enabled) return;
        // p1 is a required request parameter; without it nothing is requested.
        if (TextUtils.isEmpty(p1)) {
            PingbackLog.logError(TAG, new PingbackException("Missing p1 parameter!"));
            return;
        }

        // The schema server is named by the system property "pingback.schema.url" when set.
        final String rawUrl = System.getProperty("pingback.schema.url", testMode ? "https://schema-service.example/test/openapi/v2/frontend/listEvent"
                : "https://schema-service.example/openapi/v2/frontend/listEvent");
        // Builds, for example, base?p1=app&bv=1.3&pv=7 with each value URI-encoded; pv is appended
        // only when non-empty.
        final StringBuilder urlBuilder = new StringBuilder(rawUrl);
        urlBuilder.append("?p1=").append(Uri.encode(p1));
        urlBuilder.append("&bv=").append(Uri.encode(bv));
        if (!TextUtils.isEmpty(pv)) {
            urlBuilder.append("&pv=").append(Uri.encode(pv));
        }

        // Single GET with retries off; on failure the error is only logged, and the schema and
        // cache stay as they were.
        new Request.Builder<String>()
                .setUrl(urlBuilder.toString())
                .setMethod(Request.Method.GET)
                .setRetryEnabled(false)
                .build(String.class)
                .enqueue(new Listener<String>() {
            private void saveToCache(String json) {
                // Empty or null JSON, including a failed toJson, is saved as an empty object,
                // which the next load treats as stale.
                final String content = TextUtils.isEmpty(json) ? "{}" : json;
                FileUtils2.writeFile(content, SchemaManager.getCacheFile(context, p1));
            }

            private Schema parseResponse(final JSONObject res) {
                final Schema schema = Schema.fromJson(res);
                if (schema != null) {
                    schema.schemaVersion = SCHEMA_VERSION;
                }

                return schema;
            }

            @Override
            public void onSuccess(String response) {
                final long beg = System.nanoTime();
                final JSONObject res;
                try {
                    res = new JSONObject(response);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return;
                }
                if (res == null) return;

                final String code = res.optString("code");
                if (code == null) return;

                // Starts from force, so an unrecognised code still saves the current schema when
                // load dropped or lacked a cache.
                boolean write = force;
                switch (code) {
                    /**
                     * Ignored: 数据忽略
                     * 重写文件数据
                     */
                    case "E9999": {
                        // Clears the in-memory schema and caches a stub; on the next load that
                        // stub parses to null, and the asset is read again.
                        PingbackLog.info(TAG, "Ignored");
                        write = false;
                        schema = null;
                        final String resp = Schema.buildResponse(code, bv, testMode);
                        saveToCache(resp);
                        break;
                    }

                    /**
                     * Diff: 差异数据
                     * 修改部分数据，并重写文件
                     */
                    case "E0000": {
                        PingbackLog.info(TAG, "Diff data.");
                        // A diff needs a loaded schema; with none it is only logged, and the save
                        // below is skipped because schema stays null.
                        final Schema diffSchema = parseResponse(res);
                        if (schema != null) {
                            schema.merge(diffSchema);
                        } else {
                            PingbackLog.logError(SchemaManager.TAG, new PingbackException("Trying to merge DIFF to a Null sSchema."));
                        }
                        write = true;
                        break;
                    }

                    /**
                     * Full: 全量数据
                     * 重写文件
                     */
                    case "E0001": {
                        PingbackLog.info(TAG, "Full data.");
                        // Replaces the schema outright; a full response without events parses to
                        // null, which clears the schema and skips the save.
                        final Schema sSchema = parseResponse(res);
                        schema = sSchema;
                        write = true;
                        break;
                    }

                    default:
                        PingbackLog.info(TAG, "Unknown code: ", code);
                        break;
                }

                if (PingbackLog.isLocalEnabled()) {
                    final long end = System.nanoTime();
                    PingbackLog.info(TAG, "Data parsing cost " + (end - beg) / 1000000F, " ms");
                }

                // Stamps the fields needsRefresh checks before saving, so the next load accepts
                // this cache for the same build and mode.
                if (schema != null && write) {
                    schema.bv = bv;
                    schema.test = testMode;
                    schema.schemaVersion = SCHEMA_VERSION;
                    final long posBeg = System.nanoTime();
                    saveToCache(schema.toJson());
                    if (PingbackLog.isLocalEnabled()) {
                        final long posEnd = System.nanoTime();
                        PingbackLog.info(TAG, "Dump to file cost " + (posEnd - posBeg) / 1000000F, " ms");
                    }
                }
            }

            @Override
            public void onError(RequestException e) {
                PingbackLog.error(TAG, e);
            }
        });
    }
}
