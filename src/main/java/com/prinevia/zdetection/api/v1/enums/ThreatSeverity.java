/*
 * Severity levels of a recorded threat, from lowest to highest.
 */
package com.prinevia.zdetection.api.v1.enums;

/**
 * Stored by ordinal, so the order stays: NORMAL is below the two active severities.
 */
public enum ThreatSeverity {
    NORMAL,
    IMPORTANT,
    CRITICAL
}
