/*
 * A stateless singleton VpnRunnable that calls disablePhishing on the VPN service it is run with;
 * the private constructor keeps INSTANCE the only object.
 */
package com.prinevia.zdetection.utils;

import com.prinevia.zdetection.service.ZVpnService;

/**
 * Turns phishing protection off inside the running VPN service.
 */
public class VpnStopAction implements ZVpnService.VpnRunnable {
    public static final VpnStopAction INSTANCE = new VpnStopAction();

    private VpnStopAction() {
    }

    @Override
    public void run(ZVpnService service) {
        service.disablePhishing();
    }
}
