/*
 * Process-wide OkHttp listener factory. For each call it builds an EventListenerFanout, adds one
 * listener from every registered factory, and stores the fanout in a static map keyed by the call.
 * getListener finds the fanout later, and the entry stays until removeListener drops it.
 */
package org.velreren.b.dns.stats;

import okhttp3.Call;
import okhttp3.EventListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerFactory implements EventListener.Factory {
    public static ConcurrentHashMap<Call, EventListenerFanout> listenerMap = new ConcurrentHashMap<>(8);
    private ArrayList<EventListener.Factory> factories;
    private static volatile ListenerFactory instance = null;

    /**
     * Uses double-checked locking. The volatile field makes the instance built inside the lock
     * visible to threads that skip the lock.
     */
    public static ListenerFactory getInstance() {
        if (instance == null) {
            synchronized (ListenerFactory.class) {
                if(instance == null) {
                    instance = new ListenerFactory();
                }
            }
        }
        return instance;
    }

    private ListenerFactory() {
        factories = new ArrayList<>();
    }

    public void addFactory(EventListener.Factory factory) {
        // Only calls created after this pick up the new factory.
        factories.add(factory);
    }

    @Override
    public EventListener create(Call call) {
        EventListenerFanout listener = new EventListenerFanout(call);
        if (!factories.isEmpty()) {
            for (EventListener.Factory factory : factories) {
                listener.addListener(factory.create(call));
            }
        }
        // Putting the same Call again replaces its earlier fanout.
        listenerMap.put(call, listener);
        return listener;
    }

    public static EventListenerFanout getListener(Call call) {
        return listenerMap.get(call);
    }

    public static void removeListener(Call call) {
        listenerMap.remove(call);
    }
}
