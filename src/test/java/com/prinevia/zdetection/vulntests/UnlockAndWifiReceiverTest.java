/*
 * Drives UnlockAndWifiReceiver with Robolectric broadcasts and checks what it changes: the event
 * bus, the Wi-Fi content provider, the statistics store and the calls the test base records. Each
 * step first sets up shadow system services, then sends one broadcast through deliver, which waits
 * for main and background work before anything is asserted. The first test covers a connect, a
 * second network, a repeated connect, a disconnect and a reconnect. The second serves command
 * messages from a local HTTP server and checks that unlocking stops fetching them once a push
 * token is registered.
 */
package com.prinevia.zdetection.vulntests;

import static com.prinevia.zdetection.db.contentprovider.ZDetectionProvider.getContentUriWifi;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.AppTestBase;
import com.prinevia.zcloud.common.Zcloud.command_type;
import com.prinevia.zcloud.common.Zcloud.generic_command_names;
import com.prinevia.zcloud.common.Zcloud.zCommand;
import com.prinevia.zcloud.common.Zcloud.zCommandHeader;
import com.prinevia.zcloud.common.Zcloud.zGeneralCommand;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.internal.TaskScheduler;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.DeviceEventService;
import com.prinevia.zdeviceevents.ListenerRegistration;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class UnlockAndWifiReceiverTest extends AppTestBase {
    /**
     * Two BSSIDs that differ only in the last byte, so that each connection gets its own stored
     * row.
     */
    private static final String A = "aa:bb:cc:00:00:01";
    private static final String B = "aa:bb:cc:00:00:02";

    /**
     * Sends the broadcast, then runs the main looper and background work so the receiver's effects
     * are in place when this returns. The second drain runs any background tasks queued while the
     * first drain ran. Assertions made right after a call, such as the statistics checks, rely on
     * this instead of await.
     */
    private void deliver(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        idleMain();
        drainBackground();
        drainBackground();
    }

    /**
     * Fakes the state the receiver reads on a connectivity change: the active network info (null
     * when disconnected), the Wi-Fi BSSID and SSID, and the DHCP gateway and DNS. It then delivers
     * CONNECTIVITY_ACTION carrying the same NetworkInfo as its extra. Every call sends a broadcast
     * even when nothing changed, which is how the repeated-connect case is produced.
     */
    private void wifi(String bssid, String ssid, boolean connected) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? info : null);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID(bssid);
        shadowOf(wifiInfo).setSSID(ssid);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100A8C0;
        dhcp.dns1 = 0x08080808;
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void wifiConnectReconnectAndDisconnectAreTracked() throws Exception {
        // Collects the JSON payload of every network_connect event. The list is copy-on-write
        // because the listener may run on another thread while await polls its size.
        List<String> events = new CopyOnWriteArrayList<>();
        DeviceEventService bus = ZDeviceEvents.getInstance();
        ListenerRegistration registration = bus.listen("com.prinevia.zdetection.network_connect",
                (name, data, responder) -> events.add(data));
        try {
            wifi(A, "Home", true);
            await(() -> events.size() == 1);
            wifi(B, "Cafe", true);
            await(() -> events.size() == 2);
            // Each recorded call is a string that starts with the method name; this one carries
            // state 1, the SSID and the plain BSSID of the first connection.
            assertTrue(recorded("setConnectionState").contains("setConnectionState 1 Home " + A));
            assertEquals(B, new JSONObject(events.get(1)).getString("bssid"));
            assertTrue(new JSONObject(events.get(1)).getBoolean("new"));
            // The test relies on rows coming back in insertion order: index 0 is the Home
            // connection and index 1 the Cafe one, whose id is used for the disconnect lookup
            // later.
            List<WifiConnection> all = cupboard().withContext(app).query(getContentUriWifi(app), WifiConnection.class).list();
            assertEquals(2, all.size());
            WifiConnection home = all.get(0);
            // The stored BSSID is not the plain value. decrypt() turns the row's fields back into
            // readable text in place, after which the BSSID, SSID, gateway and DNS match what
            // wifi() set.
            assertNotEquals(A, home.bssid);
            home.decrypt();
            assertEquals(A, home.bssid);
            assertEquals("Home", home.ssid);
            assertEquals("192.168.0.1", home.gateway);
            assertEquals("8.8.8.8", home.dns1);
            assertTrue(ZipsStatistics.getLStat(ZipsStatistics.STAT_WIFI_CONNECTED) > 0);

            // Zeroing the counter and connecting again to the network already active must leave
            // the counter at zero, so a repeated connect with the same BSSID is not counted. The
            // exact count of three events checked below shows it sends no event either.
            ZipsStatistics.setStat(ZipsStatistics.STAT_WIFI_CONNECTED, 0L);
            wifi(B, "Cafe", true);
            assertEquals(0, ZipsStatistics.getLStat(ZipsStatistics.STAT_WIFI_CONNECTED));

            // Disconnecting stamps a disconnect time on B's row, found by the id read earlier, and
            // the same value is kept in the disconnected statistic.
            wifi(B, "Cafe", false);
            long disconnected = cupboard().withContext(app).query(getContentUriWifi(app), WifiConnection.class)
                    .withSelection("_id = ?", all.get(1)._id.toString()).get().disconnectTime;
            assertTrue(disconnected > 0);
            assertEquals(disconnected, ZipsStatistics.getLStat(ZipsStatistics.STAT_WIFI_DISCONNECTED));

            // Reconnecting to B after a disconnect does emit an event, marked not new because B
            // already has a row. The sleep gives a stray fourth event time to arrive before the
            // exact count is checked.
            wifi(B, "Cafe", true);
            await(() -> events.size() >= 3);
            Thread.sleep(200);
            assertEquals(3, events.size());
            JSONObject reconnect = new JSONObject(events.get(2));
            assertEquals(B, reconnect.getString("bssid"));
            assertFalse(reconnect.getBoolean("new"));
        } finally {
            bus.unlisten(registration);
        }
    }

    @Test
    public void userPresentReadsCommandsOnlyWithoutPushToken() throws Exception {
        // A vulnerable-OS command with the flag set to true, which VulnerableOsCommand reports
        // afterwards.
        zCommand vulnerable = zCommand.newBuilder()
                .setHeader(zCommandHeader.newBuilder().setType(command_type.ZIPS_COMMAND)
                        .setZipsCommand(ZipsZcloud.zips_command_names.COMMAND_VULNERABLE_OS))
                .setZipsCmd(ZipsZcloud.zIPSCommand.newBuilder()
                        .setVulnerableOs(ZipsZcloud.zCommandVulnerableOs.newBuilder().setVulnerable(true)))
                .build();
        // A generic debug-logging command; its extended-logging flag is what the statistics check
        // below observes.
        zCommand logging = zCommand.newBuilder()
                .setHeader(zCommandHeader.newBuilder().setType(command_type.GENERIC_COMMAND)
                        .setGenericType(generic_command_names.COMMAND_DEBUG_LOGGING))
                .setGeneralCmd(zGeneralCommand.newBuilder().setLogLevel("DEBUG").setExtendedLogging(true))
                .build();
        // writeDelimitedTo puts a length prefix before each message, so both commands travel in
        // one response body and the reader can split them apart again.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        vulnerable.writeDelimitedTo(body);
        logging.writeDelimitedTo(body);
        AtomicInteger reads = new AtomicInteger();
        // Port 0 lets the OS pick a free port, which is read back when the URL is set. The handler
        // counts every fetch so the test can tell whether the receiver polled.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/commands", exchange -> {
            reads.incrementAndGet();
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        List<String> present = new CopyOnWriteArrayList<>();
        DeviceEventService bus = ZDeviceEvents.getInstance();
        ListenerRegistration registration = bus.listen("com.prinevia.zdetection.user_present",
                (name, data, responder) -> present.add(name));
        try {
            // Points the command fetch at the local server.
            UrlStore.setUrl(TaskScheduler.COMMANDS_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/commands");
            // No push token is registered yet, so unlocking fetches the commands once and applies
            // both: the OS is flagged vulnerable and extended logging is turned on. It also
            // notifies screen-on and sends a user_present event on the bus.
            deliver(new Intent(Intent.ACTION_USER_PRESENT));
            assertEquals(1, reads.get());
            assertTrue(new VulnerableOsCommand().isVulnerable(app));
            assertTrue(ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_EXTENDED_LOGGING, false));
            assertEquals(1, recorded("notifyScreenOn").size());
            await(() -> present.size() == 1);

            // With a push token registered, the next unlock still notifies screen-on and updates
            // the phishing database, but it no longer fetches commands, so the read count stays at
            // one. Two phishing updates means one per unlock.
            ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_PUSH_TOKEN_REGISTERED, true);
            deliver(new Intent(Intent.ACTION_USER_PRESENT));
            assertEquals(2, recorded("notifyScreenOn").size());
            assertEquals(1, reads.get());
            assertEquals(2, recorded("updatePhishingDB").size());

            // An explicit intent to the receiver with no action changes nothing: the phishing
            // update count stays at two.
            deliver(new Intent().setClass(app, UnlockAndWifiReceiver.class));
            assertEquals(2, recorded("updatePhishingDB").size());
        } finally {
            // The listener is removed and the server stopped even when an assertion fails, so
            // neither carries over into other tests.
            bus.unlisten(registration);
            server.stop(0);
        }
    }
}
