/*
 * Collects the Wi-Fi scan list into a caller-owned list when a broadcast arrives, then opens a
 * shared condition so the thread waiting in WifiSearcher.scanWifi can continue.
 */
package com.prinevia.zdetection.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.ConditionVariable;

import java.util.List;

class ScanResultReceiver extends BroadcastReceiver {

    final List<ScanResult> scanResults;
    final ConditionVariable scanDone;
    final WifiSearcher wifiSearcher;

    ScanResultReceiver(WifiSearcher wifiSearcher, List<ScanResult> scanResults, ConditionVariable scanDone) {
        this.wifiSearcher = wifiSearcher;
        this.scanResults = scanResults;
        this.scanDone = scanDone;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiSearcher.logInfo( "onReceive(): " + intent);
        try {
            // A null or empty list leaves the condition closed, so the waiter keeps blocking until
            // its timeout or a later broadcast.
            if (wifiSearcher.wifiManager.getScanResults()!=null && wifiSearcher.wifiManager.getScanResults().size()>0) {
                scanResults.addAll(wifiSearcher.wifiManager.getScanResults());
                scanDone.open();
            }
        } catch (Exception e) {
            WifiSearcher.logInfo( "\tException: " + e);
            // Opening on failure releases the waiter early with whatever the list already holds.
            scanDone.open();
        }
    }
}
