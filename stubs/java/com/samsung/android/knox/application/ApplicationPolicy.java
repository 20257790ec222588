// Stand-in for the Samsung Knox SDK, which cannot be had here.
package com.samsung.android.knox.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {
    private static final String PREFS_NAME = "knox_application_policy";
    private static final String KEY_PREVENT_START = "prevent_start_blacklist";
    private static final String KEY_NETWORK_DATA = "network_data_blacklist";

    private final Context context;

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    public boolean getApplicationStateEnabled(String packageName) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean setEnableApplication(String packageName) {
        try {
            context.getPackageManager().setApplicationEnabledSetting(packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public List<String> removePackagesFromPreventStartBlackList(List<String> packageNames) {
        return removeFromSet(KEY_PREVENT_START, packageNames);
    }

    /**
     * Returns true even when no name was listed. The lists here are only this app's private
     * preferences, whereas Knox changes the device policy and reports whether that succeeded.
     */
    public boolean removePackagesFromNetworkDataBlackList(List<String> packageNames) {
        removeFromSet(KEY_NETWORK_DATA, packageNames);
        return true;
    }

    private List<String> removeFromSet(String key, List<String> packageNames) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> current = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        List<String> removed = new ArrayList<>();
        if (packageNames != null) {
            for (String name : packageNames) {
                if (current.remove(name)) {
                    removed.add(name);
                }
            }
        }
        prefs.edit().putStringSet(key, current).apply();
        return removed;
    }
}
