/*
 * Every call goes through the device's Knox ApplicationPolicy, fetched fresh each time. Calls that
 * change state return false without touching Knox while the advanced MTD flag is off; otherwise
 * they return Knox's own result.
 */
package com.prinevia.zdetection.knox;

import android.content.Context;

import com.prinevia.zdetection.utils.ZipsStatistics;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.Collections;

/**
 * Samsung Knox application controls, used once the Knox advanced MTD policy is activated.
 * Without it, nothing is changed.
 */
public class KnoxManager {

    public static boolean isActivated(Context context) {
        return ZipsStatistics.getBooleanStat(context, ZipsStatistics.STAT_KNOX_ADVANCED_MTD_ENABLED, false);
    }

    private static ApplicationPolicy policy(Context context) {
        return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
    }

    public static boolean getApplicationStateEnabled(Context context, String packageName) {
        // This read does not check isActivated and always queries Knox.
        return policy(context).getApplicationStateEnabled(packageName);
    }

    public static boolean allowPackageTraffic(Context context, String packageName) {
        return isActivated(context) && policy(context).removePackagesFromNetworkDataBlackList(Collections.singletonList(packageName));
    }

    public static boolean allowApp(Context context, String packageName) {
        // Succeeds when Knox returns a non-empty list for the single package passed.
        return isActivated(context) && !policy(context).removePackagesFromPreventStartBlackList(Collections.singletonList(packageName)).isEmpty();
    }

    public static boolean enableApp(Context context, String packageName) {
        return isActivated(context) && policy(context).setEnableApplication(packageName);
    }
}
