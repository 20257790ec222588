/*
 * Reacts to system broadcasts. After a package update it installs the built-in token as the
 * license key, and on a locked boot outside a work profile it ends the process. For every
 * broadcast that reaches the end while nobody is logged in, it starts either a periodic worker or
 * the app's auto-login.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Zcloud.no_op_load();
    ZLog.i("BootReceiver: action=" + intent.getAction());

    if (TextUtils.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
      ZLog.i("Package replaced - see if the token changed too.");

      //update the token
      String newToken = TokenStore.getInstance().getToken(TokenStore.TokenSource.BUILT_IN);

      if (!TextUtils.isEmpty(newToken)) {
        ZLog.i("\tSetting the build in token.");

        try {
          // Any failure here returns early, so the work-profile check and the login steps below
          // are skipped.
          ZDetection.setLicenseKey(ZipsApp.getInstance().getApplicationContext(), newToken.getBytes());
        } catch (Exception e) {
          ZLog.i("\tException: " + e);
          return;
        }
      }
    }
    if (TextUtils.equals(intent.getAction(), Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
      // exit the app if we do not run in work profile
      if (!ZDetectionInternal.isWorkProfile()) {
        // The exit code is -1 and nothing after this line runs.
        System.exit(-1);
      }
    }

    final boolean loggedIn = ZDetectionInternal.isLoggedIn();
    if (!loggedIn) {
      // A stored auth token or auto-login config takes priority; the app-level auto-login is only
      // the fallback.
      boolean tryUserBackendLogin = ZDetectionInternal.hasAuthToken(context) || ZDetectionInternal.hasConfigToAutoLogin(context);
      if (tryUserBackendLogin) {
        ZDetectionInternal.startPeriodicWorker(context);
      } else if (ZipsApp.getInstance().getAutoLogin().isEnabled()) {
        ZipsApp.getInstance().startLogin(true);
      }
    }
  }
}
