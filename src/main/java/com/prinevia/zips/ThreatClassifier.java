/*
 * Builds fresh host, app and network classifiers on each classify call, bundles their three
 * results into one ZipsThreatClassification, and then bumps the daily scan counters in Zips.
 */
package com.prinevia.zips;

import android.content.Context;

import com.prinevia.zdetection.threats.AppThreatClassifier;
import com.prinevia.zdetection.threats.HostThreatClassifier;
import com.prinevia.zdetection.threats.NetworkThreatClassifier;

/**
 * Classifies the stored threats and the device's state; each run counts as one scan of each kind.
 */
class ThreatClassifier {
    private final Context context;

    ThreatClassifier(Context context) {
        this.context = context;
    }

    ZipsThreatClassification classify() {
        ZipsThreatClassification classification = new ZipsThreatClassification(
                new HostThreatClassifier(context).getClassification(),
                new AppThreatClassifier(context).getClassification(),
                new NetworkThreatClassifier(context).getClassification());
        // Counting only after all three classifications have returned means a classifier that
        // throws leaves the counters unchanged.
        Zips.countScans();
        return classification;
    }
}
