/*
 * Reacts to system broadcasts about connectivity, Wi-Fi state and device unlock, and passes what
 * it learns to the cloud layer and to WifiTracker. onReceive drops intents that have a null action
 * or that arrive before zdetection has started, and hands the rest to TaskScheduler as a Runnable.
 * That Runnable skips emulators, then calls checkUserPresent, checkWifiStatus and
 * Zcloud.updatePhishingDB in that order. Each check tests the action itself, so at most one of the
 * two checks acts on a given intent, while the phishing update runs for every scheduled intent.
 * Wi-Fi connect and disconnect events go through the shared WifiTracker.INSTANCE, which keeps the
 * last connection between broadcasts.
 */
package com.prinevia.zdetection.vulntests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.TaskScheduler;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.Zcloud;
import com.prinevia.zlog.ZLog;

/**
 * Broadcast Receiver that handles CONNECTIVITY_ACTION,
 * WIFI_STATE_CHANGED_ACTION and USER_PRESENT
 */
public class UnlockAndWifiReceiver extends BroadcastReceiver
{
    private static void logMessage( final String message, final Object... args )
    {
        ZLog.i("UnlockAndWifiReceiver: " + message, args);
    }
    
    /**
     * Processes the system's WIFI_STATE_CHANGED_ACTION and CONNECTIVITY_ACTION
     *
     * @param context Application's context
     * @param intent Should be the one that carries the ConnectivityManager.CONNECTIVITY_ACTION action
     */
    private void checkWifiStatus(final Context context, final Intent intent)
    {
        String action = intent.getAction();
        if (action == null) {
            logMessage("checkWifiStatus: action is null.");
            return;
        }
        // A Wi-Fi state change is only logged; WIFI_STATE_UNKNOWN is the value logged when the
        // extra is absent.
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
        {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            logMessage("\tWIFI_STATE_CHANGED_ACTION State: " + wifiState);
        }
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // Connection state goes to Zcloud for every connectivity broadcast, before the type
            // check, so changes on networks other than Wi-Fi are reported too.
            Zcloud.setConnectionState(WifiHelper.getConnectionStateType(context),
                    WifiHelper.getCurrentSSID(context),
                    WifiHelper.getCurrentBSSID(context));

            NetworkInfo networkinfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only Wi-Fi network info reaches the tracker; other network types stop here after the
            // Zcloud update.
            if ((networkinfo.getType() == ConnectivityManager.TYPE_WIFI)) {

                if (networkinfo.isConnected()) {

                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // The tracker is called only when the Wi-Fi service and its connection info
                    // are available; otherwise this connect event leaves the tracker's state
                    // unchanged.
                    if (wifiManager != null && wifiManager.getConnectionInfo() != null){
                        WifiTracker.INSTANCE.checkWifi(context,
                                WifiHelper.getCurrentBSSID(context),
                                WifiHelper.getCurrentSSID(context),
                                WifiHelper.getCurrentGateway(context),
                                WifiHelper.intToIp(wifiManager.getDhcpInfo().dns1),
                                WifiHelper.intToIp(wifiManager.getDhcpInfo().dns2));
                    }
                }
                else {
                    // A Wi-Fi broadcast that is not connected counts as a disconnect, so the
                    // tracker can close the record it remembered from the last connect.
                    WifiTracker.INSTANCE.onWifiDisconnected(context);
                }
            }
        }
    }

    /**
     * If the system's USER_PRESENT intent is received it will submit a request to read
     * the zdetection commands url. This will be done only if the push token wasn't registered
     * before.
     *
     * @param intent    Should be the one that carries the {@link Intent#ACTION_USER_PRESENT} action
     */
    private void checkUserPresent( final Intent intent)
    {
        if( intent.getAction() == null ) {
            return;
        }
        if (intent.getAction().equals( Intent.ACTION_USER_PRESENT ) ){
            logMessage( "\tcheckUserPresent()" );
            ZDeviceEvents.getInstance().submit("com.prinevia.zdetection.user_present");
            try {
                Zcloud.notifyScreenOn();
            } catch (Exception e) {
                logMessage("\tException: e");
            }
            // The stat defaults to false when it was never set, so the commands URL is requested
            // on every unlock until the push token is recorded as registered.
            if( ! ZipsStatistics.getBooleanStat( ZipsStatistics.STAT_PUSH_TOKEN_REGISTERED, false)) {
                logMessage( "\t\tReading commands URL on user active." );
                TaskScheduler.getInstance().requestCommandsUrl(0L);
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        logMessage("onReceive: intent=" + intent + " hashCode=" + hashCode());
        if (intent.getAction() == null) {
            logMessage("Intent action is null, ignoring");
            return;
        }
 
        // Broadcasts that arrive in this window are dropped, not queued for later.
        if (!ZDetectionInternal.hasZDetectionStarted()) {
            logMessage("UnlockAndWifiReceiver received intent but zdetection not yet started, ignoring");
            return;
        }
 
        // The checks run through TaskScheduler instead of inside onReceive; the Runnable captures
        // context and intent for later use.
        TaskScheduler.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
 
                // ignore if emulator
                if (ZDetection.isEmulator(context)) {
                    logMessage("Device is emulator, ignoring");
                    return;
                }

                logMessage("check start.");

                // An exception in an earlier step means the steps after it do not run for this
                // intent.
                try {
                    checkUserPresent(intent);
                    checkWifiStatus(context, intent);
                    Zcloud.updatePhishingDB();
                }
                catch (Exception e) { 
                }

                logMessage("check exit.");
            }
        }, 0);

    }
}
