/*
 * Feeds network flow records to the bound NPAService as JSON strings. It checks that each complete
 * record is forwarded as a serialized internal command, that a record missing a field is dropped,
 * and that deactivating the profile returns 0 and stores a flag under the profile name.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.prinevia.AppTestBase;
import com.prinevia.zcloud.common.Zcloud.command_type;
import com.prinevia.zcloud.common.Zcloud.zCommand;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.internal.ZipsInternal.zCommandNetworkFlowEvent;
import com.samsung.android.knox.net.nap.serviceprovider.INetworkAnalyticsService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public class NPAServiceTest extends AppTestBase {

    /**
     * Builds a fixed flow whose fields all derive from n, so comparing flow(n) with a parsed
     * command shows every field survived the round trip.
     */
    private static zCommandNetworkFlowEvent flow(int n) {
        return zCommandNetworkFlowEvent.newBuilder().setUid(10000 + n).setPid(300 + n).setPuid(1000).setPpid(1)
                .setSport(40000 + n).setDport(443).setProtocol(6).setSrc("10.0.0." + n).setDst("192.0.2." + n)
                .setProcName("proc" + n).setParentProcName("zygote").setHostname("h" + n + ".example.org")
                .setIface("wlan0").setTimestamp(1700000000 + n).build();
    }

    /**
     * Maps a flow to the JSON keys the service reads. The timestamp goes under end, and the
     * process names use lower-case keys.
     */
    private static JSONObject json(zCommandNetworkFlowEvent f) throws Exception {
        return new JSONObject().put("uid", f.getUid()).put("pid", f.getPid()).put("puid", f.getPuid())
                .put("ppid", f.getPpid()).put("sport", f.getSport()).put("dport", f.getDport())
                .put("protocol", f.getProtocol()).put("src", f.getSrc()).put("dst", f.getDst())
                .put("procname", f.getProcName()).put("parentprocname", f.getParentProcName())
                .put("hostname", f.getHostname()).put("iface", f.getIface()).put("end", f.getTimestamp());
    }

    @Test
    public void flowEventsBecomeCommandsAndDeactivationStopsCollection() throws Exception {
        INetworkAnalyticsService service = (INetworkAnalyticsService) Robolectric.buildService(NPAService.class)
                .create().get().onBind(new Intent());
        // Record 2 lacks dport and is expected to be skipped, leaving records 1 and 3.
        JSONObject missingKey = json(flow(2));
        missingKey.remove("dport");
        service.onDataAvailable("Z_NETWORK_COLLECTION",
                Arrays.asList(json(flow(1)).toString(), missingKey.toString(), json(flow(3)).toString()));

        List<String> sent = recorded("notifyCommand");
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            // Each recorded call is the method name, a space, and the command as hex; decoding and
            // parsing the hex rebuilds the zCommand.
            zCommand command = zCommand.parseFrom(HexFormat.of().parseHex(sent.get(i).split(" ")[1]));
            assertEquals(command_type.ZIPS_INTERNAL_COMMAND, command.getHeader().getType());
            assertEquals(ZipsInternal.zips_command_names.COMMAND_NETWORK_FLOW_EVENT,
                    command.getHeader().getZipsInternalCommand());
            // Index 0 holds flow 1 and index 1 holds flow 3: 2*i+1 skips the dropped record, and
            // order is kept.
            assertEquals(flow(2 * i + 1), command.getZipsInternalCmd().getResponseNetworkFlowEvent());
        }

        // Deactivation returns 0 and leaves true under the profile name in the
        // knox_network_analytics preferences.
        assertEquals(0, service.onDeactivateProfile("Z_NETWORK_COLLECTION", 0));
        assertTrue(app.getSharedPreferences("knox_network_analytics", Context.MODE_PRIVATE)
                .getBoolean("Z_NETWORK_COLLECTION", false));
    }
}
