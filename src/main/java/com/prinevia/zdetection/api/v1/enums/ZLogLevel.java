/*
 * Severity levels attached to each ZLogEntry.
 */
package com.prinevia.zdetection.api.v1.enums;

/**
 * DebugLogger compares ordinals, so the order runs from the lowest level to the highest.
 */
public enum ZLogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
