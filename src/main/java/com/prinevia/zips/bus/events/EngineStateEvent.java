/*
 * Carries one engine state change on the app bus; keeping previous lets a subscriber react to the
 * transition itself, not only to the new state.
 */
package com.prinevia.zips.bus.events;

import com.prinevia.zdetection.api.v1.DetectionState;

/**
 * The engine's state changed from previous (null for the first state) to current.
 */
public class EngineStateEvent {
    private final DetectionState previous;
    private final DetectionState current;

    public EngineStateEvent(DetectionState previous, DetectionState current) {
        this.previous = previous;
        this.current = current;
    }

    public DetectionState getPrevious() {
        return previous;
    }

    public DetectionState getCurrent() {
        return current;
    }
}
