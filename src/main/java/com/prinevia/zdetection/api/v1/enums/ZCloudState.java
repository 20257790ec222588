/*
 * Whether the library reports its cloud connection as up or down.
 */
package com.prinevia.zdetection.api.v1.enums;

public enum ZCloudState {
    CONNECTED,
    DISCONNECTED
}
