/*
 * Lists the BSSIDs of nearby Wi-Fi access points. getBssids gets scan results from scanWifi, which
 * starts a fresh scan and waits for ScanResultReceiver to fill a list and open a
 * ConditionVariable. If a scan cannot start, scanWifi uses the system's last scan list instead.
 * wifiManager is package-visible because the receiver reads results through it.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

public class WifiSearcher {

    final WifiManager wifiManager;
    private final Context context;

    public WifiSearcher(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    // do a scan, or get current scan list
    private List<ScanResult> scanWifi() {
        logInfo( "getScanResults");
        // Starts closed so block waits until the receiver opens it.
        final ConditionVariable scanDone = new ConditionVariable(false);
        final List<ScanResult> scanResults = new ArrayList<ScanResult>();
        if (wifiManager.startScan()) {
            logInfo( "\tScanning ...");
            ScanResultReceiver receiver = new ScanResultReceiver(this, scanResults, scanDone);
            IntentFilter intFilt = new IntentFilter();
            intFilt.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // Registered on the application context and removed right after the wait, so each call
            // uses its own receiver and list.
            context.getApplicationContext().registerReceiver(receiver, intFilt);
            // Blocks the calling thread for at most 15000 ms. On timeout the list is returned as
            // it is, possibly empty.
            scanDone.block(15000);
            context.getApplicationContext().unregisterReceiver(receiver);
        } else {
            scanResults.addAll(wifiManager.getScanResults());
            logInfo( "\tUsing existing Scan list ...");
        }
        logInfo( "\treturning: " + scanResults.size());
        return scanResults;
    }

    static void logInfo(String message) {
        ZLog.i("WifiSearcher", message);
    }


    /**
     * Skips null results and empty BSSIDs but keeps duplicates, so the list can be shorter than
     * the scan.
     */
    public List<String> getBssids(boolean upperCase) {
        logInfo( "getAllBssid");
        List<ScanResult> scanResults = scanWifi();
        List<String> retList = new ArrayList<String>();
        for (ScanResult result : scanResults) {
            if (result != null && !TextUtils.isEmpty(result.BSSID)) {
                // When upperCase is true the BSSID is upper-cased; otherwise it is kept as
                // reported.
                String val = upperCase ? result.BSSID.toUpperCase() : result.BSSID;
                retList.add(val);
            }
        }
        return retList;
    }



}
