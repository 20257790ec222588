/*
 * Listener interface the app registers through ZDetection.setThreatCallback.
 */
package com.prinevia.zdetection.api.v1;

import android.net.Uri;

/**
 * Called with the threat's provider Uri once the threat is recorded.
 */
public interface ThreatCallback {
    void onThreat(Uri uri, Threat threat);
}
