/*
 * Represents one event definition: its type, its URL and a map of field definitions keyed by field
 * key. fromJson reads {t, url, nf:[...]} and parseFields builds the map through
 * SchemaField.fromJson. writeJson emits the same keys, so Schema.toJson output re-parses to an
 * equal object.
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

public class SchemaEvent {
    /**
     * 事件类型
     */
    public String type;

    /**
     * 事件对应的URL
     */
    public String url;

    /**
     * 明细字段
     * key为字段Key
     */
    public Map<String, SchemaField> fields;

    public Map<String, SchemaField> getFields() {
        return fields;
    }

    /**
     * A missing t or url becomes an empty string through optString; Schema.fromJson then discards
     * events whose type is empty.
     */
    static SchemaEvent fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        final SchemaEvent schemaEvent = new SchemaEvent();

        schemaEvent.type = jsonObject.optString("t");
        schemaEvent.url = jsonObject.optString("url");
        schemaEvent.fields = parseFields(jsonObject.optJSONArray("nf"));

        return schemaEvent;
    }

    /**
     * Returns null, not an empty map, when nf is absent or empty; entries that are not objects are
     * skipped, and a repeated key keeps the last field.
     */
    private static Map<String, SchemaField> parseFields(JSONArray array) {
        if (array == null || array.length() <= 0) return null;

        final int length = array.length();
        final Map<String, SchemaField> map = new HashMap<>(length);
        for (int i = 0; i < length; i++) {
            final JSONObject fieldObj = array.optJSONObject(i);
            if (fieldObj == null) continue;
            final SchemaField field = SchemaField.fromJson(fieldObj);
            if (field != null) {
                map.put(field.getKey(), field);
            }
        }

        return map;
    }

    void writeJson(JSONStringer stringer) throws JSONException {
        stringer
                .object()
                .key("t").value(type)
                .key("url").value(url)
                .key("nf").array();

        // A null field map writes an empty nf array, which parseFields reads back as null, so
        // equality holds across the round trip.
        if (fields != null && !fields.isEmpty()) {
            for (Map.Entry<String, SchemaField> entry : fields.entrySet()) {
                final SchemaField field = entry.getValue();
                field.writeJson(stringer);
            }
        }

        stringer
                .endArray()
                .endObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SchemaEvent that = (SchemaEvent) o;

        return TextUtils.equals(type, that.type)
                && TextUtils.equals(url, that.url)
                && (fields == that.fields || fields != null && fields.equals(that.fields));

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{type, url, fields});
    }
}
