/*
 * Pushes threat events in through the engine and checks the results on the sticky classification,
 * the notification manager and the event bus. It covers detection, sorting into host, app and
 * network groups, notification rules, mitigation and package removal. detect turns on collection
 * for a threat type before raising the threat, and current reads whatever classification was
 * posted last. The second test covers a device with a managed work profile where this process is
 * not the profile.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.UserManager;
import android.provider.Settings;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.HostThreatClassification;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.bus.ZipsEventBus;
import com.prinevia.zips.bus.events.PackageEvent;
import com.prinevia.zips.bus.events.ThreatClassificationEvent;
import com.prinevia.zips.bus.events.ThreatMitigatedEvent;
import com.prinevia.zips.bus.events.ZipsStatusEvent;
import com.prinevia.zips.internal.ZipsInternal.zIPSEvent;
import com.prinevia.zips.internal.ZipsInternal.zThreat;
import com.prinevia.zips.internal.ZipsInternal.zThreatMitigated;
import com.prinevia.zips.internal.ZipsInternal.zips_event_names;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreatMonitorTest extends AppTestBase {

    /**
     * Subscriber for the default EventBus that records, in arrival order, the UUID of every
     * mitigated threat and the name of every package event. The list is copy-on-write because
     * delivery may come from another thread while await reads it.
     */
    public static class Events {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(ThreatMitigatedEvent e) {
            seen.add(((Threat) e.getThreat()).getThreatUUID());
        }

        @Subscribe
        public void on(PackageEvent e) {
            seen.add(e.getPackageName());
        }
    }


    private static void detect(String uuid, int type, int severity, String path) {
        // The collection statistic for this type is set first, then the threat event is raised.
        ZipsStatistics.setBooleanStat(ZipsStatistics.THREAT_COLLECTION_ + type, true);
        engineEvent(zips_event_names.EVENT_THREAT_DETECTED, zIPSEvent.newBuilder().setThreatDetected(zThreat.newBuilder()
                .setThreatUuid(uuid).setType(type).setSeverity(severity).setPackageName("com.bad")
                .setMalwarePath(path).setBssid("02:00:00:00:00:01")));
    }

    /**
     * Null until a classification has been posted, which is why the await below checks for null
     * first.
     */
    private static ZipsThreatClassification current() {
        Object event = ZipsEventBus.getStickyEvent(ThreatClassificationEvent.class);
        return event == null ? null : ((ThreatClassificationEvent) event).getClassification();
    }

    @Test
    public void threatsAreNotifiedClassifiedAndMitigated() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        // ADB is turned on so that the host classification can report it.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // Types 2 and 6 are expected in the host group, 13 in the app group and 16 in the network
        // group. The dev threat has severity 0.
        detect("root", 2, 1, "");
        detect("apk", 13, 1, "/data/app/com.bad-1/base.apk");
        detect("wifi", 16, 1, "");
        detect("dev", 6, 0, "");

        await(() -> current() != null && current().getHostClassification().getThreats().size() == 2
                && current().getAppClassification().getActiveThreats().size() == 1
                && current().getNetworkClassification().getActiveThreats().size() == 1);
        HostThreatClassification host = current().getHostClassification();
        assertTrue(host.isRooted() && host.isDeveloperMode() && host.isAdbEnabled());
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Three notifications for four threats, because the severity-0 dev threat gets none. Each
        // notification uses the threat UUID as its tag and the type as its id.
        assertEquals(3, notifications.size());
        assertNotNull(notifications.getNotification("apk", 13));
        assertNull(notifications.getNotification("dev", 6));

        // A status event triggers another scan, seen through device counter 1. The classification
        // has not changed, so the sticky event must stay the same instance; the sleep gives a late
        // repost time to show up.
        Object sticky = ZipsEventBus.getStickyEvent(ThreatClassificationEvent.class);
        long scans = Zips.getDeviceCounter(1);
        ZipsEventBus.post(ZipsStatusEvent.create());
        await(() -> Zips.getDeviceCounter(1) > scans);
        Thread.sleep(300);
        assertSame(sticky, ZipsEventBus.getStickyEvent(ThreatClassificationEvent.class));

        // Mitigating apk empties the app group, cancels its notification and posts a mitigated
        // event carrying its UUID.
        engineEvent(zips_event_names.EVENT_THREAT_MITIGATED, zIPSEvent.newBuilder()
                .setThreatMitigated(zThreatMitigated.newBuilder().setThreatUuid("apk")));
        await(() -> current().getAppClassification().getActiveThreats().isEmpty());
        assertNull(notifications.getNotification("apk", 13));
        assertEquals(2, notifications.size());

        // A full package removal becomes a PackageEvent for the package in the URI. The seen list
        // confirms the order: the mitigation first, then the removal.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.gone")));
        await(() -> events.seen.contains("com.gone"));
        assertEquals(List.of("apk", "com.gone"), events.seen);
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void threatIsHandledHereWhenTheWorkProfileCannotBeAsked() throws Exception {
        // Adds a managed profile, so the device counts as having a work profile while this process
        // runs outside it.
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, 10, "work", UserInfo.FLAG_MANAGED_PROFILE);
        assertTrue(ZDetectionInternal.isWorkProfileConfigured() && !ZDetectionInternal.isWorkProfile());
        // The network threat still ends in one notification in this process.
        detect("wifi", 16, 1, "");
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);
    }
}
