/*
 * Drives PackageAddedReceiver with package intents and checks the effects: threat mitigation,
 * cloud uninstall reports, package re-enabling and the package events published on the device
 * event bus. detect seeds a threat together with an installed, disabled package, and uninstalled
 * searches the recorded notifyEvent calls for the encoded report. send calls the registered
 * receiver directly.
 */
package com.prinevia.zdetection.vulntests;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.prinevia.AppTestBase;
import com.prinevia.zcloud.common.Zcloud.event_type;
import com.prinevia.zcloud.common.Zcloud.zEvent;
import com.prinevia.zcloud.common.Zcloud.zEventHeader;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.DeviceEventService;
import com.prinevia.zdeviceevents.ListenerRegistration;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;

import java.io.IOException;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackageAddedReceiverTest extends AppTestBase {

    private void detect(String uuid, String pkg, String path) {
        // Posts a type-13 threat with a malware path, then installs the package and disables it,
        // so the test can see whether removal re-enables it.
        engineEvent(ZipsInternal.zips_event_names.EVENT_THREAT_DETECTED, ZipsInternal.zIPSEvent.newBuilder().setThreatDetected(
                ZipsInternal.zThreat.newBuilder().setThreatUuid(uuid).setType(13).setSeverity(1).setPackageName(pkg).setMalwarePath(path)));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setApplicationEnabledSetting(pkg, COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    private static boolean uninstalled(String pkg) throws IOException {
        // Builds the app-uninstalled cloud event for the package and looks for its hex-encoded
        // bytes among the recorded notifyEvent calls.
        zEvent event = zEvent.newBuilder().setHeader(zEventHeader.newBuilder().setType(event_type.ZIPS_EVENT)
                .setZipsEvent(ZipsZcloud.zips_event_names.EVENT_APP_UNINSTALLED))
                .setZipsEvent(ZipsZcloud.zIPSEvent.newBuilder().setAppUninstalled(
                        ZipsZcloud.zEventAppUninstalled.newBuilder().setPackageName(pkg))).build();
        return recorded("notifyEvent").contains("notifyEvent " + HexFormat.of().formatHex(event.toByteArray()));
    }

    // Robolectric registers manifest receivers with their actions only: package: data would not match.
    private void send(String action, String pkg, int uid, boolean replacing) {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing);
        // The UID extra is added only when it is non-zero, so a call with 0 sends no UID.
        if (uid != 0) {
            intent.putExtra(Intent.EXTRA_UID, uid);
        }
        shadowOf(app).getRegisteredReceivers().stream().map(w -> w.getBroadcastReceiver())
                .filter(r -> r instanceof PackageAddedReceiver).findFirst().get().onReceive(app, intent);
    }

    @Test
    public void removalMitigatesAndInstallReports() throws Exception {
        PackageManager pm = app.getPackageManager();
        // Turns on collection for type 13 and the advanced MTD flag.
        ZipsStatistics.setBooleanStat(ZipsStatistics.THREAT_COLLECTION_ + 13, true);
        ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_KNOX_ADVANCED_MTD_ENABLED, true);
        detect("bad", "com.bad", "/data/app/com.bad-1/base.apk");
        detect("dl", "com.dl", "/sdcard/Download/dl.apk");
        detect("other", "com.other", "/data/app/com.other-1/base.apk");
        app.getSharedPreferences("zcloud", 0).edit().putString("AUTH_TOKEN", "token").commit();

        List<String> events = new CopyOnWriteArrayList<>();
        DeviceEventService bus = ZDeviceEvents.getInstance();
        // substring(24) strips the 24-character "com.prinevia.zdetection." prefix, leaving
        // "package_removed" or "package_installed".
        DeviceEventListener listener = (name, data, responder) -> events.add(name.substring(24) + " " + data);
        ListenerRegistration removed = bus.listen("com.prinevia.zdetection.package_removed", listener);
        ListenerRegistration installed = bus.listen("com.prinevia.zdetection.package_installed", listener);
        try {
            // A removal with EXTRA_REPLACING set is ignored: com.other is neither mitigated nor
            // reported.
            send(Intent.ACTION_PACKAGE_REMOVED, "com.other", 0, true);
            send(Intent.ACTION_PACKAGE_REMOVED, "com.bad", 0, false);
            // The real removal of com.bad mitigates its threat, sends an uninstall report,
            // re-enables the package and publishes one package_removed event.
            await(() -> ThreatUtil.getThreat(app, "bad").isMitigated() && events.size() == 1);
            assertTrue(uninstalled("com.bad"));
            assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting("com.bad"));
            assertFalse(ThreatUtil.getThreat(app, "other").isMitigated() || uninstalled("com.other"));

            // After the token is removed, the full removal of com.dl is still reported, but its
            // threat stays unmitigated and the package stays disabled.
            app.getSharedPreferences("zcloud", 0).edit().remove("AUTH_TOKEN").commit();
            send(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.dl", 0, false);
            shadowOf(pm).setPackagesForUid(10123, "com.a", "com.b");
            // An add without a UID publishes nothing. An add with UID 10123 publishes
            // package_installed for every package under that UID, com.a and com.b, for a total of
            // three events.
            send(Intent.ACTION_PACKAGE_ADDED, "com.c", 0, false);
            send(Intent.ACTION_PACKAGE_ADDED, "com.a", 10123, false);
            await(() -> events.size() == 3);
            // The extra wait gives any late event time to arrive, so the exact count check below
            // would catch it.
            Thread.sleep(200);
            assertTrue(uninstalled("com.dl"));
            assertFalse(ThreatUtil.getThreat(app, "dl").isMitigated());
            assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.dl"));
            assertEquals(Set.of("package_removed {\"package\":\"com.bad\"}", "package_installed {\"package\":\"com.a\"}",
                    "package_installed {\"package\":\"com.b\"}"), Set.copyOf(events));
            assertEquals(3, events.size());
        } finally {
            bus.unlisten(removed);
            bus.unlisten(installed);
        }
    }
}
