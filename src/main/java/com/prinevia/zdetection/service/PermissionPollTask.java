/*
 * Polls for VPN consent once per second after the permission request was not granted. As soon as
 * VpnService.prepare reports consent, it starts ZVpnService with the handler's context and
 * runnable. Otherwise it stops after 60 polls.
 */
package com.prinevia.zdetection.service;

import android.net.VpnService;

import java.util.TimerTask;

class PermissionPollTask extends TimerTask {
    final PermissionResultHandler handler;
    int pollCount = 0;

    PermissionPollTask(PermissionResultHandler handler) {
        this.handler = handler;
    }

    /**
     * Cancels this task and the shared static timer, then clears the field so the next denial in
     * PermissionResultHandler creates a fresh Timer.
     */
    private void cancelPermissionPolling() {
        cancel();
        if (ZVpnService.permissionCheckTimer != null) {
            ZVpnService.permissionCheckTimer.cancel();
        }

        ZVpnService.permissionCheckTimer = null;

    }

    @Override
    public void run() {
        // The counter is per task instance. Each denial schedules a new PermissionPollTask, so the
        // count restarts at zero.
        pollCount++;
        ZVpnService.info("prepare() check: " + pollCount);

        // prepare returns null only once the user has granted VPN consent to this app.
        if (VpnService.prepare(handler.context) == null) {
            ZVpnService.info("Got permission to start vpn!");
            ZVpnService.start(handler.context, handler.runnable);
            cancelPermissionPolling();
        } else {
            // We haven't gotten permission from the user yet, keep polling in case the VpnService
            //  needs start.
            if (pollCount >= 60) {
                // give up after 1 minute
                cancelPermissionPolling();
            }
        }
    }
}
