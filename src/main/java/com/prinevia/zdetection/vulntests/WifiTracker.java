/*
 * Keeps a record of each Wi-Fi access point in the zdetection content provider, using Cupboard to
 * map WifiConnection rows. checkWifi looks up a row by encrypted BSSID and then inserts a new row
 * or refreshes the existing one. Before it saves, it decides whether to report a connect. It then
 * stores the saved BSSID in lastWifiBSSID. onWifiDisconnected uses that remembered BSSID to find
 * the row, stamp its disconnect time and report the disconnect. A disconnect that comes with no
 * prior checkWifi, or with no matching row, is reported with an empty BSSID.
 */
package com.prinevia.zdetection.vulntests;

import static com.prinevia.zdetection.db.contentprovider.ZDetectionProvider.getContentUriWifi;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.content.ContentValues;
import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.concurrent.TimeUnit;

public class WifiTracker {
    private static void logTrack(final String message, final Object... args ) {
        ZLog.i("ZWifiTracker: " + message, args);
    }
    
    /**
     * A single shared instance, so that connect and disconnect calls made by the receiver see the
     * same lastWifiBSSID.
     */
    public final static WifiTracker INSTANCE = new WifiTracker();
    
    // Private Constructor
    private WifiTracker() {
    }
    
    /**
     * BSSID of the row that checkWifi saved last, read after encrypt(); null means there is no row
     * to close. Only a disconnect that finds the row resets it to null.
     */
    private String lastWifiBSSID = null;
    
    void onWifiDisconnected(Context context) {
        logTrack("Current Wifi disconnected: lastWifiBSSID=" + lastWifiBSSID);
        if (lastWifiBSSID != null) {
            WifiConnection prevConn = cupboard().withContext(context)
                    .query(getContentUriWifi(context).buildUpon().appendPath("bssid")
                            .appendPath(lastWifiBSSID).build(), WifiConnection.class).get();
            if (prevConn != null) {
                // The row is decrypted so that its bssid and ssid are readable for notifications
                // and logs. It is encrypted again before it is turned into ContentValues, so the
                // stored row keeps its encrypted form.
                prevConn.decrypt();
                prevConn.disconnectTime = System.currentTimeMillis();
                ZDetectionInternal.notifyNetworkDisconnect(prevConn.bssid);
                
                ZipsStatistics.setStat(ZipsStatistics.STAT_WIFI_DISCONNECTED, prevConn.disconnectTime);
                
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Disconnect: " + prevConn.ssid);
                
                prevConn.encrypt();
                ContentValues values = cupboard().withEntity(WifiConnection.class).toContentValues(prevConn);
                // The update is keyed on _id, so only this row changes.
                cupboard().withContext(context).update(getContentUriWifi(context), values, "_id = ?", prevConn._id.toString());
                lastWifiBSSID = null;
            }
            else {
                ZDetectionInternal.notifyNetworkDisconnect("");
            }
        } else {
            ZDetectionInternal.notifyNetworkDisconnect("");
        }
    }
    
    public void checkWifi(final Context context, final String bssid, final String ssid, final String gateway,
                          final String dns1, final String dns2) {
        logTrack("checkWifi(): " + ssid + "," + bssid);

        WifiConnection newConn = new WifiConnection(bssid, ssid, gateway, dns1, dns2);
        
        logTrack("\tSearching for a previous WifiConnection entry: " + newConn.bssid);
        
        // The path segment is the encrypted BSSID, which is the same form that earlier put and
        // update calls saved.
        WifiConnection prevConn = cupboard().withContext(context)
                .query(getContentUriWifi(context).buildUpon().appendPath("bssid")
                        .appendPath(newConn.getEncryptedBssid()).build(), WifiConnection.class).get();

        if (prevConn != null) {
            prevConn.decrypt();
            logTrack("\tFound a previous connection this wifi: ");
            logTrack("\tSSID: " + prevConn.ssid);
            logTrack("\tBSSID: " + (prevConn.bssid));
            logTrack("\tDisconnect Time: " + prevConn.disconnectTime);
            logTrack("\tConnect Time: " + prevConn.connectTime);
            long diffConnectMill = System.currentTimeMillis() - prevConn.connectTime;
            logTrack("\tTime between connections: " + diffConnectMill);

            // this means this WIFI was disconnected and the prev connection
            // has already been processed.
            // Or, if bouncing on the APs, this ensures that it takes at least
            // 5 seconds to process a previous WIFI.
            if ((prevConn.disconnectTime > 0) || (diffConnectMill > TimeUnit.SECONDS.toMillis(5))) {
                logTrack("\tRunning checks on this WiFi");
                // we found a connection that needs to be rechecked, just set the
                // fields needed and re-persist it.
                prevConn.disconnectTime = 0;
                prevConn.connectTime = System.currentTimeMillis();

                ZipsStatistics.setStat(ZipsStatistics.STAT_WIFI_CONNECTED, prevConn.connectTime);

                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Connected: " + prevConn.bssid);
                // false marks a BSSID that was already stored; a BSSID with no row is reported
                // with true in the branch below.
                ZDetectionInternal.notifyNetworkConnect(prevConn.bssid, false);

                newConn = prevConn;
            } else {
                // if prevConnection is not disconnected and it connected a few seconds
                // ago. then we continue to the next connection skipping the vulnerability checks.
                newConn = prevConn;
                // connectTime is left unchanged here, so repeated quick broadcasts keep measuring
                // from the first connect, and the first broadcast after 5 seconds passes the test.
                newConn.disconnectTime = 0;
                logTrack("\tThis connection never disconnected or reconnected too quickly -- so no need to process again.");
            }
        } else {
            // new connection run checks, and obviously persist.
            logTrack("\tThis is a new WiFi -- running checks.");

            // newConn.connectTime is whatever the WifiConnection constructor set; this method does
            // not assign it on this path.
            ZipsStatistics.setStat(ZipsStatistics.STAT_WIFI_CONNECTED, newConn.connectTime);

            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Connected: " + newConn.ssid);
            ZDetectionInternal.notifyNetworkConnect(newConn.bssid, true);
        }
        
        newConn.encrypt();
        // A null _id means the row came from the constructor and is inserted with put; a row that
        // was found in the lookup keeps its _id and is updated in place.
        if (newConn._id == null) {
            cupboard().withContext(context).put(getContentUriWifi(context), newConn);
        } else {
            ContentValues values = cupboard().withEntity(WifiConnection.class).toContentValues(newConn);
            cupboard().withContext(context).update(getContentUriWifi(context), values, "_id = ?", newConn._id.toString());
        }
        
        // The value is taken after encrypt(), so onWifiDisconnected appends it to the lookup path
        // directly, without calling getEncryptedBssid.
        lastWifiBSSID = newConn.bssid;
    }
}
