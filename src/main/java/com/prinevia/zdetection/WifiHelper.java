/*
 * Reads the current Wi-Fi connection details from WifiManager and ConnectivityManager. It also
 * keeps two per-BSSID sets, trusted networks and networks with alerts suppressed, in one private
 * SharedPreferences file. Reads return empty strings or -1 instead of null when there is no
 * connection. Both sets go through the same add, remove and lookup helpers, keyed by the set's
 * preference name, so a BSSID can sit in either set, in both or in neither.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The current Wi-Fi connection, and the user's trust and alert choices per network (by BSSID).
 */
public class WifiHelper {
    private static final String PREFS = "zdetection_wifi";
    private static final String TRUSTED = "trusted";
    private static final String SUPPRESS_ALERTS = "suppress_alerts";

    private static WifiManager wifiManager(Context context) {
        // The system service is always taken from the application context, whatever kind of
        // context the caller passes.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** "" when there is no connection. */
    public static String getCurrentBSSID(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    /** The SSID without the quotes WifiInfo puts around it; "" when there is no connection. */
    public static String getCurrentSSID(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        String ssid = info.getSSID();
        // Quotes are stripped only when both ends have one and the text is longer than one
        // character: "\"Home\"" gives Home, while a lone quote or an unquoted name is returned
        // unchanged.
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    /** "" when there is no DHCP lease. */
    public static String getCurrentGateway(Context context) {
        DhcpInfo dhcpInfo = wifiManager(context).getDhcpInfo();
        return dhcpInfo == null ? "" : intToIp(dhcpInfo.gateway);
    }

    /** The ConnectivityManager type of the active network, -1 when there is none. */
    public static int getConnectionStateType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that exists but is not connected counts as none, so isWifiConnected is false
        // while a connection is still being set up.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    public static boolean isWifiConnected(Context context) {
        return getConnectionStateType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /** DhcpInfo addresses are little-endian ints: 0x0100A8C0 is 192.168.0.1. */
    public static String intToIp(int address) {
        // The lowest byte is the first octet, and masking with 0xFF after each shift drops sign
        // bits, so a negative int such as 0xFE01A8C0 still gives 192.168.1.254.
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
    }

    private static void setMember(Context context, String set, String bssid, boolean member) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copies the stored set before changing it, because the set SharedPreferences returns must
        // not be modified in place; a missing key starts from an empty set.
        Set<String> values = new HashSet<>(prefs.getStringSet(set, new HashSet<>()));
        if (member) {
            // Adding a BSSID already present, or removing one that is absent, leaves the set
            // unchanged.
            values.add(bssid);
        } else {
            values.remove(bssid);
        }
        // apply writes to disk asynchronously, but later reads in the same process already see the
        // new set in memory.
        prefs.edit().putStringSet(set, values).apply();
    }

    private static boolean isMember(Context context, String set, String bssid) {
        // A BSSID never stored, or a set never written, reads as false.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(set, new HashSet<>()).contains(bssid);
    }

    public static void setNetworkTrusted(Context context, String bssid, boolean trusted) {
        setMember(context, TRUSTED, bssid, trusted);
    }

    public static boolean isNetworkTrusted(Context context, String bssid) {
        return isMember(context, TRUSTED, bssid);
    }

    public static void setNetworkSuppressAlerts(Context context, String bssid, boolean suppress) {
        setMember(context, SUPPRESS_ALERTS, bssid, suppress);
    }

    public static boolean isNetworkSuppressAlerts(Context context, String bssid) {
        return isMember(context, SUPPRESS_ALERTS, bssid);
    }
}
