/*
 * Reads the login group from the private "zcloud" preferences on every call, so a group saved
 * later takes effect without a new AutoLogin; a missing key gives "", which isEnabled treats as
 * off.
 */
package com.prinevia.zips;

import android.content.Context;
import android.text.TextUtils;

/**
 * Login without the user: enabled once a login group is kept in the "zcloud" preferences.
 */
public class AutoLogin {
    private final Context context;

    AutoLogin(Context context) {
        this.context = context;
    }

    String getGroupName() {
        return context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("GROUP_NAME", "");
    }

    public boolean isEnabled() {
        return !TextUtils.isEmpty(getGroupName());
    }
}
