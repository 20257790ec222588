/*
 * Turns an engine event into a stored threat or a mitigation. A detection is copied field by field
 * into a Threat and passed to ZDetectionInternal.recordThreat, which stores and reports it. A
 * mitigation looks up the stored threat by its UUID and marks it. Events with other names are only
 * logged.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal.zIPSEvent;
import com.prinevia.zips.internal.ZipsInternal.zThreat;
import com.prinevia.zips.internal.ZipsInternal.zips_event_names;
import com.prinevia.zlog.ZLog;

import java.util.UUID;

/**
 * Carries out the detection engine's events.
 */
public class EventInterpreter {

    private static void info(String message) {
        ZLog.i("EventInterpreter: " + message);
    }

    public void handleEvent(Context context, zips_event_names name, zIPSEvent event) {
        info("handleEvent: " + name);
        switch (name) {
            case EVENT_THREAT_DETECTED:
                zThreat detected = event.getThreatDetected();
                ThreatType type = ThreatType.getThreatType(detected.getType());
                // A type the ThreatType table does not know is dropped before anything is stored.
                if (type == null) {
                    info("\tUnknown threat type: " + detected.getType());
                    return;
                }
                // An empty engine UUID is replaced by a random one so that each stored threat has
                // an identity. The severity number is used as the ThreatSeverity ordinal, and an
                // attack time of zero or less falls back to the current time.
                Threat threat = new Threat(TextUtils.isEmpty(detected.getThreatUuid()) ? UUID.randomUUID().toString() : detected.getThreatUuid(),
                        type, ThreatSeverity.values()[detected.getSeverity()],
                        detected.getAttackTime() > 0 ? detected.getAttackTime() : System.currentTimeMillis());
                threat.malwareName = detected.getMalwareName();
                threat.packageName = detected.getPackageName();
                threat.malwarePath = detected.getMalwarePath();
                threat.filePath = detected.getFilePath();
                threat.malwareSource = detected.getMalwareSource();
                // The classifications list is stored as one comma-joined string; an empty list
                // gives an empty string.
                threat.malwareClassifications = TextUtils.join(",", detected.getMalwareClassificationsList());
                threat.detectedLocally = detected.getDetectedLocally();
                threat.bssid = detected.getBssid();
                threat.ssid = detected.getSsid();
                ZDetectionInternal.recordThreat(context, threat);
                break;
            case EVENT_THREAT_MITIGATED:
                // A mitigation for a UUID with no stored threat is ignored.
                Threat stored = ThreatUtil.getThreat(context, event.getThreatMitigated().getThreatUuid());
                if (stored != null) {
                    stored.setMitigated(context);
                }
                break;
            default:
                info("\tNot handled: " + name);
        }
    }
}
