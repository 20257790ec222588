/*
 * Static entry points the app calls: the emulator check, licence key storage, callback
 * registration and starting detection. Callbacks and start are handed straight to
 * ZDetectionInternal, and the licence key is kept in SharedPreferences.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * The detection library's entry points for the app.
 */
public class ZDetection {

    /** Emulator images carry these markers in their build properties. */
    public static boolean isEmulator(Context context) {
        // Any one marker is enough; a device matching none returns false, and the context argument
        // is not read.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk") || Build.MODEL.contains("sdk");
    }

    /**
     * Stores the licence key the app was given. An empty key is refused.
     */
    public static void setLicenseKey(Context context, byte[] licenseKey) {
        if (licenseKey == null || licenseKey.length == 0) {
            throw new IllegalArgumentException("An empty license key");
        }
        // Stored as a single-line base64 string under LICENSE_KEY in the zdetection preferences; a
        // later call replaces the earlier key.
        context.getSharedPreferences("zdetection", Context.MODE_PRIVATE).edit()
                .putString("LICENSE_KEY", Base64.encodeToString(licenseKey, Base64.NO_WRAP)).apply();
    }

    public static void setThreatCallback(ThreatCallback callback) {
        ZDetectionInternal.setThreatCallback(callback);
    }

    public static void setThreatMitigationCallback(ThreatMitigationCallback callback) {
        ZDetectionInternal.setThreatMitigationCallback(callback);
    }

    public static void startDetection(Context context, ZDetectionConfiguration configuration) {
        ZDetectionInternal.start(context, configuration);
    }
}
