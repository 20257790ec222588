/*
 * Boots the manifest application, sends BOOT_COMPLETED and waits for the first threat
 * classification, printing progress to stderr; it asserts nothing and is there to run the start-up
 * path by hand.
 */
package com.prinevia.zips;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prinevia.zips.bus.ZipsEventBus;
import com.prinevia.zips.bus.events.ThreatClassificationEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does: Robolectric boots the manifest's Application, then the system
 * delivers BOOT_COMPLETED to BootReceiver. What the app logs goes to stderr.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        // The cast fails if the manifest's Application is not ZipsApp.
        ZipsApp app = (ZipsApp) RuntimeEnvironment.getApplication();
        System.err.println("StartApp: " + app.getClass().getName() + " started, detection active=" + app.isDetectionActive());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Only the main looper is run here; background work goes on by itself, hence the polling
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        System.err.println("StartApp: boot handled");
        // Polls every 100 ms, at most 100 times (about ten seconds), until a classification is
        // posted as a sticky event.
        for (int i = 0; i < 100 && ZipsEventBus.getStickyEvent(ThreatClassificationEvent.class) == null; i++) {
            Thread.sleep(100);
        }
        ThreatClassificationEvent event = (ThreatClassificationEvent) ZipsEventBus.getStickyEvent(ThreatClassificationEvent.class);
        // Prints null if the wait ran out with no classification; otherwise prints the host threat
        // count and the rooted and passcode flags.
        System.err.println("StartApp: classification=" + (event == null ? null
                : "host threats " + event.getClassification().getHostClassification().getThreats().size()
                + ", rooted " + event.getClassification().getHostClassification().isRooted()
                + ", passcode " + event.getClassification().getHostClassification().isPasscodeEnabled()));
    }
}
