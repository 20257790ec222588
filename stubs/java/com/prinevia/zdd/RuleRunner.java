// Stand-in for the com.prinevia.zdd rule engine, which cannot be had here.
package com.prinevia.zdd;

import android.app.ActivityThread;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.File;

public final class RuleRunner {
    private static final String[] SU_DIRS = {
            "/system/bin", "/system/xbin", "/sbin", "/system/sbin", "/vendor/bin"
    };

    private RuleRunner() {
    }

    public static RuleResult runRule(String ruleName, JSONObject params) {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return RuleResult.error("no application context");
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            switch (String.valueOf(ruleName)) {
                case "android_rooted":
                    return RuleResult.matched(isRooted());
                case "developer_mode":
                    return RuleResult.matched(Settings.Global.getInt(resolver,
                            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0);
                case "usb_debugging":
                    return RuleResult.matched(Settings.Global.getInt(resolver,
                            Settings.Global.ADB_ENABLED, 0) != 0);
                case "play_protect_disabled":
                    return RuleResult.matched(Settings.Global.getInt(resolver,
                            "package_verifier_enable", 1) == 0);
                case "passcode_not_enabled":
                    KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
                    return RuleResult.matched(!keyguard.isDeviceSecure());
                case "disk_unencrypted":
                    int status = context.getSystemService(DevicePolicyManager.class)
                            .getStorageEncryptionStatus();
                    return RuleResult.matched(
                            status == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE
                            || status == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED);
                case "unknown_sources":
                    return RuleResult.matched(Settings.Secure.getInt(resolver,
                            Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0);
                default:
                    return RuleResult.error("unknown rule: " + ruleName);
            }
        } catch (Exception e) {
            return RuleResult.error(e.toString());
        }
    }

    private static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String dir : SU_DIRS) {
            File su = new File(dir, "su");
            if (su.isFile() && su.canExecute()) {
                return true;
            }
        }
        return false;
    }
}
