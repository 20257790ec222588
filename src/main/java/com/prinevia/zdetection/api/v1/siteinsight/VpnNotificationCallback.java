/*
 * The app implements this to build that notification, and registers it through ZProtect.
 */
package com.prinevia.zdetection.api.v1.siteinsight;

import android.app.Notification;
import android.content.Context;

/**
 * Gives ZVpnService the notification it runs in the foreground with.
 */
public interface VpnNotificationCallback {
    Notification onVpnNotificationRequired(Context context);
}
