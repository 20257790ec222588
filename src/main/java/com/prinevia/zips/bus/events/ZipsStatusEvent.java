/*
 * Carries no data, so only its arrival matters; create is the way to build one.
 */
package com.prinevia.zips.bus.events;

/**
 * Something that the threat classification depends on may have changed.
 */
public class ZipsStatusEvent {

    public static ZipsStatusEvent create() {
        return new ZipsStatusEvent();
    }
}
