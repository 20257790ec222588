/*
 * The read-only view of a recorded threat that callbacks receive; the database model class
 * implements it.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

public interface Threat {
    ThreatType getThreatType();

    ThreatCategory getThreatCategory();

    long getAttackTime();

    ThreatSeverity getThreatSeverity();

    String getHumanThreatName();

    String getHumanThreatType();

    boolean isAlertVisible();
}
