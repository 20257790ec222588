// Stand-in for the Samsung Knox SDK, which cannot be had here.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.net.nap.NetworkAnalytics;

public class EnterpriseKnoxManager {
    private final Context context;

    private EnterpriseKnoxManager(Context context) {
        this.context = context;
    }

    public static EnterpriseKnoxManager getInstance(Context context) {
        return new EnterpriseKnoxManager(context);
    }

    public NetworkAnalytics getNetworkAnalytics() {
        return new NetworkAnalytics(context);
    }
}
