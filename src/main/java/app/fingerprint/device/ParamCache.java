/*
 * Holds a static parameter map shared by all instances, created in the constructor only while
 * enabled is true.
 */
package app.fingerprint.device;

import java.util.HashMap;
import java.util.Map;

public class ParamCache {


    public boolean enabled = false;

    public static Map<String, Object> params;

    public ParamCache(int size, String tag) {

        new StringBuilder(size);
        if (enabled && params == null){
            params = new HashMap<>();
        }
    }
}
