/*
 * Checks that WifiSearcher returns BSSIDs either from the cached scan list or after a scan
 * broadcast. The cached path upper-cases the BSSIDs and skips empty ones, while the scan path
 * returns them as stored. The scan path blocks until a broadcast arrives, so it runs on its own
 * thread while the main looper delivers the broadcast.
 */
package com.prinevia.zdetection.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;

import com.prinevia.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class WifiSearcherTest extends AppTestBase {

    @Test
    public void bssidsComeFromCachedListOrScanBroadcast() throws Exception {
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        // The second result has an empty BSSID, which neither path returns.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:bb:cc:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("Hidden", "", "", -60, 2437),
                ShadowScanResult.newInstance("Cafe", "AA:bb:cc:00:00:02", "", -70, 5180)));
        shadowOf(wifiManager).setStartScanSucceeds(false);
        WifiSearcher searcher = new WifiSearcher(app);
        // With true, the cached list is used even though starting a scan fails.
        assertEquals(Arrays.asList("AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02"), searcher.getBssids(true));
        idleMain();

        shadowOf(wifiManager).setStartScanSucceeds(true);
        // With false, the call waits for a scan broadcast, which would deadlock the test thread
        // that has to deliver it.
        FutureTask<List<String>> scan = new FutureTask<>(() -> searcher.getBssids(false));
        Thread thread = new Thread(scan);
        thread.setDaemon(true);
        thread.start();
        // Polls for up to 200 × 25 ms, until ScanResultReceiver is registered, so that the
        // broadcast is not sent before anyone listens.
        for (int i = 0; i < 200 && shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof ScanResultReceiver); i++) {
            Thread.sleep(25);
        }
        idleMain();
        // These results keep their stored case, unlike the cached path.
        assertEquals(Arrays.asList("aa:bb:cc:00:00:01", "AA:bb:cc:00:00:02"), scan.get(10, TimeUnit.SECONDS));
    }
}
