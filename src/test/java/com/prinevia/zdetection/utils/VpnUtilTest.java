/*
 * Checks VpnUtil.shouldBeRunning against every combination of its four policy flags, and that
 * applyPolicy starts or stops the VPN service and its phishing mode to match. Bit k of a policy
 * mask sets FLAGS[k]. The service is built through ZVpnServiceTest.bindable so that starts issued
 * by VpnUtil reach the instance under test.
 */
package com.prinevia.zdetection.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.service.ZVpnServiceTest;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The service builds its interface through this shadow, just as in ZVpnServiceTest.
 */
@Config(shadows = ZVpnServiceTest.ShadowBuilder.class)
public class VpnUtilTest extends AppTestBase {
    private static final String[] FLAGS = {"STAT_PHISHING_FEATURE_ENABLED", "STAT_PHISHING_LOCAL_VPN_USER_CONTROL",
            "STAT_PHISHING_LOCAL_VPN", "STAT_VPN_USER_ENABLED"};
    /**
     * These are the bit values of FLAGS indices 0 to 3.
     */
    private static final int FEATURE = 1, CONTROL = 2, AUTO = 4, USER = 8;

    /**
     * Writes each of the four flags, so no value from an earlier setting survives.
     */
    private static void policy(int bits) {
        for (int k = 0; k < 4; k++) {
            ZipsStatistics.setBooleanStat(FLAGS[k], (bits & 1 << k) != 0);
        }
    }

    @Test
    public void shouldBeRunningFollowsThePolicy() {
        // With the control and toggle stats removed, user control applies, and the missing user
        // toggle takes the auto-start value: false while auto is off, true once it is on.
        for (int k = 1; k < 4; k++) {
            ZipsStatistics.getInstance(app).removeStat(FLAGS[k]);
        }
        ZipsStatistics.setBooleanStat(FLAGS[0], true);
        assertFalse("user control by default, the toggle defaults to auto-start", VpnUtil.shouldBeRunning());
        ZipsStatistics.setBooleanStat(FLAGS[2], true);
        assertTrue(VpnUtil.shouldBeRunning());
        ZipsStatistics.setBooleanStat(FLAGS[2], false);
        ZipsStatistics.setBooleanStat(FLAGS[3], true);
        assertTrue("user control by default", VpnUtil.shouldBeRunning());
        for (int i = 0; i < 16; i++) {
            policy(i);
            // Feature on, then the user toggle if control is on, else auto. Example: 11 = 1+2+8
            // gives true, and 7 = 1+2+4 gives false because the user bit is off.
            boolean expected = (i & FEATURE) != 0 && ((i & CONTROL) != 0 ? (i & USER) != 0 : (i & AUTO) != 0);
            assertEquals("combination " + i, expected, VpnUtil.shouldBeRunning());
        }
    }

    @Test
    public void applyPolicyStartsTheVpnAndStopsPhishing() throws Exception {
        // With the feature off, applyPolicy turns phishing off.
        policy(CONTROL | AUTO | USER);
        ZVpnService.setIsPhishingVpnEnabled(true);
        VpnUtil.applyPolicy(app);
        assertFalse(ZVpnService.isPhishingVpnEnabled());

        ShadowVpnService.setPrepareResult(null);
        ServiceController<ZVpnService> vpn = ZVpnServiceTest.bindable(app);
        // Feature, control and user set: applyPolicy starts the service and phishing, and takes
        // effect once the service is created and started.
        policy(FEATURE | CONTROL | USER);
        VpnUtil.applyPolicy(app);
        vpn.create();
        vpn.startCommand(0, 1);
        assertTrue(ZVpnService.isRunning());
        assertTrue(ZVpnService.isPhishingVpnEnabled());

        // The user bit cleared under user control: the service stops itself, after the main looper
        // runs.
        policy(FEATURE | CONTROL | AUTO);
        VpnUtil.applyPolicy(app);
        idleMain();
        assertFalse(ZVpnService.isPhishingVpnEnabled() || ZVpnService.isRunning());
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
    }
}
