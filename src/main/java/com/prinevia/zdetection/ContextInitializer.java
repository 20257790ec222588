/*
 * A single shared instance sets the library's app context once, and only when nothing has set it
 * yet, so an earlier context is never replaced.
 */
package com.prinevia.zdetection;

import android.content.Context;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * Gives the library its app context when a receiver runs before the app has set it.
 */
public class ContextInitializer {
    public static final ContextInitializer instance = new ContextInitializer();

    private ContextInitializer() {
    }

    public void initialize(Context context) {
        if (ZDetectionInternal.getAppContext() == null) {
            ZDetectionInternal.setAppContext(context);
        }
    }
}
