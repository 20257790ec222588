/*
 * Drives VpnNotificationService through the actions of the unsecured Wi-Fi notification and
 * through extras sent directly. It checks the trust and alert-suppression flags per BSSID, the
 * notification and the VPN service state. The steps run in order on shared state: the VPN is
 * started once and later actions reuse it. handle calls onHandleIntent on the current thread, so
 * its effects show at once, apart from work posted to the main looper, which idleMain runs.
 */
package com.prinevia.zips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.service.ZVpnServiceTest;
import com.prinevia.zdetection.utils.ZipsStatistics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@Config(shadows = ZVpnServiceTest.ShadowBuilder.class)
public class VpnNotificationServiceTest extends AppTestBase {
    /**
     * NETWORK is the BSSID on the threat, CURRENT the one the device is connected to, and OTHER
     * the BSSID of a second threat.
     */
    private static final String NETWORK = "02:00:00:00:00:01", CURRENT = "02:00:00:00:00:02", OTHER = "02:00:00:00:00:03";

    private void handle(Intent intent) {
        Robolectric.buildIntentService(VpnNotificationService.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent extra(String name) {
        return new Intent(app, VpnNotificationService.class).putExtra(name, true);
    }

    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void notificationActionsProtectTrustIgnoreAndStartTheVpn() throws Exception {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID(CURRENT);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // A null prepare result means VPN consent is already granted, so starting the VPN needs no
        // user step.
        ShadowVpnService.setPrepareResult(null);
        ServiceController<ZVpnService> vpn = ZVpnServiceTest.bindable(app);
        // Both switches start off, so any later change comes from the actions.
        ZipsStatistics.setBooleanStat("USER_VPN_TUNNEL_STATE", false);
        ZipsStatistics.setBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false);

        Threat threat = new Threat("w1", ThreatType.UNSECURED_WIFI, ThreatSeverity.IMPORTANT, 1L);
        threat.bssid = NETWORK;
        app.handleThreat(threat);
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // The actions are taken from the first notification, and their pending intents are
        // replayed by index below.
        Notification.Action[] actions = nm.getNotification(R.string.unsecured_wifi_network).actions;
        // CURRENT is marked suppressed up front, to see which actions clear it.
        WifiHelper.setNetworkSuppressAlerts(app, CURRENT, true);

        // An unrecognized extra does nothing, so the notification stays.
        handle(extra("UNKNOWN"));
        assertNotNull(nm.getNotification(R.string.unsecured_wifi_network));
        // Ignore removes the notification without starting the VPN or trusting NETWORK, and leaves
        // CURRENT's suppression as it was.
        handle(shadowOf(actions[3].actionIntent).getSavedIntent());
        assertNull("Ignore answers the notification", nm.getNotification(R.string.unsecured_wifi_network));
        assertFalse(ZVpnService.isStarting || WifiHelper.isNetworkTrusted(app, NETWORK));
        assertTrue(WifiHelper.isNetworkSuppressAlerts(app, CURRENT));

        app.handleThreat(threat);
        // The second action removes the notification and suppresses alerts for NETWORK without
        // trusting it. Once the service is created and started, it runs with unsecured traffic
        // tunnelled.
        handle(shadowOf(actions[1].actionIntent).getSavedIntent());
        assertNull(nm.getNotification(R.string.unsecured_wifi_network));
        assertFalse(WifiHelper.isNetworkTrusted(app, NETWORK));
        assertTrue(WifiHelper.isNetworkSuppressAlerts(app, NETWORK));
        vpn.create().startCommand(0, 1);
        assertTrue(ZVpnService.isRunning() && ZVpnService.isTunnelUnsecureTrafficEnabled);

        vpn.get().enablePhishing();
        vpn.get().disableTunnelUnsecureTraffic();
        // PROTECT_ONCE turns tunnelling back on and clears suppression for CURRENT. The extra
        // TRUST flag does not make CURRENT trusted, and NETWORK stays suppressed.
        handle(extra("PROTECT_ONCE").putExtra("TRUST", true));
        idleMain();
        assertTrue(ZVpnService.isTunnelUnsecureTrafficEnabled);
        assertFalse(WifiHelper.isNetworkSuppressAlerts(app, CURRENT) || WifiHelper.isNetworkTrusted(app, CURRENT));
        assertTrue(WifiHelper.isNetworkSuppressAlerts(app, NETWORK));

        // The VPN keeps running while phishing is expected to stay off.
        handle(extra("ENABLE_PHISHING"));
        idleMain();
        assertTrue(ZVpnService.isRunning() && !ZVpnService.isPhishingVpnEnabled());

        Threat other = new Threat("w2", ThreatType.UNSECURED_WIFI, ThreatSeverity.IMPORTANT, 2L);
        other.bssid = OTHER;
        app.handleThreat(other);
        // Trust on a second threat's notification trusts OTHER, removes the notification and stops
        // the VPN.
        handle(shadowOf(nm.getNotification(R.string.unsecured_wifi_network).actions[2].actionIntent).getSavedIntent());
        idleMain();
        assertNull("Trust answers the notification", nm.getNotification(R.string.unsecured_wifi_network));
        assertTrue(WifiHelper.isNetworkTrusted(app, OTHER) && !ZVpnService.isRunning());
        // A TRUST extra alone trusts the connected network, CURRENT, and starts nothing.
        handle(extra("TRUST"));
        assertTrue(WifiHelper.isNetworkTrusted(app, CURRENT));
        assertFalse(ZVpnService.isStarting);

        vpn.get().disableTunnelUnsecureTraffic();
        // On mobile data, ENABLE records the user's tunnel choice but does not start the VPN,
        // since there is no Wi-Fi network.
        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        handle(extra("ENABLE"));
        assertTrue(ZipsStatistics.getBooleanStat("USER_VPN_TUNNEL_STATE", false));
        assertFalse(ZVpnService.isRunning());
        assertFalse("no Wi-Fi, no VPN start", ZVpnService.isStarting);
    }
}
