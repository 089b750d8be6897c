/*
 * Holds process-wide extra parameters, both fixed key-value pairs and providers asked on demand,
 * and copies them onto a pingback through the static applyParams. A single ParamStore backs it.
 * Its read-write lock lets many pingbacks be filled at once, while writes take exclusive access.
 */
package org.velreren.android.pingback.processor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.velreren.android.pingback.Pingback;

public class GlobalParams {
  private static final ParamStore instance = new ParamStore();

  public static void applyParams(Pingback pingback) {
    instance.applyTo(pingback);
  }

  public static class ParamStore {
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, StringSupplier> providers = new HashMap<>(2);
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * A later value replaces an earlier one with the same key. A null or empty map returns before
     * the lock is taken.
     */
    public void addParams(Map<String, String> map) {
      if (map == null || map.isEmpty()) {
        return;
      }
      lock.writeLock().lock();
      try {
        for (Map.Entry<String, String> entry : map.entrySet()) {
          params.put(entry.getKey(), entry.getValue());
        }
      } finally {
        lock.writeLock().unlock();
      }
    }

    public void applyTo(Pingback pingback) {
      // Returns early when nothing is registered; this check runs before the read lock is taken.
      if (params.isEmpty() && providers.isEmpty()) {
        return;
      }
      lock.readLock().lock();
      try {
        if (!params.isEmpty()) {
          for (Map.Entry<String, String> entry : params.entrySet()) {
            pingback.addParam(entry.getKey(), entry.getValue());
          }
        }
        // Providers are asked for a fresh value on every pingback while the read lock is held, and
        // they are applied after the fixed params.
        if (!providers.isEmpty()) {
          for (Map.Entry<String, StringSupplier> entry : providers.entrySet()) {
            pingback.addParam(entry.getKey(), entry.getValue().getValue());
          }
        }
      } finally {
        lock.readLock().unlock();
      }
    }
  }
}
