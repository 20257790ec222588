/*
 * listen returns the ListenerRegistration that unlisten later takes back; submit sends an event
 * with or without data, and submitForResponse also names the callback that receives a listener's
 * reply.
 */
package com.prinevia.zdeviceevents;

/**
 * The device event bus shared by the app and its detection engine.
 */
public interface DeviceEventService {
    ListenerRegistration listen(String name, DeviceEventListener listener);

    void submit(String eventName);

    void submit(String eventName, String eventData);

    void submitForResponse(String eventName, String eventData, ZDeviceEventsCallback responseCallback);

    void unlisten(ListenerRegistration listenerReg);
}
