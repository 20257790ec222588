/*
 * Wraps the mitigated threat for the app bus; the private constructor leaves create as the only
 * way to build one.
 */
package com.prinevia.zips.bus.events;

import com.prinevia.zdetection.api.v1.Threat;

public class ThreatMitigatedEvent {
    private final Threat threat;

    private ThreatMitigatedEvent(Threat threat) {
        this.threat = threat;
    }

    public static ThreatMitigatedEvent create(Threat threat) {
        return new ThreatMitigatedEvent(threat);
    }

    public Threat getThreat() {
        return threat;
    }
}
