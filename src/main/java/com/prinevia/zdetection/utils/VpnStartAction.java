/*
 * A stateless singleton VpnRunnable that calls enablePhishing on the VPN service it is run with;
 * the private constructor keeps INSTANCE the only object.
 */
package com.prinevia.zdetection.utils;

import com.prinevia.zdetection.service.ZVpnService;

/**
 * Turns phishing protection on inside the running VPN service.
 */
public class VpnStartAction implements ZVpnService.VpnRunnable {
    public static final VpnStartAction INSTANCE = new VpnStartAction();

    private VpnStartAction() {
    }

    @Override
    public void run(ZVpnService service) {
        service.enablePhishing();
    }
}
