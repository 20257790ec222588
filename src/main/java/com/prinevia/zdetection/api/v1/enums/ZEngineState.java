/*
 * Whether detection runs; the provider's state query returns its name.
 */
package com.prinevia.zdetection.api.v1.enums;

public enum ZEngineState {
    DETECTING,
    STOPPED
}
