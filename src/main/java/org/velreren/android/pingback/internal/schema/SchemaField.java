/*
 * Holds one field definition, only its key, read from and written as {k: key}. SchemaEvent indexes
 * its field map by this key, and equality depends on the key alone.
 */
package org.velreren.android.pingback.internal.schema;

import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SchemaField {

    /**
     * 字段KEY
     */
    private String key;

    public String getKey() {
        return key;
    }

    static SchemaField fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            final SchemaField schemaField = new SchemaField();
            // A missing k gives an empty string rather than null, so the field is still stored,
            // under the empty key.
            schemaField.key = jsonObject.optString("k");
            return schemaField;
        }
        return null;
    }

    void writeJson(JSONStringer stringer) throws JSONException {
        stringer
                .object()
                .key("k").value(key)
                .endObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SchemaField that = (SchemaField) o;

        return TextUtils.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{key});
    }
}
