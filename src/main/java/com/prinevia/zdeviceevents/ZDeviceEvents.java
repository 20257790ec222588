/*
 * Bridges Java and a native event bus through JNI. The private constructor loads two native
 * libraries and then calls registerJava. getInstance builds one shared instance lazily under the
 * class lock, and setInstance can swap in any DeviceEventService. Events go to native code
 * directly when a response callback is given, or otherwise through submitSync on a thread pool.
 * Listeners are registered natively under a returned id, native code delivers events back through
 * submitToJava, and finalize deregisters the instance.
 */
package com.prinevia.zdeviceevents;

import androidx.annotation.Keep;

import com.prinevia.zlog.ZLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

@SuppressWarnings("unused")
@Keep
public class ZDeviceEvents implements DeviceEventService {

    private static final String TAG = "ZDeviceEvents";

    private static DeviceEventService singleton = null;

    /**
     * A cached pool starts threads on demand and reuses idle ones; it only runs submissions that
     * have no callback.
     */
    private final ExecutorService jniThreads;

    private ZDeviceEvents() {
        this.jniThreads = Executors.newCachedThreadPool();
        // A failed load raises an Error, which is caught and logged, so construction still
        // continues either way.
        try {
            System.loadLibrary("zcloud");
            ZLog.i(TAG, "Loaded zcloud");
        } catch (Error e) {
            ZLog.i(TAG, "Cannot load zcloud");
        }
        try {
            System.loadLibrary("dd-sdk-lib");
            ZLog.i(TAG, "Loaded dd-sdk-lib");
        } catch (Error e) {
            ZLog.i(TAG, "Cannot load dd-sdk-lib");
        }
        registerJava();
    }

    public static DeviceEventService getInstance() {
        // Uses the same lock as setInstance, so concurrent first calls create only one instance.
        synchronized (ZDeviceEvents.class) {
            if (null == singleton) {
                singleton = new ZDeviceEvents();
            }
            return singleton;
        }
    }

    private Boolean submitSync(String eventName, String eventData) throws Exception {
        return submitFromJava(eventName, eventData);
    }

    // Stores the listener's response so that submitToJava can hand it back to native code.
    private static void storeResponse(final String[] responses, final String response) throws JSONException {
        responses[0] = response;
    }

    public static void setInstance(DeviceEventService singleton) {
        synchronized (ZDeviceEvents.class) {
            // Passing null makes the next getInstance build a new ZDeviceEvents.
            ZDeviceEvents.singleton = singleton;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        deregisterJava();
    }

    @Override
    public ListenerRegistration listen(String name, DeviceEventListener listener) {
        // The listener must be non-null, but name may be null, as listenAll passes.
        Objects.requireNonNull(listener);
        long listenerId = registerListenerJava(name, listener);
        return new ListenerRegistration(listenerId);
    }

    public ListenerRegistration listenAll(DeviceEventListener listener) {
        return listen(null, listener);
    }

    private native boolean registerJava();

    private native long registerListenerJava(String eventName, DeviceEventListener deviceEventListener);

    @Override
    public void submit(String eventName) {
        // An empty JSON object stands in for the event data.
        submit(eventName, "{}");
    }

    @Override
    public void submit(String eventName, String eventData) {
        submitForResponse(eventName, eventData, null);
    }

    @Override
    public void submitForResponse(String eventName, String eventData, ZDeviceEventsCallback responseCallback) {
        Objects.requireNonNull(eventName);
        Objects.requireNonNull(eventData);

        // With a callback, the native call runs on the caller's thread. Without one, the call is
        // queued and returns at once, and the Boolean result is discarded.
        if (responseCallback != null) {
            submitFromJavaForResponse(eventName, eventData, responseCallback);
        }
        else {
            // without a callback the event is submitted in the background
            this.jniThreads.submit(() -> submitSync(eventName, eventData));
        }
    }

    private native boolean deregisterJava();

    private native boolean deregisterListenerJava(long listenerId);

    private native boolean submitFromJava(String eventName, String eventData);

    private native boolean submitFromJavaForResponse(String eventName, String eventData, ZDeviceEventsCallback responseCallback);

    // Called from native code to deliver an event to a Java listener; returns the listener's response.
    @Keep
    @SuppressWarnings("unused")
    private String submitToJava(Object listenerObject, String eventName, String eventData) {
        DeviceEventListener callback = (DeviceEventListener) listenerObject;
        try {
            final String[] responses = new String[1];
            // Listeners never see null data; it becomes "{}".
            if (eventData == null) {
                eventData = "{}";
            }
            // The responder writes into a one-slot array that is read as soon as onEvent returns,
            // so only a response given before then is returned. The last such call wins, and with
            // no call the result is null.
            callback.onEvent(eventName, eventData, response -> storeResponse(responses, response));
            return responses[0];

        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown by the listener becomes a JSON error string, for example
            // {"error":"boom"}.
            return JSON.put("error", e.getMessage()).toString();
        }
    }

    @Override
    public void unlisten(ListenerRegistration listenerReg) {
        remove(listenerReg);
    }

    private void remove(ListenerRegistration listenerReg) {
        ZLog.i(TAG, "Removing listener");
        // The id comes from the native registration made in listen.
        deregisterListenerJava(listenerReg.listenerId);
    }
}
