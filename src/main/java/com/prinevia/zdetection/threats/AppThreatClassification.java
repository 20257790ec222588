/*
 * Sorts app threats into downloaded malware, installed malware, sideloaded apps and
 * out-of-compliance apps, and answers queries about them. addThreat derives a key from the threat
 * type and a file path, keeps only the newest threat per key in a map, and files the threat in at
 * most one category list. The category lists feed the active-threat queries, which count only
 * IMPORTANT and CRITICAL severities. The per-category getters return unmitigated files or package
 * names without duplicates.
 */
package com.prinevia.zdetection.threats;

import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class classifies threats into downloaded malware, installed malware, sideloaded apps
 * and out of compliance apps.
 *
 */
public class AppThreatClassification {

    private static final String TAG = "AppThreatClassification";

    /**
     * Maps "key:<type>-<path>" to the newest threat seen for that key; every threat in the
     * category lists is also a value here, but not every value is in a list.
     */
    private Map<String, Threat> malwareList = new HashMap<>();

    private List<Threat> installedMalware = new ArrayList<>();
    private List<Threat> downloadedMalware = new ArrayList<>();
    private List<Threat> installedSideloaded = new ArrayList<>();

    private List<Threat> installedOoc = new ArrayList<>();

    AppThreatClassification() {
    }

    private List<Threat> getActiveDownloadedMalware() {
        List<Threat> activeMalware = new ArrayList<>();
        activeMalware.addAll(getThreatsBySeverity(downloadedMalware, ThreatSeverity.IMPORTANT));
        activeMalware.addAll(getThreatsBySeverity(downloadedMalware, ThreatSeverity.CRITICAL));
        return activeMalware;
    }

    private List<Threat> getActiveInstalledMalware() {
        List<Threat> activeMalware = new ArrayList<>();
        activeMalware.addAll(getThreatsBySeverity(installedMalware, ThreatSeverity.IMPORTANT));
        activeMalware.addAll(getThreatsBySeverity(installedMalware, ThreatSeverity.CRITICAL));
        return activeMalware;
    }

    private List<Threat> getActiveInstalledOoc() {
        List<Threat> activeMalware = new ArrayList<>();
        activeMalware.addAll(getThreatsBySeverity(installedOoc, ThreatSeverity.IMPORTANT));
        activeMalware.addAll(getThreatsBySeverity(installedOoc, ThreatSeverity.CRITICAL));
        return activeMalware;
    }

    private List<Threat> getActiveInstalledSideLoaded() {
        List<Threat> activeMalware = new ArrayList<>();
        activeMalware.addAll(getThreatsBySeverity(installedSideloaded, ThreatSeverity.IMPORTANT));
        activeMalware.addAll(getThreatsBySeverity(installedSideloaded, ThreatSeverity.CRITICAL));
        return activeMalware;
    }

    /**
     * Keeps list order, so callers that call this twice get IMPORTANT entries before CRITICAL
     * ones; threats of any other severity never count as active.
     */
    private List<Threat> getThreatsBySeverity(List<Threat> malwareList, ThreatSeverity threatSeverity) {
        List<Threat> malware = new ArrayList<>();
        for (Threat appThreat : malwareList) {
            if (appThreat.getThreatSeverity() == threatSeverity) {
                malware.add(appThreat);
            }
        }
        return malware;
    }

    /**
     * Prefixes the class name to the message and passes the format arguments through to ZLog.i
     * unchanged.
     */
    private static void info(String message, Object ... format) {
        message = "AppThreatClassification: " + message;
        ZLog.i(message, format);
    }

    private boolean isAppSideloaded(Threat appThreat) {
        return appThreat.getThreatType() == ThreatType.SIDELOADED_APP;
    }

    /**
     * A suspected APK counts as downloaded only when its malware path lies in the download
     * directory, as judged by ApkUtil.
     */
    private boolean isMalwareDownloaded(Threat threat) {
        boolean malwareDownloaded = false;
        if (threat.getThreatType() == ThreatType.APK_SUSPECTED &&
                ApkUtil.isInDownloadDirectory(threat.getMalwarePath())) {
            malwareDownloaded = true;
        }
        return malwareDownloaded;
    }

    private boolean isMalwareInstalled(Threat threat) {
        boolean malwareInstalled = false;
        if (threat.getThreatType() == ThreatType.APK_SUSPECTED) {
            if (ApkUtil.isInDataDirectory(threat.getMalwarePath())) {
                malwareInstalled = true;
            }
        }
        return malwareInstalled;
    }

    private boolean isOocApp(Threat appThreat) {
        return appThreat.getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP;
    }

