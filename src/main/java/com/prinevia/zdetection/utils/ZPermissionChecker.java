/*
 * Sorts the requested permissions into granted and denied, and reports them in one synchronous
 * onPermissionResult call. Manifest permissions go through checkSelfPermission. The VPN entry goes
 * through VpnService.prepare, and when consent is missing this class starts the justification and
 * consent activities itself. The "don't ask" list it passes is always empty.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;

import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a list of permissions and reports them once as granted or denied. The VPN consent is not
 * a manifest permission: it is checked with VpnService.prepare, and when missing the system
 * consent dialog is started (after the justification screen, if one is due).
 */
public class ZPermissionChecker {
    private final Context context;
    private final boolean fromActivity;
    /**
     * When true, the justification is started on every missing consent, not just until the stat is
     * set.
     */
    private boolean alwaysShowJustification = false;

    public ZPermissionChecker(Context context, boolean fromActivity) {
        this.context = context;
        this.fromActivity = fromActivity;
    }

    public void setAlwaysShowJustification(boolean always) {
        this.alwaysShowJustification = always;
    }

    public void checkPermissions(ZPermissionResultIF result, List<String> permissions) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ZVpnService.VPN_ANDROID_PERMISSION.equals(permission)) {
                Intent consentIntent = VpnService.prepare(context);
                // prepare returns null once the user has already consented.
                if (consentIntent == null) {
                    granted.add(permission);
                } else {
                    Intent justificationIntent = result.getJustificationIntent();
                    // Without the flag the justification is shown only while the stat is unset;
                    // the stat is set right after starting it, so later calls go straight to the
                    // consent dialog.
                    if (justificationIntent != null && (alwaysShowJustification
                            || !ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_VPN_JUSTIFICATION_SHOWN, false))) {
                        log("showing justification");
                        startActivity(justificationIntent);
                        ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_VPN_JUSTIFICATION_SHOWN, true);
                    }
                    log("asking VPN consent");
                    startActivity(consentIntent);
                    // The consent dialog has only been started at this point, so the VPN entry is
                    // reported as denied; a caller learns the user's answer only by checking
                    // again.
                    denied.add(permission);
                }
            } else if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        log("granted=" + granted + " denied=" + denied);
        result.onPermissionResult(granted, denied, new ArrayList<>());
    }

    private void startActivity(Intent intent) {
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!fromActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void log(String msg) {
        ZLog.i("ZPermissionChecker: " + msg);
    }
}
