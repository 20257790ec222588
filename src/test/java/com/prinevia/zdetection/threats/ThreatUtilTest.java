/*
 * Checks ThreatUtil queries and deletions against threats fed in through engine events. detect and
 * mitigate post detected and mitigated events, and uuids reduces the results to sets so that the
 * order of the results is never asserted. The second test checks that trimming keeps only the
 * newest mitigated threats of one type.
 */
package com.prinevia.zdetection.threats;

import static com.prinevia.zdetection.api.v1.ThreatType.APK_SUSPECTED;
import static com.prinevia.zdetection.api.v1.ThreatType.DEVICE_ROOTED;
import static com.prinevia.zdetection.api.v1.ThreatType.SIDELOADED_APP;
import static com.prinevia.zdetection.api.v1.ThreatType.UNSECURED_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal.zIPSEvent;
import com.prinevia.zips.internal.ZipsInternal.zThreat;
import com.prinevia.zips.internal.ZipsInternal.zThreatMitigated;
import com.prinevia.zips.internal.ZipsInternal.zips_event_names;

import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ThreatUtilTest extends AppTestBase {


    /**
     * Turns on the collection stat for the type, then posts a detected event whose package name is
     * derived from the uuid ("p." + uuid) and whose attack time is the given value.
     */
    private static void detect(String uuid, ThreatType type, long time) {
        ZipsStatistics.setBooleanStat(ZipsStatistics.THREAT_COLLECTION_ + type.getValue(), true);
        engineEvent(zips_event_names.EVENT_THREAT_DETECTED, zIPSEvent.newBuilder().setThreatDetected(zThreat.newBuilder()
                .setThreatUuid(uuid).setType(type.getValue()).setSeverity(1).setPackageName("p." + uuid).setAttackTime(time)));
    }

    private static void mitigate(String uuid) {
        engineEvent(zips_event_names.EVENT_THREAT_MITIGATED, zIPSEvent.newBuilder()
                .setThreatMitigated(zThreatMitigated.newBuilder().setThreatUuid(uuid)));
    }

    private static Set<String> uuids(List<Threat> threats) {
        return threats.stream().map(Threat::getThreatUUID).collect(Collectors.toSet());
    }

    @Test
    public void queriesAndDeletes() {
        detect("d1", DEVICE_ROOTED, 1000);
        detect("a1", APK_SUSPECTED, 2000);
        detect("a2", APK_SUSPECTED, 3000);
        detect("n1", UNSECURED_WIFI, 4000);

        assertEquals(Set.of("a1", "a2"), uuids(ThreatUtil.getAllThreats(APK_SUSPECTED)));
        assertEquals(Set.of("a1", "a2"), uuids(ThreatUtil.getAllAppThreats()));
        assertEquals(Set.of("n1"), uuids(ThreatUtil.getAllNetworkThreats()));
        assertEquals("p.a2", ThreatUtil.getThreat(app, "a2").getPackageName());
        assertNull(ThreatUtil.getThreat(app, "no-such-uuid"));
        // getLastThreat picks the highest attack time. With a null type it searches every type, so
        // n1 at 4000 wins.
        assertEquals("d1", ThreatUtil.getLastThreat(app, DEVICE_ROOTED).getThreatUUID());
        assertEquals("a2", ThreatUtil.getLastThreat(app, APK_SUSPECTED).getThreatUUID());
        assertEquals("n1", ThreatUtil.getLastThreat(app, null).getThreatUUID());
        assertNull(ThreatUtil.getLastThreat(app, SIDELOADED_APP));

        mitigate("a2");
        // a2 is now mitigated, so only a1 and d1 are still active among these two types.
        assertEquals(Set.of("a1", "d1"), uuids(ThreatUtil.getActiveThreats(List.of(APK_SUSPECTED, DEVICE_ROOTED))));
        assertEquals(Set.of("a2"), uuids(ThreatUtil.getAllMitigatedThreats()));

        ThreatUtil.deleteThreat(app, ThreatUtil.getThreat(app, "a1"));
        assertEquals(Set.of("a2"), uuids(ThreatUtil.getAllAppThreats()));

        // With a null context nothing is deleted: the three threats left after a1's removal are
        // still there.
        ThreatUtil.deleteAllThreats(null);
        assertEquals(3, ThreatUtil.getAllThreats().size());
        ThreatUtil.deleteAllThreats(app);
        assertEquals(0, ThreatUtil.getAllThreats().size());
        assertNull(ThreatUtil.getLastThreat(app, null));
    }

    @Test
    public void trimKeepsTheNewestMitigatedOfTheType() throws Exception {
        // The attack times are inserted out of order, so trimming has to rank by attack time
        // rather than by insertion order.
        for (long time : new long[]{3000, 1000, 5000, 2000, 4000}) {
            detect("w" + time, UNSECURED_WIFI, time);
            mitigate("w" + time);
        }
        detect("active", UNSECURED_WIFI, 500);
        detect("app", APK_SUSPECTED, 100);
        mitigate("app");

        // A limit of 5 equals the number of mitigated wifi threats, so nothing goes: 5 + active +
        // app = 7.
        ThreatUtil.trimMitigatedThreats(app, UNSECURED_WIFI, 5);
        // The trim runs in the background, so the test waits for it before querying.
        drainBackground();
        assertEquals(7, ThreatUtil.getAllThreats().size());

        // With a limit of 2, only w5000 and w4000 remain. The unmitigated "active" and the
        // mitigated threat of another type are left alone.
        ThreatUtil.trimMitigatedThreats(app, UNSECURED_WIFI, 2);
        drainBackground();
        assertEquals(Set.of("w5000", "w4000", "active"), uuids(ThreatUtil.getAllNetworkThreats()));
        assertEquals(Set.of("app"), uuids(ThreatUtil.getAllAppThreats()));
    }
}
