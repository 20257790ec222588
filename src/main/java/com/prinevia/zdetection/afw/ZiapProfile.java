/*
 * Immutable value that carries the engine state the work-profile instance reported; it is built
 * once and only read afterwards.
 */
package com.prinevia.zdetection.afw;

import com.prinevia.zdetection.api.v1.enums.ZEngineState;

/**
 * What the work-profile instance of the app reports about itself.
 */
public class ZiapProfile {
    private final ZEngineState detectionState;

    public ZiapProfile(ZEngineState detectionState) {
        this.detectionState = detectionState;
    }

    public ZEngineState getDetectionState() {
        return detectionState;
    }
}
