/*
 * Collects the threats reported for one host together with a set of device posture flags, and
 * answers queries on them. addThreat appends every threat to a list and, for active ones, keeps
 * only the newest per threat type in a map, raising critical or elevated flags from its severity.
 * Posture flags start at fixed defaults and change only through setters, all protected except the
 * one for the non-upgradable OS flag. The getters hand back the internal collections rather than
 * copies.
 */
package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostThreatClassification {

    private boolean isDeveloperMode = false;
    private boolean thirdPartyApps = false;
    private boolean isRooted = false;
    private boolean isCompromised = false;
    private boolean hasActiveCriticalThreat = false;
    private boolean hasActiveElevatedThreat = false;
    private boolean isAdbEnabled = false;
    /**
     * Encryption, verify apps and passcode default to enabled. Every other posture flag defaults
     * to false until a setter changes it.
     */
    private boolean isEncryptedEnabled = true;
    private boolean isVerifiedAppsEnabled = true;
    private boolean isPasscodeEnabled = true;
    private boolean isOSVulnerable = false;
    private boolean isOSNonupgradableAndVulnerable = false;

    // Not read; isStageFrightVulnerable() always reports false.
    private static Boolean isStageFrightVulnerable;
    private boolean isBlueBorneVulnerable = false;

    private List<Threat> allThreats;
    private Map<ThreatType, Threat> activeThreats;

    /**
     * Package-private, so only classes in this package can create an instance. Both collections
     * start empty.
     */
    HostThreatClassification() {
        allThreats = new ArrayList<Threat>();
        activeThreats = new HashMap<ThreatType, Threat>();
    }

    protected void addThreat(Threat threat, boolean threatActive) {
        // Every threat lands here, active or not, in call order, so this list can hold several
        // threats of one type.
        allThreats.add(threat);
        if (!threatActive) {
            return;
        }

        Threat previousThreat = activeThreats.get(threat.getThreatType());

        // Keep only the newest active threat of each type
        if (previousThreat != null){
            // Ties keep the earlier threat. With a stored attack time of 100, a new threat at 100
            // is dropped, while one at 150 replaces it.
            if (threat.getAttackTime() <= previousThreat.getAttackTime()){
                return;
            }
        }
        activeThreats.put(threat.getThreatType(), threat);

        // The flags are set here and never cleared. If a newer low-severity threat replaces a
        // critical one of the same type, hasActiveCriticalThreat still reports true.
        if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
            hasActiveCriticalThreat = true;       
        } else if (threat.getThreatSeverity() == ThreatSeverity.IMPORTANT) {
            hasActiveElevatedThreat = true;
        }
    }

    /**
     * This overloads equals rather than overriding equals(Object), so hash-based collections still
     * compare by identity. Only the order-sensitive threat lists are compared, and the flags are
     * ignored. A null argument throws NullPointerException.
     */
    public boolean equals(HostThreatClassification classification) {
        return this == classification || allThreats.equals(classification.allThreats);
    }

    public Collection<Threat> getActiveThreats() {
        // Returns the map's live values view, in HashMap order, with at most one threat per type.
        return activeThreats.values();
    }

    /**
     * Builds a new list on each call by comparing enum constants directly. It returns an empty
     * list when no active threat has that severity.
     */
    public List<Threat> getActiveThreats(ThreatSeverity severity) {
        List<Threat> threats = new ArrayList<Threat>();
        for (Threat threat : getActiveThreats()) {
            if(threat.getThreatSeverity() == severity){
                threats.add(threat);
            }
        }

        return threats;
    }

    public List<Threat> getThreats() {
        // Returns the internal list itself, so changes made by a caller alter this object's state.
        return allThreats;
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveCriticalThreat;
    }

    public boolean hasActiveElevatedThreat() {
        return hasActiveElevatedThreat;
    }

    public boolean isAdbEnabled() {
        return isAdbEnabled;
    }

    public boolean isBlueBorneVulnerable() {
        return isBlueBorneVulnerable;
    }

    public boolean isCompromised() {
        return isCompromised;
    }

    public boolean isDeveloperMode() {
        return isDeveloperMode;
    }

    public boolean isEncryptedEnabled() {
        return isEncryptedEnabled;
    }

    public boolean isOSNonupgradableAndVulnerable() {
        return isOSNonupgradableAndVulnerable;
    }

    public boolean isOSVulnerable() {
        return isOSVulnerable;
    }

    public boolean isPasscodeEnabled() {
        return isPasscodeEnabled;
    }

    public boolean isRooted() {
        return isRooted;
    }

    /**
     * @deprecated always reports false.
     * @return {@code false}
     */
    @Deprecated
    public boolean isStageFrightVulnerable() {
        return false;
    }

    public boolean isVerifyAppsEnabled() {
        return isVerifiedAppsEnabled;
    }

    protected void setAdbEnabled(boolean adbEnabled) {
        this.isAdbEnabled = adbEnabled;   
    }

    protected void setBlueBorneVulnerable(boolean blueBorneVulnerable) {
        this.isBlueBorneVulnerable = blueBorneVulnerable;   
    }

    protected void setCompromised(boolean compromised) {
        this.isCompromised = compromised;   
    }

    protected void setDeveloperMode(boolean developerMode) {
        this.isDeveloperMode = developerMode;   
    }

    protected void setEncryptedEnabled(boolean encryptedEnabled) {
        this.isEncryptedEnabled = encryptedEnabled;   
    }

    public void setOSNonupgradableAndVulnerable(boolean osNonupgradableAndVulnerable) {
        this.isOSNonupgradableAndVulnerable = osNonupgradableAndVulnerable;   
    }

    protected void setOSVulnerable(boolean osVulnerable) {
        this.isOSVulnerable = osVulnerable;
    }

    protected void setPasscodeEnabled(boolean passcodeEnabled) {
        this.isPasscodeEnabled = passcodeEnabled;   
    }

    protected void setRooted(boolean rooted) {
        this.isRooted = rooted;   
    }

    protected void setSupportsThirdPartyApps(boolean supportsThirdPartyApps) {
        // Stored in thirdPartyApps, which is read back through supportsThirdPartyApps.
        this.thirdPartyApps = supportsThirdPartyApps;   
    }

    protected void setVerifyAppsEnabled(boolean verifyAppsEnabled) {   
        this.isVerifiedAppsEnabled = verifyAppsEnabled;
    }

    public boolean supportsThirdPartyApps() {
        return thirdPartyApps;
    }
}
