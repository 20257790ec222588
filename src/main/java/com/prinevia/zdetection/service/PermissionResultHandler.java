/*
 * Receives the outcome of the permission check started by
 * ZVpnService.enableLocalVpnAndAskPermission. It keeps the caller's context, runnable and
 * justification intent for later use. If VPN_ANDROID_PERMISSION was granted, it starts the service
 * at once. If not, it hands itself to a PermissionPollTask on a shared Timer, which keeps checking
 * VpnService.prepare.
 */
package com.prinevia.zdetection.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prinevia.zdetection.utils.ZPermissionResultIF;

import java.util.List;
import java.util.Timer;

final class PermissionResultHandler implements ZPermissionResultIF {
    final Context context;
    final ZVpnService.VpnRunnable runnable;
    final Intent intent;

    PermissionResultHandler(Context context, ZVpnService.VpnRunnable runnable, Intent intent) {
        this.context = context;
        this.runnable = runnable;
        this.intent = intent;
    }

    @Override
    public Intent getJustificationIntent() {
        // Returns the intent exactly as given. requestPermissionOnDestroy passes null here.
        return intent;
    }

    @Override
    public void onPermissionResult(List<String> permissionsGranted,
                                   List<String> permissionsDenied,
                                   List<String> permissionsDontAsk) {
        // All three lists are dereferenced, so the checker must pass empty lists rather than null.
        ZVpnService.info("\tonPermissionResult: permissionsGranted=" + permissionsGranted.size() +
                                 " permissionsDenied=" + permissionsDenied.size() +
                                 " permissionsDontAsk=" + permissionsDontAsk.size()
        );

        // Only the single VPN permission string is looked for. Other granted entries are ignored.
        if (permissionsGranted.contains(ZVpnService.VPN_ANDROID_PERMISSION)) {
            ZVpnService.info("Got permission to start vpn:" + Build.VERSION.SDK_INT);
            ZVpnService.start(context, runnable);
        } else {
            ZVpnService.info("No permission to start vpn");

            // Replaces any earlier timer so that this path keeps one poll timer at a time.
            // Failures while cancelling it are swallowed.
            if (ZVpnService.permissionCheckTimer != null) {
                try {
                    ZVpnService.permissionCheckTimer.cancel();
                } catch (Exception ignored) {

                }
            }
            // The first poll runs after 1000 ms, then every 1000 ms. At a fixed rate, runs delayed
            // on the timer thread are caught up back to back.
            ZVpnService.permissionCheckTimer = new Timer();
            ZVpnService.permissionCheckTimer.scheduleAtFixedRate(new PermissionPollTask(this),
                                                                 1000L,
                                                                 1000L
            );
        }
    }

}
