/*
 * Exercises the VPN service lifecycle under Robolectric: the consent flow, the foreground start,
 * feature toggles reported through getStats, settings reloads, revocation, establish failure and
 * the handling of another VPN network disappearing. ShadowBuilder stands in for the platform
 * builder, and its static flags decide whether establish yields a descriptor, returns null or
 * throws. Tests that use the bound path call bindable before create, so the app's bind request
 * reaches the same service instance that is later created. cleanUp resets the shadow flags and the
 * static permission timer, because both outlive a single test.
 */
package com.prinevia.zdetection.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.*;
import android.os.*;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.JustificationActivity;
import com.prinevia.zips.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.FileDescriptor;
import java.net.InetAddress;

/**
 * Registering ShadowBuilder here routes every VpnService.Builder call the service makes through
 * the shadow below.
 */
@Config(shadows = ZVpnServiceTest.ShadowBuilder.class)
public class ZVpnServiceTest extends AppTestBase {

    /** The String overloads need a JDK method absent here. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Static so tests can set them before the service exists. If fail is set, establish
         * throws. Otherwise, if give is set, it returns a fresh Tun and stores it in last. With
         * neither set, it returns null.
         */
        static volatile boolean give, fail;
        static volatile Tun last;
        @RealObject VpnService.Builder real;

