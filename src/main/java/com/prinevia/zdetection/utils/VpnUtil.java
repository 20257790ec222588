/*
 * Turns phishing-protection policy flags read from ZipsStatistics into starting or stopping the
 * local VPN service. applyPolicy asks shouldBeRunning, then either runs a start action on the
 * running service or launches the VPN with a permission request. Otherwise it runs a stop action
 * on the running service or just clears the enabled flag. Each policy getter reads its stat with
 * its own default, so an unset stat still has a defined meaning.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zlog.ZLog;

public class VpnUtil {


    private static void enablePhishing(final Context context) {
        log("enablePhishing");

        // If the VPN is already running, run the start action on the running service
        if (ZVpnService.isRunning()) {
            ZVpnService.runOnVpnService(context, VpnStartAction.INSTANCE);
        } else {
            Intent justificationIntent;
            VpnStartAction action = VpnStartAction.INSTANCE;

            // The justification is only shown if it has not been shown before
            if (!ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_VPN_JUSTIFICATION_SHOWN, false)) {
                justificationIntent = ZDetectionInternal.getConfiguration().getJustificationIntent(context);
            } else {
                justificationIntent = null;
            }
            ZVpnService.enableLocalVpnAndAskPermission(context, action, justificationIntent);
        }
    }

    private static void disablePhishing(final Context context) {
        log("disablePhishing");
        // Stop phishing detection only if the VPN is currently started
        if (ZVpnService.isRunning()) {
            ZVpnService.runOnVpnService(context, VpnStopAction.INSTANCE);
        } else {
            // Disable the feature now, if not started
            ZVpnService.setIsPhishingVpnEnabled(false);
        }
    }




    public static void applyPolicy(Context context) {
        log("applyPolicy");
        // shouldBeRunning is evaluated afresh on every call, so calling applyPolicy after any
        // change to a policy flag or user toggle brings the VPN in line with it.
        if (shouldBeRunning()) {
            enablePhishing(context);
        } else {
            disablePhishing(context);
        }
    }



    public static boolean allowUserControl() {
        // Defaults to true, so when the policy says nothing, the user's own toggle decides.
        boolean allowUserControl = ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_PHISHING_LOCAL_VPN_USER_CONTROL, true);
        log("allowUserControl: " + allowUserControl);
        return allowUserControl;
    }

    public static boolean shouldAutoStart() {
        boolean shouldAutoStart = ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_PHISHING_LOCAL_VPN, false);
        log("shouldAutoStart: " + shouldAutoStart);
        return shouldAutoStart;
    }

    public static boolean isPhishingSharingEnabled() {
        boolean isPhishingSharingEnabled = ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_PHISHING_URL_SHARING, false);
        log("isPhishingSharingEnabled: " + isPhishingSharingEnabled);
        return isPhishingSharingEnabled;
    }

    public static boolean isPhishingFeatureEnabled() {
        boolean isPhishingFeatureEnabled = ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_PHISHING_FEATURE_ENABLED, false);
        log("isPhishingFeatureEnabled: " + isPhishingFeatureEnabled);
        return isPhishingFeatureEnabled;
    }


    /**
     * @return true if the user toggled on the vpn; defaults to the auto-start policy
     */
    public static boolean hasUserToggledOnVpn() {
        // The user's recorded toggle wins; when none is recorded, the auto-start policy stands in,
        // so with auto-start on, the VPN counts as toggled on until the user turns it off.
        return ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_VPN_USER_ENABLED, shouldAutoStart());
    }


    /**
     * Checks run in order: a disabled feature gives false whatever else is set. When user control
     * is allowed, the toggle decides and auto-start matters only as its default; otherwise
     * auto-start alone decides. For example, with the feature on, user control unset (so true), no
     * toggle and auto-start false, the result is false; the same with auto-start true gives true.
     */
    public static boolean shouldBeRunning() {

        if (!isPhishingFeatureEnabled()) {
            log("\tPhishing is not enabled in the policy.");
            return false;
        } else if (allowUserControl()) {
            log("\tPhishing is enabled to allow user control in the policy.");
            if (!hasUserToggledOnVpn()) {
                log("\tPhishing is toggled off by user");
                return false;
            } else {
                log("\tPhishing auto-starting");
                return true;
            }
        } else if (shouldAutoStart()) {
            log("\tPhishing is enabled to auto-start in the policy.");
            return true;
        }

        // Reached only when the feature is enabled but both user control and auto-start are off.
        return false;
    }

    private static void log(String s, Object... args) {
        ZLog.i("VpnUtil: " + s, args);

    }
}
