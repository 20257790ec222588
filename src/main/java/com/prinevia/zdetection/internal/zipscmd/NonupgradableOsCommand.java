/*
 * Stores and reads one ZipsStatistics flag. The setter ignores its context, and the getter returns
 * false while the flag has never been set.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.utils.ZipsStatistics;

/**
 * Keeps the cloud's verdict on whether this OS is vulnerable and cannot be upgraded.
 */
public class NonupgradableOsCommand {
    static final String STAT_OS_NONUPGRADABLE_VULNERABLE = "STAT_OS_NONUPGRADABLE_VULNERABLE";

    public void setNonupgradableAndVulnerable(Context context, boolean value) {
        ZipsStatistics.setBooleanStat(STAT_OS_NONUPGRADABLE_VULNERABLE, value);
    }

    public boolean isNonupgradableAndVulnerable(Context context) {
        return ZipsStatistics.getBooleanStat(context, STAT_OS_NONUPGRADABLE_VULNERABLE, false);
    }
}
