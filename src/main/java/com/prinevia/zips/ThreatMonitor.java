/*
 * Turns events that can change the device's threat picture into ZipsStatusEvents, and each status
 * event schedules a fresh threat classification on a private background thread. Package removals,
 * changes under the threats-apps content URI, the engine leaving DETECTING and any ZipsStateEvent
 * all post a status event. The status subscriber collapses bursts of these, and the classification
 * result is published as a sticky ThreatClassificationEvent only when it differs from the last
 * one. As a detection callback the class also passes visible threats to ZipsApp, asking the work
 * profile first when needed, and records mitigations.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.prinevia.zdetection.afw.ZiapProfile;
import com.prinevia.zdetection.afw.ZiapProfileRequestIF;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatMitigationCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.bus.ZipsEventBus;
import com.prinevia.zips.bus.events.EngineStateEvent;
import com.prinevia.zips.bus.events.PackageEvent;
import com.prinevia.zips.bus.events.ThreatClassificationEvent;
import com.prinevia.zips.bus.events.ThreatMitigatedEvent;
import com.prinevia.zips.bus.events.ZipsStateEvent;
import com.prinevia.zips.bus.events.ZipsStatusEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThreatMonitor implements ThreatCallback, ThreatMitigationCallback {

    /**
     * This dedicated looper thread keeps classification off the event bus thread; it is started in
     * the constructor.
     */
    private final HandlerThread backgroundThread;
    private final Handler backgroundHandler;
    final Context context;
    /**
     * Guards registerObserver so that the content observer is registered at most once.
     */
    private boolean initialized = false;

    /**
     * The no-arg Handler binds onChange to the looper of the thread that constructs ThreatMonitor,
     * so that thread must have one.
     */
    private final ContentObserver threatAppsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            log("  ThreatLog - ContentObserver:onChanged:"+uri);
            ZipsEventBus.post(ZipsStatusEvent.create());
        }
    };

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            if (data != null) {
                // For a package: URI the scheme-specific part is the package name, e.g.
                // "package:com.example.app" yields "com.example.app".
                final String packageName = intent.getData().getEncodedSchemeSpecificPart();
                log("  uninstallListener: " + packageName);
                ZipsEventBus.post(PackageEvent.create(packageName));
                ZipsEventBus.post(ZipsStatusEvent.create());
            }
        }
    };

    ThreatMonitor(final Context context) {
        this.context = context;

        this.backgroundThread = new HandlerThread("ThreatHandler:backgroundThread");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());

        final IntentFilter packageFilter = new IntentFilter();
        packageFilter.addDataScheme("package");
        final String action =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Intent.ACTION_PACKAGE_FULLY_REMOVED : Intent.ACTION_PACKAGE_REMOVED;
        packageFilter.addAction(action);
        context.registerReceiver(packageReceiver, packageFilter);

        // Registration comes last because the sticky ZipsStatusEvent subscriber uses
        // backgroundHandler, which must exist before any event arrives.
        ZipsEventBus.register(this);
    }

    // Log sink; messages are discarded.
    static void log(String message, Object... args) {
    }

    void registerObserver() {
        if (!this.initialized) {
            try {
                // With notifyForDescendants set to true, changes to any URI beneath the
                // threats-apps URI also fire the observer.
                context.getContentResolver().registerContentObserver(ZDetectionProvider.getContentUriThreatsApps(context), true, threatAppsObserver);
            } catch (Exception e) {
                log("  init: " + e);
            }
        }
        // The flag is set even when registration threw, so later calls do not retry a failed
        // registration.
        this.initialized = true;
    }

    boolean isInitialized() {
        return initialized;
    }

    /* Try to avoid blocking the EventBus Thread as much as possible so that processing returns asap. */
    private final Runnable classifyRunnable = new Runnable() {
        @Override
        public void run() {
            log("threatClassifierRunnable-->");
            // Runs on backgroundThread. The new classification is compared with the current sticky
            // event so that subscribers hear only about real changes.
            final ZipsThreatClassification newClass = new ThreatClassifier(context).classify();
            ThreatClassificationEvent lastEvt = (ThreatClassificationEvent) ZipsEventBus.getStickyEvent(ThreatClassificationEvent.class);
            if (lastEvt != null && lastEvt.getClassification().isSameAs(newClass)) {
                log("\tBypassing posting to bus since ZipsThreatClassification is the same as the sticky object");
                return;
            }
            ZipsEventBus.postSticky(ThreatClassificationEvent.create(newClass));
        }
    };


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(EngineStateEvent e) {
        log("\tonEvent:" + e.toString());
        // Fires only on a transition out of DETECTING; an event with no previous state posts
        // nothing.
        if (e.getPrevious() != null && e.getPrevious().engineState == ZEngineState.DETECTING && e.getCurrent().engineState
                != ZEngineState.DETECTING) {
            ZipsEventBus.post(ZipsStatusEvent.create());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsStatusEvent e) {
        log("\tonEvent:" + e.toString());
        // Try to avoid doing this on the EventBus Thread
        backgroundHandler.removeCallbacks(classifyRunnable);
        // Removing the queued runnable first collapses a burst of status events into one pending
        // classification. A run already in progress is not interrupted, so at most one more
        // follows it.
        backgroundHandler.post(classifyRunnable);
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsStateEvent e) {
        log("\tonEvent:" + e.toString());
        ZipsEventBus.post(ZipsStatusEvent.create());
    }




    @Override
    public void onThreat(final Uri uri, final Threat threat) {
        log("onThreat: received new threat=" + threat.getHumanThreatName() + " type="+threat.getHumanThreatType());
        if (threat.isAlertVisible()) {
            // The work profile is asked only from the personal side of a configured work profile,
            // and never for root or application-category threats.
            boolean needZiapProfile = ZDetectionInternal.isWorkProfileConfigured() && !ZDetectionInternal.isWorkProfile() &&
                    threat.getThreatType() != ThreatType.RUNNING_AS_ROOT &&
                    threat.getThreatCategory() != ThreatCategory.APPLICATION;
            if (needZiapProfile) {
                ZDetectionInternal.requestZiapProfile(new ZiapProfileRequestIF() {
                    @Override
                    public void onResult(ZiapProfile ziapProfile) {
                        // The threat is handled here only when the work profile is not detecting;
                        // if the request fails, it is handled anyway.
                        if (ziapProfile.getDetectionState() != ZEngineState.DETECTING) { // work profile is not detecting
                            ZipsApp.instance().handleThreat(threat);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        ZipsApp.instance().handleThreat(threat);
                    }
                });
            } else {
                ZipsApp.instance().handleThreat(threat);
            }
        }
        // post only if detection is active
        if (ZipsApp.instance().isDetectionActive()) {
            // This runs whether or not the alert is visible, and it does not wait for the
            // asynchronous work-profile result.
            ZipsEventBus.post(ZipsStatusEvent.create());
        }
    }


    @Override
    public void onThreatMitigation(final Uri uri, final Threat threat) {
        log("onThreatMitigation: " + threat.getHumanThreatName()+" type="+threat.getHumanThreatType());
        // The mitigation is passed to ZipsApp before ThreatMitigatedEvent subscribers are
        // notified.
        ZipsApp.instance().recordMitigation(threat);
        ZipsEventBus.post(ThreatMitigatedEvent.create(threat));
    }


}
