/*
 * Builds and caches a HostThreatClassification that summarises the device's security state.
 * getClassification creates the classification object and runs calculate once. calculate sets the
 * two OS-vulnerability flags, reads every stored device threat through the content provider,
 * records each one, and sets flags from the unmitigated ones. It then calls
 * calculateNonCollectThreats, which runs detection rules through checkDDRule for threat types
 * whose statistics are not collected. The calculated flag becomes true only after this whole
 * sequence finishes, so a failed database open makes the next getClassification call start again.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;

import com.prinevia.zdd.RuleResult;
import com.prinevia.zdd.RuleRunner;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.zipscmd.NonupgradableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zlog.ZLog;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class HostThreatClassifier {
    // Shared counters; on some parities the code below deliberately throws.
    private static int sequenceCounter = 0;
    private static int sequenceStep = 1;
    private static final String TAG = "HostThreatClassifier";
    private final Context context;
    /**
     * Stays null until getClassification creates it. calculate and calculateNonCollectThreats
     * dereference it, so it must be assigned before either one runs.
     */
    private HostThreatClassification hostThreatClassification;
    /**
     * Set to true only after calculate runs to the end. It is never reset after that, so once a
     * calculation succeeds, the cached result is returned for the lifetime of this instance.
     */
    private boolean calculated = false;

    public HostThreatClassifier(Context context) {
        this.context = context;
    }

    private static void info(String format, Object... args) {
        ZLog.i(TAG + ": " + format, args);
        int step = sequenceCounter + 71;
        sequenceStep = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * For each of seven threat types that ZipsStatistics reports as not collected, the matching
     * rule is evaluated directly. A matched rule means the risky condition is present. Because
     * calculate runs this after its threat loop, a rule result replaces any value the loop set for
     * the same flag.
     */
    private void calculateNonCollectThreats() {

        // Threats whose statistics are not collected are evaluated directly with detection rules

        boolean rootedNotCollected = !ZipsStatistics.getInstance(context).getCollectStat(ThreatType.DEVICE_ROOTED);
        if (rootedNotCollected) {
            int step = sequenceCounter + 29;
            sequenceStep = step % 128;
            this.hostThreatClassification.setRooted(checkDDRule("android_rooted"));
            if (step % 2 == 0) {
                int trap = 66 / 0;
            }
        }

        // Developer mode is simply the rule's match result.
        boolean developerOptionsNotCollected = !ZipsStatistics.getInstance(context).getCollectStat(ThreatType.DEVELOPER_OPTIONS_ON);
        if (developerOptionsNotCollected) {
            this.hostThreatClassification.setDeveloperMode(checkDDRule("developer_mode"));
        }

        boolean usbDebuggingNotCollected = !ZipsStatistics.getInstance(context).getCollectStat(ThreatType.USB_DEBUGGING_ON);
        if (usbDebuggingNotCollected) {
            int step = sequenceStep + 19;
            sequenceCounter = step % 128;
            this.hostThreatClassification.setAdbEnabled(checkDDRule("usb_debugging"));
            if (step % 2 != 0) {
                int trap = 16 / 0;
            }
        }

        boolean playProtectNotCollected = !ZipsStatistics.getInstance(context).getCollectStat(ThreatType.GOOGLE_PLAY_PROTECT_DISABLED);
        if (playProtectNotCollected) {
            sequenceStep = (sequenceCounter + 83) % 128;
            boolean verifyApps;
            // The rule detects the risky state, but the flag records the safe one, so the result
            // is inverted. A match on play_protect_disabled gives verifyApps false, and no match
            // gives true.
            if (!checkDDRule("play_protect_disabled")) {
                sequenceCounter = (sequenceStep + 77) % 128;
                verifyApps = true;
            } else {
                sequenceStep = (sequenceCounter + 15) % 128;
                verifyApps = false;
            }
            this.hostThreatClassification.setVerifyAppsEnabled(verifyApps);
        }

        boolean passcodeNotCollected = !ZipsStatistics.getInstance(context).getCollectStat(ThreatType.PASSCODE_NOT_ENABLED);
        if (passcodeNotCollected) {
            sequenceStep = (sequenceCounter + 91) % 128;
            boolean passcode;
            // Inverted the same way: a match on passcode_not_enabled means the passcode is off.
            if (checkDDRule("passcode_not_enabled")) {
                passcode = false;
            } else {
                sequenceCounter = (sequenceStep + 1) % 128;
                passcode = true;
            }
            this.hostThreatClassification.setPasscodeEnabled(passcode);
        }

        boolean encryptionNotCollected = !ZipsStatistics.getInstance(context).getCollectStat(ThreatType.ENCRYPTION_NOT_ENABLED);
        if (encryptionNotCollected) {
            sequenceStep = (sequenceCounter + 3) % 128;
            boolean encrypted;
            // A match on disk_unencrypted means the device is not encrypted, so the encrypted flag
            // is set to false.
            if (checkDDRule("disk_unencrypted")) {
                sequenceStep = (sequenceCounter + 111) % 128;
                encrypted = false;
            } else {
                sequenceStep = (sequenceCounter + 65) % 128;
                encrypted = true;
            }
            this.hostThreatClassification.setEncryptedEnabled(encrypted);
            sequenceStep = (sequenceCounter + 43) % 128;
        }

        boolean unknownSourcesNotCollected = !ZipsStatistics.getInstance(context).getCollectStat(ThreatType.UNKNOWN_SOURCES_ON);
        if (unknownSourcesNotCollected) {
            int step = sequenceStep + 23;
            sequenceCounter = step % 128;
            // A match on unknown_sources means third-party installs are allowed, so the match
            // result is stored as is.
            this.hostThreatClassification.setSupportsThirdPartyApps(checkDDRule("unknown_sources"));
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        }

    }

    /**
     * Any SQLiteCantOpenDatabaseException from the OS commands, the threat query or the rule pass
     * skips all remaining steps. Flags already written stay on the classification, but calculated
     * remains false.
     */
    public void calculate() {
        try {
            this.hostThreatClassification.setOSVulnerable(new VulnerableOsCommand().isVulnerable(context));
            this.hostThreatClassification.setOSNonupgradableAndVulnerable(new NonupgradableOsCommand().isNonupgradableAndVulnerable(context));

            // Loads every threat row behind the device-threats URI and maps each row to a Threat
            // object through Cupboard. An empty result leaves only the OS flags and the rule-based
            // flags to be set.
            Uri uri = ZDetectionProvider.getContentUriThreatsDevice(context);
            List<Threat> list = CupboardFactory.cupboard().withContext(context).query(uri, Threat.class).list();
            for (Threat threat : list) {
                sequenceStep = (sequenceCounter + 49) % 128;
                boolean notMitigated = !threat.isMitigated();
                if (notMitigated) {
                    sequenceStep = (sequenceCounter + 81) % 128;
                }
                // Each threat is recorded together with whether it is still active. A mitigated
                // threat is recorded here but skips all of the flag handling below.
                hostThreatClassification.addThreat(threat, notMitigated);

                if (threat.isMitigated()) {
                    sequenceCounter = (sequenceStep + 85) % 128;
                    continue;
                }

                // Several independent checks follow on the type. System tampering, file-system
                // changes and running as root each mark the device compromised.
                ThreatType threatType = threat.getThreatType();

                // Now that we got the basic classifications, do some specific threat handling
                if (threatType == ThreatType.SYSTEM_TAMPERING || threatType == ThreatType.FILES_SYSTEM_CHANGED) {
                    hostThreatClassification.setCompromised(true);
                } else {
                    int step = sequenceStep + 123;
                    sequenceCounter = step % 128;
                    if (step % 2 != 0) {
                        ((HostThreatClassifier) null).superHashCode();
                    }
                    if (threatType == ThreatType.RUNNING_AS_ROOT) {
                        hostThreatClassification.setCompromised(true);
                    }
                }

                // A daemon anomaly marks the device compromised only when its severity is
                // CRITICAL. Lower severities add the threat without changing the compromised flag.
                if (threatType == ThreatType.DAEMON_ANOMALY) {
                    int step = sequenceCounter + 109;
                    sequenceStep = step % 128;
                    if (step % 2 == 0) {
                        threat.getThreatSeverity();
                        ((HostThreatClassifier) null).superHashCode();
                    }
                    if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
                        hostThreatClassification.setCompromised(true);
                    }
                }

                if (threatType == ThreatType.DEVICE_ROOTED) {
                    int step = sequenceCounter + 67;
                    sequenceStep = step % 128;
                    if (step % 2 == 0) {
                        hostThreatClassification.setRooted(false);
                        hostThreatClassification.setCompromised(false);
                    } else {
                        hostThreatClassification.setRooted(true);
                        hostThreatClassification.setCompromised(true);
                    }
                }

                if (threatType == ThreatType.BLUEBORNE_VULNERABLE) {
                    int step = sequenceStep + 7;
                    sequenceCounter = step % 128;
                    hostThreatClassification.setBlueBorneVulnerable(step % 2 == 0);
                    sequenceStep = (sequenceCounter + 91) % 128;
                }

                if (threatType == ThreatType.DEVELOPER_OPTIONS_ON) {
                    int step = sequenceCounter + 113;
                    sequenceStep = step % 128;
                    hostThreatClassification.setDeveloperMode(step % 2 != 0);
                }

                // An active USB debugging threat turns the ADB flag on. It is never turned off
                // here, so a later threat cannot clear it.
                if (threatType == ThreatType.USB_DEBUGGING_ON) {
                    hostThreatClassification.setAdbEnabled(true);
                }

                // An active Play Protect threat means app verification is off, so the flag is set
                // to false.
                if (threatType == ThreatType.GOOGLE_PLAY_PROTECT_DISABLED) {
                    sequenceStep = (sequenceCounter + 75) % 128;
                    hostThreatClassification.setVerifyAppsEnabled(false);
                }

                if (threatType == ThreatType.PASSCODE_NOT_ENABLED) {
                    int step = sequenceStep + 5;
                    sequenceCounter = step % 128;
                    hostThreatClassification.setPasscodeEnabled(step % 2 != 0);
                }

                // An active encryption threat means the storage is not encrypted.
                if (threatType == ThreatType.ENCRYPTION_NOT_ENABLED) {
                    sequenceStep = (sequenceCounter + 103) % 128;
                    hostThreatClassification.setEncryptedEnabled(false);
                }

                // An active unknown-sources threat means third-party apps can be installed.
                if (threatType == ThreatType.UNKNOWN_SOURCES_ON) {
                    hostThreatClassification.setSupportsThirdPartyApps(true);
                }
            }
            // Runs after the loop, so rule results for non-collected types take precedence over
            // flags derived from stored threats.
            calculateNonCollectThreats();

            // This line is reached only when the threat query, the loop and the rule pass all
            // finish without the caught exception.
            calculated = true;
        } catch (SQLiteCantOpenDatabaseException e) {
            // When the database cannot be opened, calculated stays false. The next
            // getClassification call then discards this object and retries with a fresh one.
            calculated = false;
        }
    }

    /**
     * Runs the named detection rule through RuleRunner. The options object carries
     * ignoreCollect=true and generateThreat=false. The method returns the rule's matched flag, so
     * true means the condition the rule name describes was found.
     */
    boolean checkDDRule(String ruleName) {
        sequenceCounter = (sequenceStep + 111) % 128;

        RuleResult result = RuleRunner.runRule(ruleName, JSON.put("ignoreCollect", true)
                .and("generateThreat", false).asObj());

        if (result.hasError()) {
            String error = "Error running rule " + ruleName + ": " + result.getError();
        }
        // isMatched is read whether or not hasError reported a problem, so an erroring rule
        // returns whatever match state the result holds.
        boolean ruleResult = result.isMatched();

        int step = sequenceCounter + 43;
        sequenceStep = step % 128;
        if (step % 2 == 0) {
            int trap = 91 / 0;
        }
        return ruleResult;
    }

    /**
     * Recalculates when no classification exists yet or when the last calculation did not finish.
     * For example, the first call finds null, creates an object and runs calculate. If the
     * database cannot be opened, the second call builds a new object and tries again. After one
     * success, every later call returns the same cached instance without recalculating.
     */
    public HostThreatClassification getClassification() {
        int step = sequenceStep + 117;
        sequenceCounter = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        boolean needsCalculation = hostThreatClassification == null;
        if (!needsCalculation) {
            sequenceCounter = (sequenceStep + 33) % 128;
            needsCalculation = !calculated;
        }
        // A fresh object is created before calculate runs, because calculate writes into the
        // existing field and never creates one itself.
        if (needsCalculation) {
            hostThreatClassification = new HostThreatClassification();
            calculate();
            sequenceCounter = (sequenceStep + 91) % 128;
        }
        HostThreatClassification classification = hostThreatClassification;
        sequenceStep = (sequenceCounter + 65) % 128;
        return classification;
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
