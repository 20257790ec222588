/*
 * Restores this app's tunnel after a VPN owned by another app goes away. ZVpnService registers it
 * with its ExternalVpnWatcher only when such a VPN was active at creation. On the stop event it
 * detaches itself, then two seconds later either refreshes the existing tunnel or builds a new
 * one.
 */
package com.prinevia.zdetection.service;

import android.net.VpnService;

import com.prinevia.zdetection.internal.ExternalVpnWatcher;
import com.prinevia.zdetection.utils.ThreadingHelper;

class ExternalVpnStopListener implements ExternalVpnWatcher.ExternalVpnListener {
    final ZVpnService service;

    ExternalVpnStopListener(ZVpnService zVpnService) {
        this.service = zVpnService;
    }

    @Override
    public void onExternalVpnUpdated() {
    }

    @Override
    public void onExternalVpnStopped() {
        ZVpnService.info("onExternalVpnStopped");
        ZVpnService.info("\tRemoving listener.");
        // Unhooks this listener and ends polling. ZVpnService.onCreate set up both, and only
        // because another VPN was found running.
        service.vpnWatcher.setListener(null);
        service.vpnWatcher.stopPolling();

        if (ZVpnService.isRunning()) {
            service.isExternalVpnRunning = false;
        }
        // The check runs 2000 ms later on the ThreadingHelper, not inline in the watcher's
        // callback.
        ThreadingHelper.getInstance().submit(this::checkNetworkChange, 2000L);
    }

    final void checkNetworkChange() {
        if (!ZVpnService.isRunning()) {
            return;
        }
        // A tunnel descriptor already held by vpnApi only gets a network-change notice; otherwise
        // createSession establishes a new one.
        if (service.vpnApi.hasVpnInterface()) {
            ZVpnService.info("\tNotify to VPN that the network changed. ");
            service.vpnApi.notifyVpnWifiChangeIfRunning();

        } else {
            // The return value of prepare is not used. It is null once the user has granted VPN
            // consent.
            VpnService.prepare(service.getApplicationContext());
            ZVpnService.info("\tVpnApi does not have a FD. ");
            service.createSession();
        }
    }
}
