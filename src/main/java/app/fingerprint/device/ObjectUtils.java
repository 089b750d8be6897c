/*
 * Converts arbitrary Java values into org.json structures and offers small helpers for file
 * checks, line reading, MD5 hex digests and JSON string lists. toJsonValue is the entry point: it
 * recurses through collections, arrays and maps, with arrayToJson and mapToJson calling back into
 * it for every element, so nesting of any depth becomes a tree of JSONArray and JSONObject.
 */
package app.fingerprint.device;

import android.os.Environment;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion and file utility functions.
 */
public class ObjectUtils {
    /**
     * Upper-case digits, so md5Hex produces upper-case output.
     */
    public final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    /**
     * A missing or unreadable file throws IOException; only zero-length lines are skipped, so
     * lines of spaces are kept.
     */
    public static List<String> readNonEmptyLines(String filename) throws IOException {
        List<String> lines = new ArrayList<>();
        File file = new File(filename);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                lines.add(line);
            }
        } finally {
            ObjectUtils.closeQuietly(reader);
        }
        return lines;
    }

    /**
     * Conversion order: null stays null and JSON values pass through. Collections, arrays and maps
     * are converted; boxed primitives and strings are returned unchanged; other java.* objects are
     * turned into strings; anything else becomes null. A JSONException from nested conversion also
     * yields null.
     */
    public static Object toJsonValue(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof JSONArray
                || value instanceof JSONObject) {
            return value;
        }

        try {
            // Collection => JSONArray
            if (value instanceof Collection) {
                Collection<?> collection = (Collection<?>) value;
                JSONArray jsonArray = new JSONArray();
                for (Object o : collection) {
                    jsonArray.put(toJsonValue(o));
                }
                return jsonArray;
            }

            // Array => JSONArray
            if (value.getClass().isArray()) {
                return ObjectUtils.arrayToJson(value);
            }

            // Map (keys must be Strings) => JSONObject
            if (value instanceof Map) {
                return ObjectUtils.mapToJson((Map<?, ?>) value);
            }

            // primitive types
            if (value instanceof Boolean
                    || value instanceof Byte
                    || value instanceof Character
                    || value instanceof Double
                    || value instanceof Float
                    || value instanceof Integer
                    || value instanceof Long
                    || value instanceof Short
                    || value instanceof String) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                // toString for other java.* classes such as StringBuilder
                return value.toString();
            } else {
                return null;
            }
        } catch (JSONException ignored) {
        }

        return null;
    }

    /**
     * Hashes data in the platform default encoding and writes two hex digits per byte, giving 32
     * characters for the 16-byte digest.
     */
    public static String md5Hex(String data) {
        byte[] digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digest = digester.digest(data.getBytes());
        } catch (Exception e) {
            FpDebugLog.log(e.getMessage());
        }

        char[] chars = new char[2 * digest.length];
        for (int i = 0; i < digest.length; ++i) {
            // Masking maps the signed byte to 0 to 255: byte -85 becomes 171 (0xAB), whose high
            // nibble 10 gives A and low nibble 11 gives B.
            int bval = digest[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[bval >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[bval & 15];
        }
        return new String(chars);
    }

    /**
     * Uses reflection, so primitive arrays such as int[] work too, with each element boxed by
     * Array.get; non-arrays throw JSONException.
     */
    public static JSONArray arrayToJson(Object value) throws JSONException {
        if (!value.getClass().isArray()) {
            throw new JSONException("Not a primitive data: " + value.getClass());
        }
        final int length = Array.getLength(value);
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < length; ++i) {
            jsonArray.put(ObjectUtils.toJsonValue(Array.get(value, i)));
        }

        return jsonArray;
    }

    /**
     * Keys are cast to String, so a non-String key throws ClassCastException and a null key throws
     * NullPointerException. A value converting to null makes JSONObject.put drop that key, and a
     * put that throws JSONException skips only that entry.
     */
    public static JSONObject mapToJson(Map<?, ?> val) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<?, ?> entry : val.entrySet()) {
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            try {
                jsonObject.put(key, ObjectUtils.toJsonValue(entry.getValue()));
            } catch (JSONException ignored) {
            }
        }

        return jsonObject;
    }

    /**
     * Closes 'closeable', ignoring any checked exceptions. Does nothing if 'closeable' is null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Invalid JSON yields an empty list, and a failure partway keeps the elements read so far;
     * getString turns non-string elements into text.
     */
    public static ArrayList<String> parseJsonStringList(String json) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        } catch (Throwable e) {
            FpDebugLog.log(e.getMessage());
        }
        return list;
    }

    public static boolean externalFileExists(String pathRelativeToRoot) {
        try {
            // The storage root is joined to the relative path with a slash; any exception counts
            // as not existing.
            String extDir = String.valueOf(Environment.getExternalStorageDirectory());
            File file = new File(extDir + "/" + pathRelativeToRoot);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean fileExists(String path) {
        try {
            return (new File(path)).exists();
        } catch (Exception e) {
            return false;
        }
    }
}
