/*
 * Holds the activity class the app supplies and builds the Intent that opens it.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.content.Intent;

/**
 * What the app gives the library at start: the screen that explains the VPN consent.
 */
public class ZDetectionConfiguration {
    private final Class<?> justificationActivity;

    public ZDetectionConfiguration(Class<?> justificationActivity) {
        this.justificationActivity = justificationActivity;
    }

    /** Null when the app gave no justification screen. */
    public Intent getJustificationIntent(Context context) {
        if (justificationActivity == null) {
            return null;
        }
        // NEW_TASK is added so the intent can be started from a context that is not an activity,
        // such as a service.
        return new Intent(context, justificationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
