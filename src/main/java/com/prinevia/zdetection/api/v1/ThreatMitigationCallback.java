/*
 * Listener the app registers through ZDetection.setThreatMitigationCallback for mitigated threats.
 */
package com.prinevia.zdetection.api.v1;

import android.net.Uri;

/**
 * Called with the threat's provider Uri once the threat is marked mitigated.
 */
public interface ThreatMitigationCallback {
    void onThreatMitigation(Uri uri, Threat threat);
}