        /**
         * Each String overload resolves the text with InetAddress.getByName and forwards it to the
         * InetAddress overload of the real builder.
         */
        @Implementation protected VpnService.Builder addAddress(String a, int p) throws Exception { return real.addAddress(InetAddress.getByName(a), p); }
        @Implementation protected VpnService.Builder addRoute(String a, int p) throws Exception { return real.addRoute(InetAddress.getByName(a), p); }
        @Implementation protected VpnService.Builder addDnsServer(String a) throws Exception { return real.addDnsServer(InetAddress.getByName(a)); }
        /**
         * fail is checked before give, so a test that sets both gets the exception.
         */
        @Implementation protected ParcelFileDescriptor establish() {
            if (fail) throw new IllegalStateException("no tun");
            return give ? last = new Tun() : null;
        }
    }

    /** Closing a real descriptor fails here (java.io is not opened to Robolectric). */
    static class Tun extends ParcelFileDescriptor {
        /**
         * Set by close instead of closing the descriptor, so tests can check that the service
         * released its interface.
         */
        volatile boolean closed;
        Tun() { super(new FileDescriptor()); }
        @Override public void close() { closed = true; }
    }

    /** The service the host creates when the app binds to it. */
    public static ServiceController<ZVpnService> bindable(Application app) {
        ServiceController<ZVpnService> vpn = Robolectric.buildService(ZVpnService.class);
        // The binder comes from this controller's own instance, so app code that binds to
        // ZVpnService talks to the service the test later creates with create().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZVpnService.class), vpn.get().onBind(null));
        return vpn;
    }

    @After
    public void cleanUp() {
        // The flags and the timer are static, so a value left over would leak into the next test.
        ShadowBuilder.give = ShadowBuilder.fail = false;
        if (ZVpnService.permissionCheckTimer != null) ZVpnService.permissionCheckTimer.cancel();
        ZVpnService.permissionCheckTimer = null;
    }

    @Test
    public void consentGrantedStartsInForegroundAndFeaturesKeepItRunning() throws Exception {
        // A null prepare result means consent is already granted, so the service can start at
        // once.
        ShadowVpnService.setPrepareResult(null);
        ServiceController<ZVpnService> vpn = bindable(app);
        ZVpnService.enableLocalVpnAndAskPermission(app, s -> s.enableNetworkSinkhole("t1"), null);
        // This second request arrives while the first start is still pending; the stats below show
        // that it is dropped rather than queued.
        ZVpnService.enableLocalVpnAndAskPermission(app, ZVpnService::enablePhishing, null);
        vpn.create();
        ZVpnService service = vpn.get();
        assertTrue(ZVpnService.isRunning());
        assertEquals(ZVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.vpn_active), shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        JSONObject stats = service.getStats();
        assertEquals("t1", stats.getString("sinkholeThreat"));
        assertFalse("second request while starting is dropped", stats.getBoolean("phishing"));
        // Delivering the start command is what clears isStarting.
        vpn.startCommand(0, 1);
        assertFalse(ZVpnService.isStarting);

        service.enablePhishing();
        service.enableTunnelUnsecureTraffic("t2");
        service.disableNetworkSinkhole();
        stats = service.getStats();
        assertTrue(stats.getBoolean("phishing") && stats.getBoolean("tunnel") && !stats.getBoolean("sinkhole"));
        service.disablePhishing();
        assertTrue(ZVpnService.isRunning());
        ZVpnService.stopVpnIfRunning(app);
        // The stop is posted to the main looper, so nothing changes until the looper runs.
        idleMain();
        assertFalse(ZVpnService.isRunning() || service.getStats().getBoolean("tunnel"));
        assertTrue(shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
    }

    @Test
    public void consentRefusedShowsScreensAndPollsUntilGranted() throws Exception {
        // Cleared so the justification screen counts as not yet shown and gets launched.
        ZipsStatistics.setBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false);
        // A non-null prepare result means consent is missing: the consent intent is started first,
        // then the justification activity.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        ServiceController<ZVpnService> vpn = bindable(app);
        ZVpnService.enableLocalVpnAndAskPermission(app, ZVpnService::enablePhishing, new Intent(app, JustificationActivity.class));
        assertEquals("consent", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(JustificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false));
        // While consent is missing, a timer keeps polling for it.
        assertNotNull(ZVpnService.permissionCheckTimer);
        idleMain();
        assertFalse(ZVpnService.isPhishingVpnEnabled());

        // Once consent is granted and the service exists, the poll enables phishing and then
        // clears the timer.
        ShadowVpnService.setPrepareResult(null);
        vpn.create();
        await(ZVpnService::isPhishingVpnEnabled);
        assertNull(ZVpnService.permissionCheckTimer);
    }

    @Test
    public void sessionReloadWhitelistRevokeAndEstablishFailure() throws Exception {
        // With give set, establish returns a Tun, so the service gets an interface.
        ShadowBuilder.give = true;
        ZVpnService service = bindable(app).create().get();
        Tun first = ShadowBuilder.last;
        assertTrue(service.getStats().getBoolean("hasInterface"));
        ZVpnService.whitelistUrl(app, "a.example");
        ZVpnService.whitelistUrl(app, "b.example");
        // The whitelist calls are delivered through the main looper, and the order in which they
        // were requested is kept.
        idleMain();
        assertEquals("[\"a.example\",\"b.example\"]", service.getStats().getJSONArray("whitelisted").toString());

        // Feature on, user control off and auto on: by the VpnUtil rule this turns phishing on,
        // and the reload rebuilds the interface, so the first Tun is closed.
        ZipsStatistics.setBooleanStat("STAT_PHISHING_FEATURE_ENABLED", true);
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false);
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_VPN", true);
        ZVpnService.reloadVPNSettingsIfRunning(app);
        idleMain();
        assertTrue(ZVpnService.isPhishingVpnEnabled() && first.closed);
        Tun second = ShadowBuilder.last;
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_VPN", false);
        // With auto switched off, a reload keeps the service running but turns phishing off.
        service.reloadVPNSettings();
        assertTrue(ZVpnService.isRunning() && !ZVpnService.isPhishingVpnEnabled());

        // LAST_CALL_TRANSACTION is the code the platform's VpnService binder treats as revocation;
        // after it the service stops and closes the current Tun.
        service.onBind(null).transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0);
        assertFalse(ZVpnService.isRunning() || service.getStats().getBoolean("hasInterface"));
        assertTrue(second.closed);

        // If establish throws during create, the service stops itself and does not report itself
        // as running.
        ShadowBuilder.fail = true;
        ZVpnService failing = Robolectric.buildService(ZVpnService.class).create().get();
        assertTrue(!ZVpnService.isRunning() && shadowOf(failing).isStoppedBySelf());
    }

    @Test
    public void externalVpnGoneRebuildsOrReportsTheNetworkChange() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A second network with the VPN transport makes each service created afterwards see an
        // external VPN.
        Network other = ShadowNetwork.newInstance(77);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).addNetwork(other, cm.getActiveNetworkInfo());
        shadowOf(cm).setNetworkCapabilities(other, caps);

        // Created before give is set, so establish returns null and this service has no interface.
        ZVpnService bare = Robolectric.buildService(ZVpnService.class).create().get();
        ShadowBuilder.give = true;
        ZVpnService withFd = Robolectric.buildService(ZVpnService.class).create().get();
        assertTrue(bare.isExternalVpnRunning && withFd.isExternalVpnRunning);
        assertFalse(bare.getStats().getBoolean("hasInterface"));
        // Removing that network clears the external-VPN state. The service that had a descriptor
        // counts one network change, while the bare one builds an interface (give is now set) and
        // counts none.
        shadowOf(cm).removeNetwork(other);
        await(() -> withFd.getStats().optInt("networkChanges") == 1 && bare.getStats().optBoolean("hasInterface"));
        assertFalse(bare.isExternalVpnRunning || withFd.isExternalVpnRunning);
        assertEquals(0, bare.getStats().getInt("networkChanges"));
    }
}
