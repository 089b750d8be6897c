/*
 * Reads a JSON array of class-member descriptions, resolves each member by reflection, and reports
 * those whose runtime modifiers include native. checkHookJava and checkHookJavaNew both parse the
 * same entry shape (key, clazz, method, param, type) into Hook objects. Each then looks up the
 * member, using parseClass to turn parameter type names into Class objects. They differ only in
 * output: a JSON object keyed by each entry's key, or a comma-joined list of positions. Malformed
 * entries are logged and skipped, while entries whose class, parameter types or member cannot be
 * found are skipped without logging.
 */
package com.velreren.security.fingerprint.action;

import android.text.TextUtils;

import androidx.annotation.Keep;

import fingerprint.CollectionJoiner;

import app.fingerprint.device.ObjectUtils;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检查配置中的方法是否被改写
 */
@Keep
public class HookDetector {
    /**
     * Tag passed to FpDebugLog for all parse failures logged by this class.
     */
    public static final String TAG = "HookDetector";
    /**
     * One parsed config entry. Only TYPE_CONSTRUCTOR changes the lookup: TYPE_NORMAL, TYPE_STATIC
     * and any other value all resolve through getDeclaredMethod, so the static flag is carried but
     * not acted on here.
     */
    @Keep
    public static class Hook {
        public static final int TYPE_NORMAL = 1;
        public static final int TYPE_STATIC = 2;
        public static final int TYPE_CONSTRUCTOR = 3;

        /**
         * key is echoed in checkHookJava's result. clazz may use slash separators, which are
         * turned into dots before Class.forName.
         */
        public String key;
        public String clazz;

        /**
         * method is ignored for constructors. params holds type names in declared order, with
         * primitives as keywords and other types by binary name.
         */
        public String method;
        public List<String> params;
        public int type;

        public String getClazz() {
            return clazz;
        }

        public String getKey() {
            return key;
        }

        public String getMethod() {
            return method;
        }

        public List<String> getParams() {
            return params;
        }

        public int getType() {
            return type;
        }

        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setParams(List<String> params) {
            this.params = params;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Returns a JSON object mapping each detected entry's key to "1"; undetected entries are
     * absent rather than "0", and duplicate keys collapse into one map entry. Null or empty input,
     * or no parsable entries, gives ""; a top-level parse failure is logged and also gives "".
     */
    public static String checkHookJava(String info) {
        if(TextUtils.isEmpty(info)) {
            return "";
        }
        try {
            List<Hook> hooks = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(info);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Every field is required: a missing key, clazz, method or param array, or a
                    // type that is not a number, throws and drops only this entry, so one bad
                    // entry does not stop the rest.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String key = jsonObject.getString("key");
                    String className = jsonObject.getString("clazz");
                    String methodName = jsonObject.getString("method");

                    JSONArray paramsJsonArray = jsonObject.getJSONArray("param");
                    int type = jsonObject.getInt("type");

                    Hook hook = new Hook();
                    hook.setKey(key);
                    hook.setClazz(className);
                    hook.setMethod(methodName);
                    hook.setType(type);

                    ArrayList<String> list = new ArrayList<>();
                    for (int j = 0; j < paramsJsonArray.length(); j++) {
                        list.add(paramsJsonArray.getString(j));
                    }
                    hook.setParams(list);
                    hooks.add(hook);
                } catch (Exception e) {
                    FpDebugLog.log(TAG, e);
                }
            }

            // Skips reflection when nothing parsed, for example with input "[]" or an array whose
            // entries are all malformed.
            if (hooks.size() == 0) {
                return "";
            }
            HashMap<String, String> map = new HashMap<>();
            for (Hook hook : hooks) {
                try {
                    // Class.forName initializes the class when it is found, so the static
                    // initializers of listed classes run as a side effect.
                    Class<?> aClass = Class.forName(hook.getClazz().replace("/", "."));
                    int type = hook.getType();
                    Member method = null;
                    Class<?>[] paramsClass;
                    List<String> hookParams = hook.getParams();
                    // parseClass returns null for an empty list, so the empty case is built here;
                    // a zero-length array matches a no-argument member.
                    if (hookParams != null && hookParams.size() != 0) {
                        paramsClass = parseClass(hookParams);
                    } else {
                        paramsClass = new Class<?>[0];
                    }
                    boolean isNative = false;
                    // getConstructor finds only public constructors, while getDeclaredMethod finds
                    // methods of any visibility declared on this class but not inherited ones. A
                    // failed lookup throws, and the entry is skipped.
                    if (type == Hook.TYPE_CONSTRUCTOR) {
                        method = aClass.getConstructor(paramsClass);
                    } else {
                        method = aClass.getDeclaredMethod(hook.getMethod(), paramsClass);
                    }
                    // A member whose runtime modifiers carry the native bit counts as detected.
                    int modifiers = method.getModifiers();
                    isNative = Modifier.isNative(modifiers);
                    if (isNative) {
                        // 存在
                        map.put(hook.getKey(), "1");
                    }
                } catch (Exception e) {
                }
            }
            return ObjectUtils.mapToJson(map).toString();
        }catch (Exception e) {
            FpDebugLog.log(TAG, e);
        }
        return "";
    }

