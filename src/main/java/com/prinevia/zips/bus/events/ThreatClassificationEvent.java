/*
 * Wraps one ZipsThreatClassification for the app bus; instances come only from create, since the
 * constructor is private, and hold the classification object as given.
 */
package com.prinevia.zips.bus.events;

import com.prinevia.zips.ZipsThreatClassification;

public class ThreatClassificationEvent {
    private final ZipsThreatClassification classification;

    private ThreatClassificationEvent(ZipsThreatClassification classification) {
        this.classification = classification;
    }

    public static ThreatClassificationEvent create(ZipsThreatClassification classification) {
        return new ThreatClassificationEvent(classification);
    }

    public ZipsThreatClassification getClassification() {
        return classification;
    }
}
