package org.velreren.android.pingback;

import java.util.Map;

/**
 * Debug hook that is shown each pingback's url and final parameters before it is sent.
 */
public interface IBridge {
    void report(String url, Map<String, String> params);
}
