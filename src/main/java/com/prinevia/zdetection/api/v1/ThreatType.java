/*
 * Lists the threat kinds, each with the integer stored in the database and the category it is
 * counted under. getThreatType maps a stored integer back to its kind.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;

public enum ThreatType {
    /**
     * The numbers are what the threatType column holds, so changing one would make rows already
     * saved read as a different kind.
     */
    RUNNING_AS_ROOT(1, ThreatCategory.DEVICE),
    DEVICE_ROOTED(2, ThreatCategory.DEVICE),
    SYSTEM_TAMPERING(3, ThreatCategory.DEVICE),
    FILES_SYSTEM_CHANGED(4, ThreatCategory.DEVICE),
    DAEMON_ANOMALY(5, ThreatCategory.DEVICE),
    DEVELOPER_OPTIONS_ON(6, ThreatCategory.DEVICE),
    USB_DEBUGGING_ON(7, ThreatCategory.DEVICE),
    GOOGLE_PLAY_PROTECT_DISABLED(8, ThreatCategory.DEVICE),
    PASSCODE_NOT_ENABLED(9, ThreatCategory.DEVICE),
    ENCRYPTION_NOT_ENABLED(10, ThreatCategory.DEVICE),
    UNKNOWN_SOURCES_ON(11, ThreatCategory.DEVICE),
    BLUEBORNE_VULNERABLE(12, ThreatCategory.DEVICE),
    APK_SUSPECTED(13, ThreatCategory.APPLICATION),
    SIDELOADED_APP(14, ThreatCategory.APPLICATION),
    OUT_OF_COMPLIANCE_APP(15, ThreatCategory.APPLICATION),
    UNSECURED_WIFI(16, ThreatCategory.NETWORK);

    private final int value;
    private final ThreatCategory category;

    ThreatType(int value, ThreatCategory category) {
        this.value = value;
        this.category = category;
    }

    public int getValue() {
        return value;
    }

    public ThreatCategory getCategory() {
        return category;
    }

    /**
     * Returns null for a value no type has.
     */
    public static ThreatType getThreatType(int value) {
        // A linear scan over all constants: for example 16 gives UNSECURED_WIFI, and 0 or 17 give
        // null.
        for (ThreatType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
