/*
 * A single shared instance turns package install and removal notices into device events carrying
 * the package name, sent through ZDetectionInternal.submitDeviceEvent under fixed event names.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.JSON;

/**
 * Hands package changes to the engine's app-risk scan as device events.
 */
public class AppRiskManager {
    static final AppRiskManager INSTANCE = new AppRiskManager();

    private AppRiskManager() {
    }

    public void packageInstalled(String packageName) {
        ZDetectionInternal.submitDeviceEvent("package_installed", JSON.put("package", packageName));
    }

    public void packageRemoved(String packageName) {
        ZDetectionInternal.submitDeviceEvent("package_removed", JSON.put("package", packageName));
    }
}
