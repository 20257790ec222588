/*
 * Stores and reads one ZipsStatistics flag. The setter ignores its context, and the getter returns
 * false until a value is stored.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.utils.ZipsStatistics;

/**
 * Keeps the cloud's verdict on whether this OS version is vulnerable.
 */
public class VulnerableOsCommand {
    static final String STAT_OS_VULNERABLE = "STAT_OS_VULNERABLE";

    public void setVulnerable(Context context, boolean vulnerable) {
        ZipsStatistics.setBooleanStat(STAT_OS_VULNERABLE, vulnerable);
    }

    public boolean isVulnerable(Context context) {
        return ZipsStatistics.getBooleanStat(context, STAT_OS_VULNERABLE, false);
    }
}
