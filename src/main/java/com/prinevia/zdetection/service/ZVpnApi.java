/*
 * Three features, phishing, tunnelling of unsecure traffic and the network sinkhole, share one
 * tunnel whose flags are static fields on ZVpnService. Each enable sets its own flag, and the
 * tunnel and sinkhole also record the threat UUID that triggered them. Each disable clears its own
 * flag and stops the VPN when no other feature flag remains. stopVpn is the single teardown path:
 * it closes the descriptor, clears every flag and stops the service. Access to the descriptor is
 * synchronized on this object.
 */
package com.prinevia.zdetection.service;

import android.app.Service;
import android.os.ParcelFileDescriptor;

import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zlog.ZLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Owns the VPN interface descriptor for ZVpnService and keeps its static flags in step with the
 * enabled features. Once no feature needs the tunnel, the VPN is stopped.
 */
class ZVpnApi {
    private final ZVpnService service;
    private ParcelFileDescriptor vpnInterface = null;
    /**
     * Counts only the network changes seen while the service reports itself as running.
     */
    private int networkChanges = 0;
    /**
     * Keeps insertion order and ignores repeated URLs.
     */
    private final Set<String> whitelisted = new LinkedHashSet<>();

    ZVpnApi(ZVpnService service) {
        this.service = service;
    }

    void onCreate() {
        log("onCreate");
        ZVpnService.setIsRunning(true);
    }

    synchronized void setVpnInterface(ParcelFileDescriptor fd) {
        log("setVpnInterface: " + fd);
        // The old descriptor is closed before the new one is kept, so at most one is open at a
        // time.
        closeVpnInterface();
        vpnInterface = fd;
    }

    synchronized boolean hasVpnInterface() {
        return vpnInterface != null;
    }

    private synchronized void closeVpnInterface() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException ignored) {
            }
            // Cleared even when close fails, so this class never closes the same descriptor twice.
            vpnInterface = null;
        }
    }

    synchronized void notifyVpnWifiChangeIfRunning() {
        if (ZVpnService.isRunning()) {
            networkChanges++;
            log("notifyVpnWifiChangeIfRunning: networkChanges=" + networkChanges);
        }
    }

    synchronized void notifyWhitelisted(String url) {
        log("notifyWhitelisted: " + url);
        whitelisted.add(url);
    }

    void enablePhishing() {
        log("enablePhishing");
        ZVpnService.setIsPhishingVpnEnabled(true);
    }

    void disablePhishing() {
        log("disablePhishing");
        ZVpnService.setIsPhishingVpnEnabled(false);
        // The VPN is stopped only when neither of the other features still needs it.
        if (!ZVpnService.isTunnelUnsecureTrafficEnabled && !ZVpnService.isNetworkSinkholeEnabled) {
            stopVpn();
        }
    }

    void enableTunnelUnsecureTraffic(String threatId) {
        log("enableTunnelUnsecureTraffic: " + threatId);
        // Marks the tunnel as started by this action only when no other feature already had it up.
        if (!ZVpnService.isPhishingVpnEnabled() && !ZVpnService.isNetworkSinkholeEnabled) {
            ZVpnService.wasStartedByTunnelUnsecureTrafficAction = true;
        }
        ZVpnService.isTunnelUnsecureTrafficEnabled = true;
        // Stores the triggering threat UUID; a second enable overwrites the first one.
        ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID = threatId;
    }

    void disableTunnelUnsecureTraffic() {
        log("disableTunnelUnsecureTraffic");
        ZVpnService.isTunnelUnsecureTrafficEnabled = false;
        ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID = null;
        ZVpnService.wasStartedByTunnelUnsecureTrafficAction = false;
        // Same rule as in disablePhishing: the VPN stops only when no feature is left.
        if (!ZVpnService.isPhishingVpnEnabled() && !ZVpnService.isNetworkSinkholeEnabled) {
            stopVpn();
        }
    }

    void enableNetworkSinkhole(String threatId) {
        log("enableNetworkSinkhole: " + threatId);
        if (!ZVpnService.isPhishingVpnEnabled() && !ZVpnService.isTunnelUnsecureTrafficEnabled) {
            // Same ownership rule as for the tunnel action, applied to the sinkhole flag.
            ZVpnService.wasStartedBySinkhole = true;
        }
        ZVpnService.isNetworkSinkholeEnabled = true;
        ZVpnService.sinkholeOriginalThreatUUID = threatId;
    }

    void disableNetworkSinkhole() {
        log("disableNetworkSinkhole");
        ZVpnService.isNetworkSinkholeEnabled = false;
        ZVpnService.sinkholeOriginalThreatUUID = null;
        ZVpnService.wasStartedBySinkhole = false;
        if (!ZVpnService.isPhishingVpnEnabled() && !ZVpnService.isTunnelUnsecureTrafficEnabled) {
            stopVpn();
        }
    }

    void reloadVPNSettings() {
        log("reloadVPNSettings");
        // The phishing flag is recomputed from VpnUtil.shouldBeRunning before the session is
        // rebuilt.
        ZVpnService.setIsPhishingVpnEnabled(VpnUtil.shouldBeRunning());
        closeVpnInterface();
        // The old interface is closed first, so createSession starts with no descriptor.
        service.createSession();
    }

    void stopVpn() {
        log("stopVpn");
        // Every flag is cleared, so a later start begins with no feature on and no leftover threat
        // UUID.
        closeVpnInterface();
        ZVpnService.setIsPhishingVpnEnabled(false);
        ZVpnService.isTunnelUnsecureTrafficEnabled = false;
        ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID = null;
        ZVpnService.wasStartedByTunnelUnsecureTrafficAction = false;
        ZVpnService.isNetworkSinkholeEnabled = false;
        ZVpnService.sinkholeOriginalThreatUUID = null;
        ZVpnService.wasStartedBySinkhole = false;
        ZVpnService.setIsRunning(false);
        // The notification is removed before stopSelf is called.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }

    void onRevoke() {
        log("onRevoke");
        // Handled as a full stop.
        stopVpn();
    }

    void onDestroy() {
        log("onDestroy");
        // Unlike stopVpn, this leaves the feature flags unchanged.
        closeVpnInterface();
        ZVpnService.setIsRunning(false);
    }

    synchronized JSONObject getStats() {
        try {
            JSONObject stats = new JSONObject();
            stats.put("running", ZVpnService.isRunning());
            stats.put("phishing", ZVpnService.isPhishingVpnEnabled());
            stats.put("tunnel", ZVpnService.isTunnelUnsecureTrafficEnabled);
            // org.json's put with a null value removes the key, so tunnelThreat and sinkholeThreat
            // are absent when no threat is set.
            stats.put("tunnelThreat", ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID);
            stats.put("sinkhole", ZVpnService.isNetworkSinkholeEnabled);
            stats.put("sinkholeThreat", ZVpnService.sinkholeOriginalThreatUUID);
            stats.put("hasInterface", vpnInterface != null);
            stats.put("networkChanges", networkChanges);
            stats.put("whitelisted", new JSONArray(whitelisted));
            return stats;
        } catch (JSONException e) {
            // Wrapped as an unchecked exception so callers need not handle JSONException.
            throw new IllegalStateException(e);
        }
    }

    private static void log(String msg) {
        ZLog.i("ZVpnApi: " + msg);
    }
}
