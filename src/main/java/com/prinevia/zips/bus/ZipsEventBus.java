/*
 * A static front for greenrobot's process-wide default EventBus, so every caller shares one bus
 * and its sticky events.
 */
package com.prinevia.zips.bus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus.
 */
public class ZipsEventBus {

    private static EventBus bus() {
        return EventBus.getDefault();
    }

    public static void post(Object event) {
        bus().post(event);
    }

    /**
     * A sticky event stays held by its class, for getStickyEvent and for subscribers that register
     * later.
     */
    public static void postSticky(Object event) {
        bus().postSticky(event);
    }

    public static Object getStickyEvent(Class<?> eventType) {
        return bus().getStickyEvent(eventType);
    }

    public static void register(Object subscriber) {
        bus().register(subscriber);
    }
}
