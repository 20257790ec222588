/*
 * Bound service that hands out a Knox network analytics binder. Each event string delivered to
 * onDataAvailable is parsed as JSON and forwarded through Zcloud.notifyZipsCommand as a
 * network-flow-event zIPS command. Deactivating a profile stops the collection named
 * Z_NETWORK_COLLECTION, while activation only returns 0.
 */
package com.prinevia.zips;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.nap.serviceprovider.INetworkAnalyticsService;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NPAService extends Service{
    /**
     * A fresh Stub is built on every bind and keeps no state between calls.
     */
    private INetworkAnalyticsService.Stub createBinder() {
        return new INetworkAnalyticsService.Stub() {
            @Override
            public void onDataAvailable(String s, List<String> list) {
                // The first argument is ignored, and each list element is handled on its own, so
                // one bad event does not stop the rest.
                for (String event : list) {
                    try {
                        JSONObject object = new JSONObject(event);
                        // getInt and getString throw JSONException when a key is missing or has
                        // the wrong type, so that whole event is dropped. The "end" field becomes
                        // the timestamp as an int.
                        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_NETWORK_FLOW_EVENT,
                                ZipsInternal.zIPSCommand.newBuilder()
                                        .setResponseNetworkFlowEvent(
                                                ZipsInternal.zCommandNetworkFlowEvent.newBuilder().setUid(object.getInt("uid"))
                                                        .setPid(object.getInt("pid")).setPuid(object.getInt("puid"))
                                                        .setPpid(object.getInt("ppid")).setSport(object.getInt("sport"))
                                                        .setDport(object.getInt("dport")).setProtocol(object.getInt("protocol"))
                                                        .setSrc(object.getString("src")).setDst(object.getString("dst"))
                                                        .setProcName(object.getString("procname")).setParentProcName(object.getString("parentprocname"))
                                                        .setHostname(object.getString("hostname")).setIface(object.getString("iface"))
                                                        .setTimestamp(object.getInt("end"))).build());
                    } catch (JSONException e) {
                        // malformed events are skipped
                    }
                }
            }

            @Override
            public int onActivateProfile(String profileName, int profileSpecName, String s1) {
                return 0;
            }

            @Override
            public int onDeactivateProfile(String profileName, int profileSpecName) {
                Context context = ZDetectionInternal.getAppContext();
                EnterpriseKnoxManager enterpriseKnoxManager = EnterpriseKnoxManager.getInstance(context);
                // The collection stops whatever profileName is passed, using the app context from
                // ZDetectionInternal rather than this service's context.
                enterpriseKnoxManager.getNetworkAnalytics().stop("Z_NETWORK_COLLECTION");
                return 0;
            }
        };
    }
    @Override
    public IBinder onBind(Intent intent) {
        return createBinder();
    }
}
