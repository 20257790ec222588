/*
 * Answers questions about APK locations. getApkPath asks the package manager of the app context
 * held by ZDetectionInternal, so that context must be set first; the directory checks look only at
 * the path text, and isSystemApp looks at the package's flags.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * Where an app's APK lies, and what kind of place a path is.
 */
public class ApkUtil {

    /**
     * The installed APK of a package, or of the package of a component name ("pkg/.Activity");
     * null when it is not installed.
     */
    public static String getApkPath(String packageName) {
        if (packageName == null) {
            return null;
        }
        // A slash past the first character marks a component name, so "com.example/.Main" looks up
        // "com.example"; a name with no slash, or with one at index 0, is used whole.
        int slash = packageName.indexOf('/');
        try {
            return ZDetectionInternal.getAppContext().getPackageManager()
                    .getApplicationInfo(slash > 0 ? packageName.substring(0, slash) : packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isInDownloadDirectory(String path) {
        // The check ignores case and needs slashes on both sides: "/sdcard/Download/a.apk" is
        // true, "/sdcard/Download" is false.
        return path != null && (path.toLowerCase().contains("/download/") || path.toLowerCase().contains("/downloads/"));
    }

    /** Installed APKs live under /data/app. */
    public static boolean isInDataDirectory(String path) {
        return path != null && path.startsWith("/data/app/");
    }

    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // Updated system apps count as system apps too; a package that is not installed gives
            // false.
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
