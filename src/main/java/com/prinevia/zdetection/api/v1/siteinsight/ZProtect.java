/*
 * Registers the VPN notification callback by handing it on to ZDetectionInternal.
 */
package com.prinevia.zdetection.api.v1.siteinsight;

import com.prinevia.zdetection.internal.ZDetectionInternal;

public class ZProtect {

    public static void setVpnNotificationCallback(VpnNotificationCallback callback) {
        ZDetectionInternal.setVpnNotificationCallback(callback);
    }
}
