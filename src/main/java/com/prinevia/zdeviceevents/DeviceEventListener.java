/*
 * A listener gets each event's name and data plus a Responder; calling respond passes an answer
 * back toward the submitter and may throw JSONException.
 */
package com.prinevia.zdeviceevents;

import org.json.JSONException;

public interface DeviceEventListener {

    /** Hands the listener's answer back to whoever submitted the event. */
    interface Responder {
        void respond(String response) throws JSONException;
    }

    void onEvent(String eventName, String eventData, Responder responder);
}
