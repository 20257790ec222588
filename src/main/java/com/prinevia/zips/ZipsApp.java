/*
 * Boots the app. It publishes itself and the app context, creates the alert channel, wires a
 * ThreatMonitor in as the threat and mitigation callback, and then starts detection. handleThreat
 * and recordMitigation post and cancel alerts by the same tag and id, so a mitigated threat
 * removes only its own alert. startLogin logs in on ThreadingHelper's thread and posts
 * ZipsStateEvent on success.
 */
package com.prinevia.zips;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZDetectionConfiguration;
import com.prinevia.zdetection.api.v1.siteinsight.ZProtect;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zips.bus.ZipsEventBus;
import com.prinevia.zips.bus.events.ZipsStateEvent;
import com.prinevia.zlog.ZLog;

/**
 * The app: starts detection, and shows the user the threats it finds.
 */
public class ZipsApp extends Application {
    static final String CHANNEL_ID = "zips_alerts";

    /**
     * Set first in onCreate, so both static getters return null until the app has been created.
     */
    private static ZipsApp sInstance;

    ThreatMonitor threatMonitor;
    private AutoLogin autoLogin;

    public static ZipsApp getInstance() {
        return sInstance;
    }

    public static ZipsApp instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Comes before detection starts, since helpers such as Zips and ApkUtil read the context
        // from ZDetectionInternal.
        ZDetectionInternal.setAppContext(this);
        Zcloud.no_op_load();
        ZLog.i("ZipsApp: onCreate");
        autoLogin = new AutoLogin(this);
        // The channel has to exist before any notification built with CHANNEL_ID is posted.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));

        threatMonitor = new ThreatMonitor(this);
        // Both callbacks and the observer are in place before startDetection, so threats found at
        // start reach the monitor.
        ZDetection.setThreatCallback(threatMonitor);
        ZDetection.setThreatMitigationCallback(threatMonitor);
        threatMonitor.registerObserver();
        // The VPN's notification uses the same channel and is ongoing, so the user cannot swipe it
        // away.
        ZProtect.setVpnNotificationCallback(context -> notification(context, R.string.vpn_active).setOngoing(true).build());
        ZDetection.startDetection(this, new ZDetectionConfiguration(JustificationActivity.class));
        ZipsEventBus.post(new ZipsStateEvent());
    }

    private static Notification.Builder notification(Context context, int titleId) {
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(titleId));
    }

    public AutoLogin getAutoLogin() {
        return autoLogin;
    }

    /** Logs in to the cloud in the background with the auto-login group. */
    public void startLogin(final boolean isAutoLogin) {
        ZLog.i("ZipsApp: startLogin auto=" + isAutoLogin);
        ThreadingHelper.getInstance().submit(() -> {
            // ZipsStateEvent is posted only when onLoginResult returns true for a login with the
            // stored group; on any other result subscribers hear nothing.
            if (ZDetectionInternal.onLoginResult(Zcloud.login(autoLogin.getGroupName()))) {
                ZipsEventBus.post(new ZipsStateEvent());
            }
        }, 0L);
    }

    public void cancelNotification(int id) {
        getSystemService(NotificationManager.class).cancel(id);
    }

    public Intent getJustificationIntent() {
        return ZDetectionInternal.getConfiguration().getJustificationIntent(this);
    }

    public boolean isDetectionActive() {
        return ZDetectionInternal.hasZDetectionStarted();
    }

    private static int notificationId(Threat threat) {
        // Unsecured Wi-Fi alerts use a string resource id as their notification id; other threats
        // use their type's value.
        return threat.getThreatType() == ThreatType.UNSECURED_WIFI ? R.string.unsecured_wifi_network : threat.getThreatType().getValue();
    }

    /** Each recorded threat has its own alert; the unsecured Wi-Fi alert is one for all networks. */
    private static String notificationTag(Threat threat) {
        // A stored threat other than Wi-Fi is tagged by its UUID, so two threats of one type get
        // two alerts; the Wi-Fi alert has a null tag and a single id, so each new one replaces the
        // last.
        return threat.getThreatType() != ThreatType.UNSECURED_WIFI && threat instanceof com.prinevia.zdetection.db.model.Threat
                ? ((com.prinevia.zdetection.db.model.Threat) threat).getThreatUUID() : null;
    }

    private PendingIntent vpnAction(String action, String bssid) {
        // The action travels as a boolean extra named after itself, for example "TRUST" = true,
        // with the network in "ID".
        Intent intent = new Intent(this, VpnNotificationService.class).putExtra(action, true);
        if (!TextUtils.isEmpty(bssid)) {
            intent.putExtra("ID", bssid);
        }
        // The request code differs per action, so the four buttons get distinct PendingIntents;
        // FLAG_UPDATE_CURRENT writes the latest bssid into one that already exists.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tells the user of a threat. An unsecured Wi-Fi network asks what to do, unless the user
     * trusts it, or chose to protect it always (then it is protected without asking).
     */
    public void handleThreat(Threat threat) {
        ZLog.i("ZipsApp: handleThreat " + threat.getThreatType());
        Notification.Builder builder = notification(this, R.string.threat_detected).setContentText(threat.getHumanThreatName());
        if (threat.getThreatType() == ThreatType.UNSECURED_WIFI) {
            // A stored threat carries its own network; any other threat falls back to the network
            // connected now.
            String bssid = threat instanceof com.prinevia.zdetection.db.model.Threat
                    ? ((com.prinevia.zdetection.db.model.Threat) threat).getBSSID() : WifiHelper.getCurrentBSSID(this);
            if (WifiHelper.isNetworkTrusted(this, bssid)) {
                return;
            }
            // A network set to always be protected gets the same service call as the
            // PROTECT_ALWAYS button, with no alert.
            if (WifiHelper.isNetworkSuppressAlerts(this, bssid)) {
                startService(new Intent(this, VpnNotificationService.class).putExtra("PROTECT_ALWAYS", true).putExtra("ID", bssid));
                return;
            }
            builder.setContentTitle(getString(R.string.unsecured_wifi_network))
                    .addAction(new Notification.Action.Builder(null, getString(R.string.protect_once), vpnAction("PROTECT_ONCE", bssid)).build())
                    .addAction(new Notification.Action.Builder(null, getString(R.string.protect_always), vpnAction("PROTECT_ALWAYS", bssid)).build())
                    .addAction(new Notification.Action.Builder(null, getString(R.string.trust), vpnAction("TRUST", bssid)).build())
                    .addAction(new Notification.Action.Builder(null, getString(R.string.ignore), vpnAction("IGNORE", bssid)).build());
        }
        // Threats other than Wi-Fi keep the generic title and the threat's name, with no actions.
        getSystemService(NotificationManager.class).notify(notificationTag(threat), notificationId(threat), builder.build());
    }

    /** A mitigated threat's notification goes. */
    public void recordMitigation(Threat threat) {
        // Uses the same tag and id as handleThreat, so only this threat's alert is removed.
        getSystemService(NotificationManager.class).cancel(notificationTag(threat), notificationId(threat));
        ZLog.i("ZipsApp: recordMitigation " + threat.getThreatType());
    }
}
