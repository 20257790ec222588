/*
 * Runs ThreatUtil.trimMitigated with the threat type, keep count and context fixed when the task
 * was built, on whichever thread the task is handed to; the final fields keep those values
 * unchanged until then.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;

/**
 * The background task of ThreatUtil.trimMitigatedThreats.
 */
class TrimMitigatedTask implements Runnable {
    private final ThreatType threatType;
    private final int keepCount;
    private final Context context;

    TrimMitigatedTask(ThreatType threatType, int keepCount, Context context) {
        this.threatType = threatType;
        this.keepCount = keepCount;
        this.context = context;
    }

    @Override
    public void run() {
        ThreatUtil.trimMitigated(threatType, keepCount, context);
    }
}
