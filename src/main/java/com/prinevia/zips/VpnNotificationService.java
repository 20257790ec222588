/*
 * Handles actions from the unsecured Wi-Fi notification, passed as intent extras on the
 * IntentService worker thread. The protect actions start the local VPN tunnel, or update it if
 * running, when Wi-Fi is connected. Each action then records trust and alert settings for the
 * network ID taken from the intent or the current BSSID. When none of these extras is present,
 * ENABLE_PHISHING only reapplies the VPN policy.
 */
package com.prinevia.zips;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mcafee.mvision.R;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;

public class VpnNotificationService extends IntentService
{
  public VpnNotificationService()
  {
    super("VpnNotificationService");
  }

  @Override
  public void onHandleIntent(Intent intent)
  {
    Context context =  getApplicationContext();

    // Only these three extras start the VPN; TRUST and IGNORE answer the notification without it.
    // Otherwise only ENABLE_PHISHING is checked.
    boolean protect =
        (intent.hasExtra("PROTECT_ONCE")) ||
            (intent.hasExtra("PROTECT_ALWAYS")) ||
            (intent.hasExtra("ENABLE"));
    if (protect || intent.hasExtra("IGNORE") || intent.hasExtra("TRUST")) {

      // The notification is cancelled for all five actions.
      ZipsApp.getInstance().cancelNotification(R.string.unsecured_wifi_network);

      // Without a Wi-Fi connection the VPN is left alone, but the trust settings below are still
      // written.
      if (protect && WifiHelper.isWifiConnected(ZipsApp.getInstance().getApplicationContext())) {
        boolean alreadyRunning =  ZVpnService.isRunning();

        if (!alreadyRunning) {
          // The justification intent goes along only while the shown stat is false, which is also
          // its default; after that it is null.
          ZVpnService.enableLocalVpnAndAskPermission(context, service -> service.enableTunnelUnsecureTraffic(""), ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_VPN_JUSTIFICATION_SHOWN, false) ? null : ZipsApp.getInstance().getJustificationIntent());
        } else {
          ZVpnService.runOnVpnService(context,service -> service.enableTunnelUnsecureTraffic(""));
        }
      }

      String id;
      if (intent.hasExtra("ID")) {
        id = intent.getStringExtra("ID");
      } else {
        // Falls back to the BSSID of the currently connected network.
        id = WifiHelper.getCurrentBSSID(context);
      }
      // When several extras are present, the first match in this chain wins. For example,
      // PROTECT_ONCE plus TRUST marks the network untrusted and never stops the VPN.
      if (intent.hasExtra("PROTECT_ALWAYS")) {
        //out of trusted
        WifiHelper.setNetworkTrusted(context, id, false);
        //handle alerts
        WifiHelper.setNetworkSuppressAlerts(context, id, true);
      } else if (intent.hasExtra("PROTECT_ONCE")) {
        //out of trusted
        WifiHelper.setNetworkTrusted(context, id, false);
        //should still notify per connect
        WifiHelper.setNetworkSuppressAlerts(context, id, false);
      } else if (intent.hasExtra("ENABLE")) {
        //enable the VPN tunnel
        ZipsStatistics.setBooleanStat(ZipsStatistics.USER_VPN_TUNNEL_STATE, true);
      } else if (intent.hasExtra("IGNORE")) {
        //do nothing
      } else if (intent.hasExtra("TRUST")) {
        //trust the current network
        WifiHelper.setNetworkTrusted(context, id, true);
        //stop the VPN
        ZVpnService.stopVpnIfRunning(context);
      }

    }
    else if (intent.hasExtra("ENABLE_PHISHING")) {
      VpnUtil.applyPolicy(context);
    }
  }
}
