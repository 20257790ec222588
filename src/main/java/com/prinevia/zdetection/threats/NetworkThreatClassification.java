/*
 * Collects threats into a history list and, for threats passed as still active, into a per-type
 * map that keeps only the newest threat of each type, plus two severity flags. addThreat is the
 * only method that writes any of this state; the getters read the list, the map, or a
 * severity-filtered copy of the map's values. The equals overload compares only the history list.
 */
package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkThreatClassification {

    /**
     * Every added threat in call order, active or not; duplicates are kept.
     */
    private List<Threat> allThreats = new ArrayList<>();

    /**
     * Holds at most one threat per type: the active one with the largest attack time seen so far.
     */
    private Map<ThreatType, Threat> activeThreats = new HashMap<>();

    private boolean hasActiveCriticalThreat = false;

    private boolean hasActiveElevatedThreat = false;

    NetworkThreatClassification() {
    }

    /**
     * For one type, attack times 100, 200, then 150 leave the 200 threat in the map, and an equal
     * time keeps the earlier one. The severity flags are set by every active threat, even one the
     * map does not keep. Nothing here clears them, so they only ever go from false to true.
     */
    public void addThreat(Threat threat, boolean threatStillActive) {
        allThreats.add(threat);

        if (threatStillActive) {
            Threat existingThreat = activeThreats.get(threat.getThreatType());
            if (existingThreat != null) {
                if (existingThreat.getAttackTime() < threat.getAttackTime()) {
                    activeThreats.put(threat.getThreatType(), threat);
                }
            } else {
                activeThreats.put(threat.getThreatType(), threat);
            }

            if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
                hasActiveCriticalThreat = true;
            } else if (threat.getThreatSeverity() == ThreatSeverity.IMPORTANT) {
                hasActiveElevatedThreat = true;
            }
        }
    }

    public boolean equals(NetworkThreatClassification otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (!allThreats.equals(otherObject.allThreats)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<Threat> getActiveThreats() {
        return activeThreats.values();
    }

    /**
     * Filters a snapshot into a new list, so later addThreat calls do not change a list already
     * returned.
     */
    public List<Threat> getActiveThreats(ThreatSeverity threatSeverity) {
        List<Threat> activeThreats = new ArrayList<>();

        for (Threat activeThreat: this.activeThreats.values()) {
            if (activeThreat.getThreatSeverity() == threatSeverity) {
                activeThreats.add(activeThreat);
            }
        }

        return activeThreats;
    }

    /**
     * Returns the backing list itself, so changes a caller makes to it alter this object.
     */
    public List<Threat> getThreats() {
        return allThreats;
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveCriticalThreat;
    }

    public boolean hasActiveElevatedThreat() {
        return hasActiveElevatedThreat;
    }

}
