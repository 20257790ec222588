/*
 * Stores a detected threat as a cupboard row and exposes it through the public Threat interface.
 * Each read turns the stored integer, name and ordinal back into enums. Mitigation first writes
 * the updated row through ZDetectionProvider and then informs ZDetectionInternal, so the row has
 * changed before any callback runs.
 */
package com.prinevia.zdetection.db.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * A recorded threat, one row of the cupboard table "Threat". threatType holds the ThreatType value,
 * category the ThreatCategory name and severity the ThreatSeverity ordinal.
 */
public class Threat implements com.prinevia.zdetection.api.v1.Threat {

    public enum AppMitigationReason {
        UNINSTALLED
    }

    /**
     * Null until a row id is assigned; getUri and setMitigated need it set.
     */
    public Long _id;
    public String threatUUID;
    public int threatType;
    public String category;
    public int severity;
    public long threatTime;
    public String malwareName;
    public String packageName;
    public String malwarePath;
    public String filePath;
    public String malwareSource;
    /** Comma-separated. */
    public String malwareClassifications;
    public boolean detectedLocally;
    public String bssid;
    public String ssid;
    public boolean mitigated;
    public long mitigatedTime;
    public String appMitigationReason;

    public Threat() {
    }

    /**
     * The category is copied from the type, so category and threatType agree for threats built
     * here; the severity is stored as its ordinal, for example CRITICAL as 2.
     */
    public Threat(String threatUUID, ThreatType type, ThreatSeverity severity, long threatTime) {
        this.threatUUID = threatUUID;
        this.threatType = type.getValue();
        this.category = type.getCategory().name();
        this.severity = severity.ordinal();
        this.threatTime = threatTime;
    }

    @Override
    public ThreatType getThreatType() {
        // A stored value that no ThreatType has gives null.
        return ThreatType.getThreatType(threatType);
    }

    @Override
    public ThreatCategory getThreatCategory() {
        // valueOf throws IllegalArgumentException for text that is not a ThreatCategory name, and
        // NullPointerException for null.
        return ThreatCategory.valueOf(category);
    }

    @Override
    public long getAttackTime() {
        return threatTime;
    }

    @Override
    public ThreatSeverity getThreatSeverity() {
        // Indexes by ordinal, so a stored severity outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return ThreatSeverity.values()[severity];
    }

    public int getSeverity() {
        return severity;
    }

    @Override
    public String getHumanThreatName() {
        // Falls back to the type name when no malware name was recorded: DEVICE_ROOTED becomes
        // Device rooted.
        return TextUtils.isEmpty(malwareName) ? humanize(getThreatType().name()) : malwareName;
    }

    @Override
    public String getHumanThreatType() {
        // For example, NETWORK becomes Network.
        return humanize(category);
    }

    private static String humanize(String name) {
        String text = name.replace('_', ' ').toLowerCase();
        // Lower-cases everything and then upper-cases only the first character, so UNSECURED_WIFI
        // gives Unsecured wifi.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Threats of NORMAL severity are kept and reported, but not shown to the user.
     */
    @Override
    public boolean isAlertVisible() {
        return getThreatSeverity() != ThreatSeverity.NORMAL;
    }

    public String getThreatUUID() {
        return threatUUID;
    }

    public String getMalwareName() {
        return malwareName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMalwarePath() {
        return malwarePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMalwareSource() {
        return malwareSource;
    }

    public boolean getDetectedLocally() {
        return detectedLocally;
    }

    public String getBSSID() {
        return bssid;
    }

    public boolean isMitigated() {
        return mitigated;
    }

    public Uri getUri(Context context) {
        return ContentUris.withAppendedId(ZDetectionProvider.getContentUriThreats(context), _id);
    }

    /**
     * Marks the stored row mitigated and tells the mitigation callbacks. A threat already
     * mitigated is left as it is.
     */
    public void setMitigated(Context context) {
        // The early return keeps the first mitigatedTime and stops a second call from repeating
        // the update and the callback.
        if (mitigated) {
            return;
        }
        mitigated = true;
        mitigatedTime = System.currentTimeMillis();
        // Writes every field of this object back by _id, not just the mitigation columns, so other
        // changes made to the object are saved as well.
        context.getContentResolver().update(ZDetectionProvider.getContentUriThreats(context),
                CupboardFactory.cupboard().withEntity(Threat.class).toContentValues(this),
                "_id = ?", new String[]{String.valueOf(_id)});
        // Called after the update, so callbacks find the row already marked mitigated in the
        // provider.
        ZDetectionInternal.onThreatMitigated(context, this);
    }

    public void setAppMitigated(Context context, AppMitigationReason reason) {
        // The reason is set before setMitigated so it goes into the same row write; on a threat
        // already mitigated, the reason changes in memory only.
        appMitigationReason = reason.name();
        setMitigated(context);
    }

    @Override
    public boolean equals(Object o) {
        // Two objects are equal only when both UUID and mitigated flag agree, so the same threat
        // before and after mitigation compares unequal.
        return o instanceof Threat && TextUtils.equals(threatUUID, ((Threat) o).threatUUID)
                && mitigated == ((Threat) o).mitigated;
    }

    @Override
    public int hashCode() {
        // Uses the UUID alone, which stays consistent with equals because equal objects always
        // share a UUID.
        return threatUUID == null ? 0 : threatUUID.hashCode();
    }
}
