/*
 * Checks the started app: it is both ZipsApp's instance and ZDetectionInternal's context, and
 * detection and the threat monitor are running. The VPN notification callback returns a non-null
 * result and the CHANNEL_ID channel exists. Finally the test waits, through await, for a sticky
 * ThreatClassificationEvent on ZipsEventBus.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.bus.ZipsEventBus;
import com.prinevia.zips.bus.events.ThreatClassificationEvent;

import org.junit.Test;

public class ZipsAppTest extends AppTestBase {

    @Test
    public void startJoinsThePartsAndClassifies() throws Exception {
        assertSame(app, ZipsApp.getInstance());
        assertSame(app, ZDetectionInternal.getAppContext());
        assertTrue(ZDetectionInternal.hasZDetectionStarted());
        assertTrue(app.threatMonitor.isInitialized());
        assertNotNull(ZDetectionInternal.getVpnNotificationCallback().onVpnNotificationRequired(app));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(ZipsApp.CHANNEL_ID));
        await(() -> ZipsEventBus.getStickyEvent(ThreatClassificationEvent.class) != null);
    }
}
