/*
 * Sends threat events through engineEvent and checks three outcomes: the zEvents recorded as
 * notifyEvent calls, the threats ThreatUtil stores, and the notifications the shadow
 * NotificationManager holds. A COLLECT_<type> stat decides whether a threat type is reported.
 * Turning one off and then sending a detection of that type removes the stored unmitigated threats
 * of that type. The file also checks that internal commands and the subscription-ended notice are
 * recorded in the same hex form.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.prinevia.AppTestBase;
import com.prinevia.zcloud.common.Zcloud.command_type;
import com.prinevia.zcloud.common.Zcloud.event_type;
import com.prinevia.zcloud.common.Zcloud.zCommand;
import com.prinevia.zcloud.common.Zcloud.zEvent;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.internal.ZipsInternal.zThreat;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class ZcloudEventsTest extends AppTestBase {

    /**
     * The fixed package name and BSSID let the stored threat be matched afterwards.
     */
    private static void detect(String uuid, int type, int severity) {
        engineEvent(ZipsInternal.zips_event_names.EVENT_THREAT_DETECTED, ZipsInternal.zIPSEvent.newBuilder().setThreatDetected(
                zThreat.newBuilder().setThreatUuid(uuid).setType(type).setSeverity(severity)
                        .setPackageName("com.example.bad").setBssid("aa:bb:cc:dd:ee:ff")));
    }

    private static void mitigate(String uuid) {
        engineEvent(ZipsInternal.zips_event_names.EVENT_THREAT_MITIGATED, ZipsInternal.zIPSEvent.newBuilder()
                .setThreatMitigated(ZipsInternal.zThreatMitigated.newBuilder().setThreatUuid(uuid)));
    }


    /**
     * Each recorded line carries the serialized message as hex in its second space-separated
     * field, and the lines are parsed back in call order.
     */
    private static List<zEvent> events() throws Exception {
        List<zEvent> events = new ArrayList<>();
        for (String line : recorded("notifyEvent")) {
            events.add(zEvent.parseFrom(HexFormat.of().parseHex(line.split(" ")[1])));
        }
        return events;
    }

    private static void reported(zEvent event, int type) {
        assertEquals(event_type.ZIPS_EVENT, event.getHeader().getType());
        assertEquals(zips_event_names.EVENT_THREAT_DETECTED, event.getHeader().getZipsEvent());
        assertEquals(type, event.getZipsEvent().getThreatDetected().getType());
    }

    private ShadowNotificationManager nm() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Resource id of the unsecured_wifi_network string, which the tests use as the id of the
     * network threat's notification.
     */
    private int wifi() {
        return app.getResources().getIdentifier("unsecured_wifi_network", "string", app.getPackageName());
    }

    @Test
    public void engineThreatsAreStoredReportedAndShown() throws Exception {
        // Types 13, 2 and 16 are collected, while type 9 is not.
        ZipsStatistics.setBooleanStat("COLLECT_13", true);
        ZipsStatistics.setBooleanStat("COLLECT_2", true);
        ZipsStatistics.setBooleanStat("COLLECT_16", true);
        detect("a1", 13, 2);
        detect("a2", 13, 2);
        detect("d1", 2, 0);
        detect("n1", 16, 1);
        detect("p1", 9, 2);

        // Only the four collected detections are reported, in the order they were sent.
        List<zEvent> events = events();
        assertEquals(4, events.size());
        reported(events.get(0), 13);
        reported(events.get(1), 13);
        reported(events.get(2), 2);
        reported(events.get(3), 16);
        assertEquals("com.example.bad", ThreatUtil.getThreat(app, "a1").getPackageName());
        assertNotNull(ThreatUtil.getThreat(app, "d1"));
        assertEquals("aa:bb:cc:dd:ee:ff", ThreatUtil.getThreat(app, "n1").getBSSID());
        assertNull("not collected: mitigated and deleted", ThreatUtil.getThreat(app, "p1"));
        // Type-13 alerts are tagged with the threat uuid and use id 13, the type-16 alert uses the
        // wifi string id, and type 2 shows no alert.
        assertEquals(3, nm().size());
        assertNotNull(nm().getNotification("a1", 13));
        assertNotNull(nm().getNotification("a2", 13));
        assertNotNull(nm().getNotification(wifi()));

        // Mitigation marks the stored threat and cancels only that threat's own alert.
        mitigate("a1");
        assertTrue(ThreatUtil.getThreat(app, "a1").isMitigated());
        assertNull(nm().getNotification("a1", 13));
        assertNotNull("another threat's alert stays", nm().getNotification("a2", 13));

        // Neither the byte array passed to runnerEvent nor a detection of the uncollected type 99
        // adds a stored threat or a reported event.
        int stored = ThreatUtil.getAllThreats().size();
        Zcloud.runnerEvent(new byte[] {0x0a, 0x05, 0x08});
        detect("x1", 99, 2);
        assertNull(ThreatUtil.getThreat(app, "x1"));
        assertEquals(4, events().size());
        assertEquals(stored, ThreatUtil.getAllThreats().size());
    }

    @Test
    public void reportsPassTheCollectFilterOrMitigate() throws Exception {
        ZipsStatistics.setBooleanStat("COLLECT_16", true);
        ZipsStatistics.setBooleanStat("COLLECT_2", true);
        // net-old is reported and mitigated before the filter changes, so the later removal must
        // spare it.
        detect("net-old", 16, 1);
        mitigate("net-old");
        detect("net-1", 16, 1);
        detect("net-2", 16, 1);
        detect("dev-1", 2, 1);
        // All four detections are reported, the mitigated one included.
        assertEquals(4, events().size());

        assertNotNull(nm().getNotification(wifi()));
        // After COLLECT_16 is turned off, a type-16 detection sent through notifyZipsEvent is not
        // reported. Instead, the unmitigated type-16 threats and their wifi alert are removed,
        // while the mitigated threat and the type-2 threat stay.
        ZipsStatistics.setBooleanStat("COLLECT_16", false);
        Zcloud.notifyZipsEvent(zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(16)).build());
        assertEquals(4, events().size());
        assertNull(ThreatUtil.getThreat(app, "net-1"));
        assertNull(ThreatUtil.getThreat(app, "net-2"));
        assertNull(nm().getNotification(wifi()));
        assertTrue(ThreatUtil.getThreat(app, "net-old").isMitigated());
        assertNotNull(ThreatUtil.getThreat(app, "dev-1"));

        // notifyZipsCommand is expected to record exactly one notifyCommand: a zCommand of
        // internal type with an empty id, the same name, and the flow body unchanged.
        ZipsInternal.zIPSCommand flow = ZipsInternal.zIPSCommand.newBuilder().setResponseNetworkFlowEvent(
                ZipsInternal.zCommandNetworkFlowEvent.newBuilder().setUid(10100).setHostname("example.org")).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_NETWORK_FLOW_EVENT, flow);
        List<String> commands = recorded("notifyCommand");
        assertEquals(1, commands.size());
        zCommand command = zCommand.parseFrom(HexFormat.of().parseHex(commands.get(0).split(" ")[1]));
        assertEquals(command_type.ZIPS_INTERNAL_COMMAND, command.getHeader().getType());
        assertEquals("", command.getHeader().getCommandId());
        assertEquals(ZipsInternal.zips_command_names.COMMAND_NETWORK_FLOW_EVENT, command.getHeader().getZipsInternalCommand());
        assertEquals(flow, command.getZipsInternalCmd());

        Zcloud.notifyZcloudSubscriptionEnded();
        // The subscription-ended event follows the four detections as the fifth recorded event.
        zEvent ended = events().get(4);
        assertEquals(event_type.ZIPS_EVENT, ended.getHeader().getType());
        assertEquals(zips_event_names.EVENT_SUBSCRIPTION_ENDED, ended.getHeader().getZipsEvent());
        assertTrue(ended.getZipsEvent().hasSubscriptionEnded());
    }
}
