/*
 * Wraps an org.json JSONObject in a chaining builder. The static put methods each start a fresh
 * instance with one entry, and each and method adds an entry to the same object and returns this,
 * so calls can be strung together. Any entry whose put throws JSONException is dropped without
 * notice, so the result can lack keys that were asked for. asObj hands out the wrapped object
 * itself, so later and calls show through it, and toString serializes it.
 */
package com.prinevia.zdeviceevents;

import org.json.JSONException;
import org.json.JSONObject;

public class JSON {

    /**
     * Created once per instance and never replaced; every and call writes into this same object.
     */
    private JSONObject js;

    public JSON() {
        this.js = new JSONObject();
    }

    public static JSON put(String key, double value) {
        return new JSON().and(key, value);
    }

    public static JSON put(String key, int value) {
        return new JSON().and(key, value);
    }

    public static JSON put(String key, long value) {
        return new JSON().and(key, value);
    }

    public static JSON put(String key, Object value) {
        return new JSON().and(key, value);
    }

    public static JSON put(String key, boolean value) {
        return new JSON().and(key, value);
    }

    /**
     * The wrapped put rejects NaN and infinite doubles with JSONException, so such a value leaves
     * no entry and the chain carries on.
     */
    public JSON and(String key, double value) {
        try {
            this.js.put(key, value);
        } catch (JSONException ex) {
            // entries that cannot be stored are skipped
        }
        return this;
    }

    public JSON and(String key, int value) {
        try {
            this.js.put(key, value);
        } catch (JSONException ex) {
            // entries that cannot be stored are skipped
        }
        return this;
    }

    public JSON and(String key, long value) {
        try {
            this.js.put(key, value);
        } catch (JSONException ex) {
            // entries that cannot be stored are skipped
        }
        return this;
    }

    public JSON and(String key, Object value) {
        try {
            this.js.put(key, value);
        } catch (JSONException ex) {
            // entries that cannot be stored are skipped
        }
        return this;
    }

    public JSON and(String key, boolean value) {
        try {
            this.js.put(key, value);
        } catch (JSONException ex) {
            // entries that cannot be stored are skipped
        }
        return this;
    }

    public JSONObject asObj() {
        return this.js;
    }

    /**
     * Gives the compact JSON text, for example JSON.put("error", "x").toString() yields
     * {"error":"x"}.
     */
    @Override
    public String toString() {
        return this.js.toString();
    }
}
