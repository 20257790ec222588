/*
 * Base class for Robolectric tests of the whole app. Before each test it empties the record file.
 * After each test it waits for background work, deletes stored threats and Wi-Fi rows, detaches
 * the old ThreatMonitor and its thread, and resets statics by reflection. Helpers drive the main
 * looper, the background thread and the engine's event path, and read back what was recorded.
 */
package com.prinevia;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.prinevia.zcloud.common.Zcloud.event_type;
import com.prinevia.zcloud.common.Zcloud.zEvent;
import com.prinevia.zcloud.common.Zcloud.zEventHeader;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.vulntests.WifiTracker;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.internal.ZipsInternal.zIPSEvent;
import com.prinevia.zips.internal.ZipsInternal.zips_event_names;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Every test runs with the app booted from its manifest by Robolectric. The app keeps state in
 * statics (it lives once per process on a device); each test gets a fresh app, so the statics
 * that point at the previous app are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Read from the ZCLOUD_RECORD environment variable once, when the class loads.
     */
    private static final Path RECORD = Paths.get(System.getenv("ZCLOUD_RECORD"));

    protected ZipsApp app;

    @Before
    public void setUpApp() throws IOException {
        app = (ZipsApp) RuntimeEnvironment.getApplication();
        // Truncating the file here is what limits recorded to the current test.
        Files.write(RECORD, new byte[0]);
    }

    @After
    public void tearDownApp() throws Exception {
        // Draining first keeps queued tasks from running against state that the following steps
        // clear.
        drainBackground();
        app.getContentResolver().delete(ZDetectionProvider.getContentUriThreats(app), null, null);
        app.getContentResolver().delete(ZDetectionProvider.getContentUriWifi(app), null, null);
        Object monitor = field(ZipsApp.class, "threatMonitor").get(app);
        // The default bus outlives the app, so without this the old monitor would keep getting the
        // events of later tests.
        EventBus.getDefault().unregister(monitor);
        HandlerThread classifier = (HandlerThread) field(monitor.getClass(), "backgroundThread").get(monitor);
        classifier.quit();
        // Waits up to 10 seconds, so the old classifier thread is gone before the next test
        // starts.
        classifier.join(10_000);
        EventBus.getDefault().removeAllStickyEvents();
        // Nulling these statics drops what the last app left in them.
        field(ZipsStatistics.class, "instance").set(null, null);
        field(ZDetectionInternal.class, "loggedIn").set(null, false);
        field(WifiTracker.class, "lastWifiBSSID").set(WifiTracker.INSTANCE, null);
        ZVpnService.setIsRunning(false);
        ZVpnService.setIsPhishingVpnEnabled(false);
        ZVpnService.isStarting = false;
        ZVpnService.isTunnelUnsecureTrafficEnabled = false;
        ZVpnService.isNetworkSinkholeEnabled = false;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper's pending work. */
    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until ThreadingHelper's background thread has run everything queued so far. */
    protected static void drainBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadingHelper.getInstance().submit(done::countDown, 0L);
        // If the latch task has not run within 10 seconds, the test fails instead of hanging.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("background thread busy");
        }
    }

    /** Idles the main looper until the condition holds, for up to 10 seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of idling plus a 50 ms sleep make up the 10 seconds; the condition is checked
        // once more after the last round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idleMain();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Hands the app an event of its detection engine, as the native side does. */
    protected static void engineEvent(zips_event_names name, zIPSEvent.Builder payload) {
        // The header gets the type and the event name, the event body gets the payload, and the
        // serialized bytes go to Zcloud.runnerEvent.
        Zcloud.runnerEvent(zEvent.newBuilder().setHeader(zEventHeader.newBuilder()
                .setType(event_type.ZIPS_INTERNAL_EVENT).setZipsInternalEvent(name))
                .setZipsInternalEvent(payload).build().toByteArray());
    }

    /** What the zcloud stand-in was given since the test began: lines "function args". */
    protected static List<String> recorded(String function) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(RECORD, StandardCharsets.UTF_8)) {
            // Matches the bare name, or the name followed by a space, so "login" finds "login g1"
            // but not "loginResult x".
            if (line.equals(function) || line.startsWith(function + " ")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
