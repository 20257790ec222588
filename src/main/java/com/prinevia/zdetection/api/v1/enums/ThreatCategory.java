/*
 * The three groups a ThreatType falls in; stored by name.
 */
package com.prinevia.zdetection.api.v1.enums;

public enum ThreatCategory {
    APPLICATION,
    DEVICE,
    NETWORK
}
