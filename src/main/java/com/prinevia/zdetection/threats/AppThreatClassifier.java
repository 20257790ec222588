/*
 * Builds a classification of the stored app threats on first request: getClassification creates an
 * empty classification and fills it through calculate, and keeps returning that instance once a
 * pass has succeeded.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zlog.ZLog;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class AppThreatClassifier {
    private static final String TAG = "AppThreatClassifier";

    private final Context context;
    private AppThreatClassification appThreatClassification;
    /**
     * Set only when the provider query completes; if the database cannot be opened it stays false,
     * so the next getClassification call starts over.
     */
    private boolean calculated = false;

    public AppThreatClassifier(final Context context) {
        this.context = context;
    }

    private static void info(String message, Object... args) {
        ZLog.i(TAG + ": " + message, args);
    }

    public void calculate() {
        try {
            final List<Threat> threats = CupboardFactory.cupboard().withContext(context).
                        query(ZDetectionProvider.getContentUriThreatsApps(context), Threat.class).list();

            for (Threat threat : threats) {
                // Mitigated threats are skipped, so only unresolved ones are classified.
                if (!threat.isMitigated()) {
                    appThreatClassification.addThreat(threat);
                }
            }

            calculated = true;
        } catch (SQLiteCantOpenDatabaseException e) {
            calculated = false;
        }
    }

    public AppThreatClassification getClassification() {
        if (appThreatClassification == null || !calculated) {
            // calculate adds to this instance, so it must exist before calculate runs.
            appThreatClassification = new AppThreatClassification();
            calculate();
        }

        return appThreatClassification;
    }
}
