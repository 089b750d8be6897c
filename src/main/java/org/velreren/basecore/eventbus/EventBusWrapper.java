/*
 * A single shared instance that passes register and unregister to the default greenrobot EventBus.
 */
package org.velreren.basecore.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app-wide event bus (greenrobot EventBus) that module subscribers register with.
 */
public class EventBusWrapper {
    /**
     * Created when the class loads, so every caller shares one wrapper around
     * EventBus.getDefault().
     */
    private static final EventBusWrapper INSTANCE = new EventBusWrapper(EventBus.getDefault());

    private final EventBus eventBus;

    private EventBusWrapper(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public static EventBusWrapper getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        eventBus.unregister(subscriber);
    }
}