    /**
     * Runs the same checks as checkHookJava, but names detected entries by position, comma-joined,
     * for example "0,2". With no detections, the result is whatever CollectionJoiner.join makes of
     * an empty list.
     */
    public static String checkHookJavaNew(String info) {
        if(TextUtils.isEmpty(info)) {
            return "";
        }
        try {
            List<Hook> hooks = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(info);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String key = jsonObject.getString("key");
                    String className = jsonObject.getString("clazz");
                    String methodName = jsonObject.getString("method");

                    JSONArray paramsJsonArray = jsonObject.getJSONArray("param");
                    int type = jsonObject.getInt("type");

                    Hook hook = new Hook();
                    hook.setKey(key);
                    hook.setClazz(className);
                    hook.setMethod(methodName);
                    hook.setType(type);

                    ArrayList<String> list = new ArrayList<>();
                    for (int j = 0; j < paramsJsonArray.length(); j++) {
                        list.add(paramsJsonArray.getString(j));
                    }
                    hook.setParams(list);
                    hooks.add(hook);
                } catch (Exception e) {
                    FpDebugLog.log(TAG, e);
                }
            }

            if (hooks.size() == 0) {
                return "";
            }
            // Positions count parsed hooks, not raw JSON entries. If the second of three entries
            // is malformed, the third becomes position 1, so anything mapping positions back to
            // the config has to skip the same entries.
            List<String> indexs=new ArrayList<>();
            for (int k=0; k<hooks.size(); k++) {
                Hook hook=hooks.get(k);
                try {
                    Class<?> aClass = Class.forName(hook.getClazz().replace("/", "."));
                    int type = hook.getType();
                    Member method = null;
                    Class<?>[] paramsClass;
                    List<String> hookParams = hook.getParams();
                    if (hookParams != null && hookParams.size() != 0) {
                        paramsClass = parseClass(hookParams);
                    } else {
                        paramsClass = new Class<?>[0];
                    }
                    boolean isNative = false;
                    if (type == Hook.TYPE_CONSTRUCTOR) {
                        method = aClass.getConstructor(paramsClass);
                    } else {
                        method=aClass.getDeclaredMethod(hook.getMethod(), paramsClass);
                    }
                    int modifiers = method.getModifiers();
                    isNative = Modifier.isNative(modifiers);
                    if (isNative) {
                        // 存在
                        indexs.add(String.valueOf(k));
                    }
                } catch (Exception e) {
                }
            }
            return CollectionJoiner.join(",", indexs);
        }catch (Exception e) {
            FpDebugLog.log(TAG, e);
        }
        return "";
    }

    public static Class<?>[] parseClass(List<String> strings) throws ClassNotFoundException {
        if(strings == null || strings.size() == 0) {
            return null;
        }

        ArrayList<Class<?>> cls = new ArrayList<>();
        for (String s : strings) {
            Class<?> aClass;
            switch (s) {
                case "int":
                    aClass = int.class;
                    break;
                case "float":
                    aClass = float.class;
                    break;
                case "double":
                    aClass = double.class;
                    break;
                case "char":
                    aClass = char.class;
                    break;
                case "boolean":
                    aClass = boolean.class;
                    break;
                case "long":
                    aClass = long.class;
                    break;
                case "byte":
                    aClass = byte.class;
                    break;
                case "short":
                    aClass = short.class;
                    break;
                default:
                    aClass = Class.forName(s);
                    break;
            }
            cls.add(aClass);
        }

        Class<?>[] paramsClass = new Class<?>[cls.size()];
        cls.toArray(paramsClass);
        return paramsClass;
    }
}
