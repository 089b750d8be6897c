package org.velreren.b.dns.stats;

import e.e_2;
import e.q;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerFactory implements q.a_2 {
    public static ConcurrentHashMap<e_2, EventListenerFanout> listenerMap = new ConcurrentHashMap<>(8);
    private ArrayList<q.a_2> factories;
    private static ListenerFactory instance = null;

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

    /**
     * Factories are consulted in registration order for every call created afterwards. Calls that
     * already exist do not see a factory added later.
     */
    public void addFactory(q.a_2 factory) {
        factories.add(factory);
    }

    /**
     * Builds one fanout per call and stores it under the call, so getListener can find it later.
     * The entry stays until removeListener is called for that call.
     */
    @Override
    public q a(e_2 call) {
        EventListenerFanout listener = new EventListenerFanout(call);
        if (!factories.isEmpty()) {
            for (q.a_2 factory : factories) {
                // A factory that returns null adds nothing, because addListener ignores null.
                listener.addListener(factory.a(call));
            }
        }
        // A call passed here again replaces its earlier fanout in the map.
        listenerMap.put(call, listener);
        return listener;
    }

    public static EventListenerFanout getListener(e_2 call) {
        return listenerMap.get(call);
    }

    public static void removeListener(e_2 call) {
        listenerMap.remove(call);
    }
}
