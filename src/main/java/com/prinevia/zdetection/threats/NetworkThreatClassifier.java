/*
 * Builds a NetworkThreatClassification from the network threats stored through the app's content
 * provider. getClassification creates a fresh classification and runs calculate when none exists
 * or the last run did not finish. calculate reads the current WiFi BSSID, SSID and gateway, looks
 * up the stored connection for that BSSID, then feeds each stored threat into the classification
 * with "not mitigated" as its active flag. The shared calculated flag decides whether a cached
 * result is reused.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zlog.ZLog;

import java.util.Iterator;

import nl.qbusict.cupboard.CupboardFactory;

public class NetworkThreatClassifier {
    private static final String TAG = "NetworkThreatClassifier";

    private final Context context;

    /**
     * Created only by getClassification and filled by calculate.
     */
    private NetworkThreatClassification networkThreatClassification;
    /**
     * Becomes true only when a calculate run gets through the whole threat query without a
     * database-open failure.
     */
    private boolean calculated = false;

    public NetworkThreatClassifier(Context context) {
        this.context = context;
    }

    private static void info(String format, Object... args) {
        ZLog.i(TAG + ": " + format, args);
    }

    /*
     Looks up the current WiFi connection and adds every stored network threat
     to the classification; threats that are not mitigated count as active.
     */
    public void calculate() {

        try {
            final long startTime = System.currentTimeMillis();
            final String bssid = WifiHelper.getCurrentBSSID(context);
            final String ssid = WifiHelper.getCurrentSSID(context);
            final String gateway = WifiHelper.getCurrentGateway(context);

            WifiConnection wifiConnection = new WifiConnection(bssid, ssid, gateway, "", "");
            // Copied before encrypt() runs; the lookup below appends the bssid field as it stands
            // after encrypt().
            final String connectedBssid = wifiConnection.bssid;
            wifiConnection.encrypt();
            // Cupboard's get() yields null when no stored connection matches, which is why
            // decrypt() is guarded.
            wifiConnection = CupboardFactory.cupboard().withContext(context)
                    .query(ZDetectionProvider.getContentUriWifi(context).buildUpon().appendPath("bssid").appendPath(wifiConnection.bssid).build(), WifiConnection.class).get();
            if (wifiConnection != null) {
                wifiConnection.decrypt();
            }

            Iterator<Threat> threatsIterator = CupboardFactory.cupboard().withContext(context).query(ZDetectionProvider.getContentUriThreatsNetwork(context), Threat.class).list().iterator();
            while (threatsIterator.hasNext()) {
                Threat threat = threatsIterator.next();
                // A threat counts as active exactly when it is not marked mitigated.
                boolean isActiveThreat = !threat.isMitigated();

                final String activeLine = "    * Threat: isActiveThreat=" + isActiveThreat;
                final String severityLine = "    *         severity=" + threat.getSeverity();
                final String connectionLine = "    *         wifiConnection=" + wifiConnection;
                final String connectedBssidLine = "    *         connectedBssid=" + connectedBssid;
                final String threatBssidLine = "    *         threatBSSID=" + threat.getBSSID();
                final String attackTimeLine = "    *         attackTime: " + threat.getAttackTime();
                final String connectTimeLine = "    *         connectTime: " + (wifiConnection != null ? wifiConnection.connectTime : "null");
                final String disconnectTimeLine = "    *         disconnectTime: " + (wifiConnection != null ? wifiConnection.disconnectTime : "null");

                // Adds to whatever classification the field holds, so that object must already
                // exist. getClassification makes a new one before each run so that reruns do not
                // stack duplicate threats.
                networkThreatClassification.addThreat(threat, isActiveThreat);
            }

            final String summary = "\tTime to calculate: " + (System.currentTimeMillis() - startTime) + "ms";
            calculated = true;

        } catch (SQLiteCantOpenDatabaseException ex) {
            final String failure = "\tException: " + ex + " could not load the Threat DB";
            // Stays false so that the next getClassification call discards this classification and
            // runs the calculation again.
            calculated = false;
        }
    }

    public NetworkThreatClassification getClassification() {
        // Recomputes when nothing is cached or the last run failed. After a successful run, the
        // same object is returned on every call without reading the database again.
        if (networkThreatClassification == null || !calculated) {
            networkThreatClassification = new NetworkThreatClassification();
            calculate();
        }

        return networkThreatClassification;
    }
}
