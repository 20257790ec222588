// Stand-in for the Samsung Knox SDK, which cannot be had here.
package com.samsung.android.knox.net.nap;

import android.content.Context;

public class NetworkAnalytics {
    private static final String PREFS_NAME = "knox_network_analytics";

    private final Context context;

    public NetworkAnalytics(Context context) {
        this.context = context;
    }

    /**
     * Only stores a flag; Knox itself stops the profile.
     */
    public int stop(String profileName) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(profileName, true)
                .apply();
        return 0;
    }
}