    void addThreat(Threat threat) {
        String packageName = threat.getPackageName();
        boolean isAppMalwareInstalled = isMalwareInstalled(threat);
        boolean isAppMalwareDownloaded = isMalwareDownloaded(threat);
        boolean isAppSideloaded = isAppSideloaded(threat);
        boolean isAppOoc = isOocApp(threat);

        // The path used in the key falls back from the malware path, to the installed APK path of
        // the package, to the threat's file path; if all are empty, threats of one type share the
        // same key.
        String filePath = threat.getMalwarePath();
        if (TextUtils.isEmpty(filePath)) {
            filePath = ApkUtil.getApkPath(packageName);
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = threat.getFilePath();
        }
        // For example, a suspected APK at /sdcard/Download/a.apk yields "key:" plus the type's
        // string form, "-" and that path, so repeat reports of the same file replace one another.
        String key = "key:"+threat.getThreatType()+"-"+filePath;

        Threat previousThreat = malwareList.get(key);
        if (previousThreat != null) {
            // Equal attack times also count as already seen: a stored time of 100 rejects a new
            // 100 but is replaced by 150.
            if (previousThreat.getAttackTime() >= threat.getAttackTime()) {
                // We already have received a similar or newer threat
                return;
            }
            // The older instance leaves its category list along with its key.
            downloadedMalware.remove(previousThreat);
            // Removing from all four lists is needed because the old instance could sit in any of
            // them; without this, replaced threats would still be reported as active.
            installedMalware.remove(previousThreat);
            installedSideloaded.remove(previousThreat);
            installedOoc.remove(previousThreat);
        }

        // The map is updated before the Knox check, so a threat dropped below still shows up in
        // getThreats but in no active list.
        malwareList.put(key, threat);

        List<Threat> threatList = null;

        // Add downloaded malware.
        if (isAppMalwareDownloaded) {
            // Downloaded status is tested first, so a threat that qualifies as downloaded is never
            // filed as installed and skips the Knox check.
            threatList = downloadedMalware;

        } else if ( isAppMalwareInstalled || isAppSideloaded || isAppOoc) {

            // When Knox is activated, a threat whose package Knox has disabled is not active.
            boolean isKnoxActivated = KnoxManager.isActivated(ZDetectionInternal.getAppContext());
            if (isKnoxActivated) {
                // A package Knox reports as disabled is left out of every category list.
                boolean isEnabledPackage = KnoxManager.getApplicationStateEnabled(ZDetectionInternal.getAppContext(), packageName);
                if (!isEnabledPackage) {
                    return;
                }
            }

            // Add installed apk.
            if (isAppMalwareInstalled) {
                threatList = installedMalware;

            } else if (isAppSideloaded) {
                // Sideloaded and out-of-compliance threats are added directly, while malware goes
                // through threatList; the outcome is the same single-list membership.
                installedSideloaded.add(threat);

            } else if (isAppOoc) {
                installedOoc.add(threat);
            }
        }

        if (threatList != null) {
            threatList.add(threat);
        }
    }

    /**
     * Compares only the key-to-threat maps, so the result depends on how Threat defines equality;
     * the category lists are not compared on their own.
     */
    public boolean equals(AppThreatClassification appThreatClassification) {
        if (this != appThreatClassification) {
            // Compare the classified threats of both instances.
            if (!this.malwareList.equals(appThreatClassification.malwareList)) {
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Builds a new list each call in a fixed order: downloaded, installed, sideloaded, then
     * out-of-compliance, each with IMPORTANT before CRITICAL. Mitigation is not checked here.
     */
    public Collection<Threat> getActiveThreats() {
        List<Threat> activeMalware = new ArrayList<>();
        activeMalware.addAll(getActiveDownloadedMalware());
        activeMalware.addAll(getActiveInstalledMalware());
        activeMalware.addAll(getActiveInstalledSideLoaded());
        activeMalware.addAll(getActiveInstalledOoc());
        return activeMalware;
    }

    /**
     * Filters the combined active list, so passing a severity other than IMPORTANT or CRITICAL
     * always yields an empty list.
     */
    public List<Threat> getActiveThreats(ThreatSeverity threatSeverity) {
        List<Threat> threatsBySeverity = new ArrayList<>();
        for (Threat threat : this.getActiveThreats() ) {
            if (threat.getThreatSeverity() != threatSeverity) {
                continue;
            }
            threatsBySeverity.add(threat);
        }
        return threatsBySeverity;
    }

    public List<File> getDownloadedMalware() {

        List<File> files = new ArrayList<>();
        // Deduplicates by malware path, so two unmitigated threats on the same file give one File
        // entry.
        List<String> alreadyAdded = new ArrayList<>();
        // Build list of files from downloaded malicious apps.
        for (Threat threat : downloadedMalware) {
            // Skip mitigated threats.
            if (!threat.isMitigated()) {
                if (!alreadyAdded.contains(threat.getMalwarePath())) {
                    alreadyAdded.add(threat.getMalwarePath());
                    files.add(new File(threat.getMalwarePath()));
                }
            }
        }

        // Return files.
        return files;
    }

    /**
     * Returns package names rather than files; a package named by several unmitigated threats
     * appears once, in first-seen order.
     */
    public List<String> getInstalledMalware() {
        List<String> packageNames = new ArrayList<>();
        for (Threat threat : installedMalware) {
            // Skip mitigated threats.
            if (!threat.isMitigated()) {
                if (!packageNames.contains(threat.getPackageName())) {
                    packageNames.add(threat.getPackageName());
                }
            }
        }
        // Return package names.
        return packageNames;
    }

    public List<String> getInstalledSideLoaded() {
        List<String> packageNames = new ArrayList<>();
        for (Threat threat: this.installedSideloaded) {
            // Skip mitigated threats.
            if (!threat.isMitigated()) {
                if (!packageNames.contains(threat.getPackageName())) {
                    packageNames.add(threat.getPackageName());
                }
            }
        }
        // Return package names.
        return packageNames;
    }

    /**
     * Returns the map's live values view, not a copy, so later addThreat calls show through and
     * iteration order is not defined.
     */
    public Collection<Threat> getThreats() {
        return malwareList.values();
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveThreat(ThreatSeverity.CRITICAL);
    }

    /**
     * Builds the full filtered list just to test whether it is empty.
     */
    public boolean hasActiveThreat(ThreatSeverity threatSeverity) {
        return getActiveThreats(threatSeverity).size() > 0;
    }

}
