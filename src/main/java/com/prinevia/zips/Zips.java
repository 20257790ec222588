/*
 * Counts scans per day in the private "zips_counters" preferences, under keys made of the kind and
 * a day number, the whole days since the epoch in UTC. countScans adds one to all three kinds for
 * today; the getters add up a window of days ending today.
 */
package com.prinevia.zips;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * The app's own daily scan counters: one classification counts one network, apps and device scan.
 */
public class Zips {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs() {
        return ZDetectionInternal.getAppContext().getSharedPreferences("zips_counters", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two classifications finishing together cannot both read the same old
     * count and lose one increment.
     */
    static synchronized void countScans() {
        // On day 100 this writes NETWORK100, APPS100 and DEVICE100, each one more than before.
        long today = System.currentTimeMillis() / DAY_MS;
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (String kind : new String[]{"NETWORK", "APPS", "DEVICE"}) {
            editor.putLong(kind + today, prefs.getLong(kind + today, 0) + 1);
        }
        editor.apply();
    }

    /** The scans of the given kind over the last days, today included. */
    private static long getCounter(String kind, int days) {
        // With kind APPS and days = 3 on day 100, this sums APPS100, APPS99 and APPS98; a days
        // value of 0 or less gives 0.
        long today = System.currentTimeMillis() / DAY_MS;
        long total = 0;
        for (int i = 0; i < days; i++) {
            total += prefs().getLong(kind + (today - i), 0);
        }
        return total;
    }

    public static long getNetworkCounter(int days) {
        return getCounter("NETWORK", days);
    }

    public static long getAppsCounter(int days) {
        return getCounter("APPS", days);
    }

    public static long getDeviceCounter(int days) {
        return getCounter("DEVICE", days);
    }
}
