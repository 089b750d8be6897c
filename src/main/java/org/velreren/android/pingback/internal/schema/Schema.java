/*
 * Holds a parsed event schema: a version, a map from event type to SchemaEvent, and metadata (bv,
 * test, schema_v) recording which build and mode it was saved for. fromJson reads the layout
 * {code, data:{v, e:[...]}, ext:{...}} and hands each event to SchemaEvent.fromJson. toJson writes
 * the same layout back through SchemaEvent.writeJson and SchemaField.writeJson, so a cached string
 * re-parses into an equal Schema. merge applies a diff onto an existing schema, and buildResponse
 * makes the stub cached for an ignored response.
 */
package org.velreren.android.pingback.internal.schema;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import org.velreren.android.pingback.internal.log.PingbackLog;

public class Schema {
    String code;

    String version;

    Map<String, SchemaEvent> events;

    /**
     * Build version the schema was saved for; when empty, SchemaManager.needsRefresh skips its
     * build check.
     */
    String bv = "";

    boolean test = false;

    String schemaVersion = "";

    public String getVersion() {
        return version == null ? "" : version;
    }

    public SchemaEvent getEvent(String type) {
        if (TextUtils.isEmpty(type)) return null;
        return events == null || events.isEmpty() ? null : events.get(type);
    }

    /**
     * Events in another replace entries of the same type, the rest are kept, and the version
     * becomes another's. A diff without events changes nothing, not even the version. An empty
     * schema takes another's map instance itself rather than a copy.
     */
    void merge(Schema another) {
        if (another == null || another.events == null || another.events.isEmpty()) return;

        version = another.version;

        if (events == null || events.isEmpty()) {
            events = another.events;
        } else {
            events.putAll(another.events);
        }
    }

    /**
     * Returns null for the ignored code, a missing data object or an empty event list, so the
     * buildResponse stub never parses into a Schema.
     */
    static Schema fromJson(JSONObject response) {
        final String code = response.optString("code");

        if ("E9999".equals(code)) {
            PingbackLog.info(SchemaManager.TAG, "Parsing ignored data!");
            return null;
        }

        final JSONObject data = response.optJSONObject("data");
        if (data == null) return null;

        final JSONArray events = data.optJSONArray("e");
        if (events == null || events.length() <= 0) return null;

        final Schema schema = new Schema();
        schema.code = code;
        schema.version = data.optString("v");

        final int size = events.length();
        schema.events = new HashMap<>(size);

        for (int i = 0; i < size; i++) {
            final JSONObject item = events.optJSONObject(i);
            final SchemaEvent event = SchemaEvent.fromJson(item);
            // Events with an empty type are dropped; when two share a type the later one wins.
            if (event != null && !TextUtils.isEmpty(event.type)) {
                schema.events.put(event.type, event);
            }
        }

        // Without ext, bv and schema_v stay empty and test stays false, so
        // SchemaManager.needsRefresh always treats the schema as stale.
        JSONObject ext = response.optJSONObject("ext");
        if (ext != null) {
            schema.bv = ext.optString("bv", "");
            schema.test = ext.optBoolean("test", false);
            schema.schemaVersion = ext.optString("schema_v", "");
        }

        return schema;
    }

    public String toJson() {
        try {
            JSONStringer stringer = new JSONStringer();

            stringer
                    .object()
                        .key("code").value(code)
                        .key("data")
                        .object()
                            .key("v").value(version)
                            .key("e")
                            .array();

            if (events != null && !events.isEmpty()) {
                for (Map.Entry<String, SchemaEvent> entry : events.entrySet()) {
                    final SchemaEvent schemaEvent = entry.getValue();
                    if (schemaEvent == null) continue;
                    schemaEvent.writeJson(stringer);
                }
            }

            stringer
                            .endArray()
                        .endObject()
                        .key("ext")
                        .object()
                            .key("bv").value(bv == null ? "" : bv)
                            .key("test").value(test)
                            .key("schema_v").value(schemaVersion == null ? "" : schemaVersion)
                        .endObject()
                    .endObject();

            return stringer.toString();
        } catch (JSONException ex) {
            // A JSONException yields null, which SchemaManager's saveToCache writes as an empty
            // object.
            ex.printStackTrace();
        }

        return null;
    }

    static String buildResponse(String code, String bv, boolean test) {
        try {
            return new JSONStringer()
                    .object()
                    .key("code").value(code)
                    .key("data")
                    .object()
                    .endObject()
                    .key("ext")
                    .object()
                    .key("bv").value(bv == null ? "" : bv)
                    .key("test").value(test)
                    .endObject()
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            PingbackLog.error(SchemaManager.TAG, e);
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Schema schema = (Schema) o;

        // Only version and events count for equality; code, bv, test and schemaVersion are
        // ignored, and hashCode uses the same two fields.
        return TextUtils.equals(version, schema.version)
                && (events == schema.events || events != null && events.equals(schema.events));

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{version, events});
    }
}
