/*
 * Implemented by callers of submitForResponse, who pass it as the responseCallback argument.
 */
package com.prinevia.zdeviceevents;

/**
 * Takes a listener's response to an event submitted with submitForResponse.
 */
public interface ZDeviceEventsCallback {
    void onResponse(String response);
}
