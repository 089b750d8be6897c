/*
 * Holds a private ConcurrentHashMap keyed by Integer, created in the constructor; the class has no
 * other members.
 */
package org.velreren.android.debuglog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStore {
    private Map<Integer, Object> cache;

    public ObjectStore() {
        cache = new ConcurrentHashMap<Integer, Object>();
    }
}
