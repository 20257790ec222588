/*
 * Carries the numeric id of one listen call; this object is what DeviceEventService.unlisten takes
 * back.
 */
package com.prinevia.zdeviceevents;

public class ListenerRegistration {
    public final long listenerId;

    public ListenerRegistration(long listenerId) {
        this.listenerId = listenerId;
    }
}
