/*
 * Reports whether the device behaves as a ChromeOS-style PC by querying package-manager system
 * features; a null context yields false.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.os.Build;

public class ChromeUtil {

    public static boolean isChromeOs(Context context) {
        if (context != null) {
            // From API 27 (O_MR1) the generic PC feature is checked; older releases check an ARC
            // device-management feature instead.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? context.getPackageManager().hasSystemFeature("android.hardware.type.pc") : context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        }
        return false;
    }
}
