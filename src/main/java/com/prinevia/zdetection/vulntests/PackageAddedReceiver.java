/*
 * Reacts to package install and removal broadcasts once detection has started, queueing each
 * intent on a single background thread. dispatchIntent sends installs to the app risk manager. It
 * sends removals that are not part of an update to threat mitigation, Knox re-enabling and an
 * uninstall event. The executor and activeTasks are shared under the class-level lock. onReceive
 * creates the executor if needed and increments the count before submitting, and dispatchIntent
 * decrements it and shuts the executor down at zero, so dispatchIntent must run exactly once per
 * submitted task.
 */
package com.prinevia.zdetection.vulntests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prinevia.zdetection.ContextInitializer;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackageAddedReceiver extends BroadcastReceiver {
    /**
     * Created lazily and set back to null once idle; read and written only while holding the
     * PackageAddedReceiver.class lock.
     */
    private ExecutorService executor;
    /**
     * Number of submitted tasks whose dispatchIntent call has not yet finished.
     */
    private int activeTasks = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logInfo("onReceive: " + intent.getAction());
        // A null action must be dropped here, because dispatchIntent calls equals on the action
        // without checking.
        if (intent.getAction() == null) {
            logInfo("Intent Action is null, ignoring");
            return;
        }
        if (!ZDetectionInternal.hasZDetectionStarted()) {
            logWarning("PackageAddedReceiver received intent but zdetection not yet started, ignoring");
            return;
        }
        // The same lock guards the decrement and shutdown in dispatchIntent, so a task cannot be
        // submitted to an executor that is being shut down.
        synchronized (PackageAddedReceiver.class) {
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            this.activeTasks++;
            this.executor.submit(new PackageIntentTask(this, context, intent));
        }
    }

    final void dispatchIntent(final Context context, final Intent intent) {
        // The emulator case skips both handlers but still falls through to the counter decrement
        // below.
        if (ZDetection.isEmulator(context)) {
            logInfo("Device is emulator, ignoring");
        }
        else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            this.handlePackageAdded(context, intent);
        }
        // An update removes the package only to replace it, so its threats stay.
        else if ((intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) || intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
            this.handlePackageRemoved(context, intent);
        }
        // Reached on every path, since both handlers catch their own exceptions; a skipped
        // decrement would keep the executor alive.
        synchronized (PackageAddedReceiver.class) {
            this.activeTasks--;
            // The last pending task releases the executor
            if (this.activeTasks == 0) {
                this.executor.shutdown();
                this.executor = null;
            }
        }
    }

    private void handlePackageAdded(final Context context, final Intent intent) {
        try {
            // Defaults to -1 when the UID extra is absent.
            final int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            logInfo("\tdoAddedCheck: " + intent);
            // Every package sharing the UID is reported, so two apps with one shared user ID give
            // two entries.
            final String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages != null && packages.length > 0) {
                final List<String> packageNames = new ArrayList<String>();
                Collections.addAll(packageNames, packages);
                this.reportInstalledPackages(context, packageNames);
            }
        }
        catch (Exception ex) {}
    }

    private void handlePackageRemoved(final Context context, final Intent intent) {
        logInfo("\tdoRemovedCheck: " + intent);
        if (intent == null || intent.getData() == null) {
            logInfo("\t\tIntent isn't valid. Ignoring.");
            return;
        }
        try {
            // For a data URI such as package:com.example.app this yields com.example.app.
            final String packageName = intent.getData().getEncodedSchemeSpecificPart();
            logInfo("\t\tRemoved package: package=" + packageName);
            // Drops the stored scan record keyed by this package name.
            context.getSharedPreferences("last_mal_scan", Context.MODE_PRIVATE).edit().remove(packageName).apply();
            final List<Threat> allAppThreats = ThreatUtil.getAllAppThreats();
            logInfo("\t\tThreat Log: count=" + allAppThreats.size());
            boolean mitigatedAny = false;
            // A threat is mitigated only if it is still active, matches the removed package and
            // its APK is outside the download directory.
            for (final Threat threat : allAppThreats) {
                if (threat.isMitigated()) {
                    continue;
                }
                if (!TextUtils.equals(threat.getPackageName(), packageName)) {
                    continue;
                }
                // Threats whose APK still sits in the download directory stay active
                if (ApkUtil.isInDownloadDirectory(threat.getMalwarePath())) {
                    continue;
                }
                logInfo("\t\t\tUninstalled an app in the app list event! : " + threat.getPackageName());
                threat.setAppMitigated(context, Threat.AppMitigationReason.UNINSTALLED);
                mitigatedAny = true;
            }
            // Knox restrictions on the package are lifted only when at least one threat was
            // mitigated above.
            if (mitigatedAny) {
                ContextInitializer.instance.initialize(context);
                KnoxManager.allowPackageTraffic(context, packageName);
                KnoxManager.allowApp(context, packageName);
                KnoxManager.enableApp(context, packageName);
            }
            // The risk manager is told only when an auth token exists; the uninstall event below
            // is sent either way.
            if (ZDetectionInternal.hasAuthToken(context)) {
                ZDetectionInternal.getAppRiskManager(context).packageRemoved(packageName);
            }
            this.notifyAppUninstalled(packageName);
        }
        catch (Exception ex) {}
    }

    public void reportInstalledPackages(final Context context, final List<String> packageNames) {
        // A null or empty list returns before the context is initialised.
        if (packageNames == null || packageNames.size() <= 0) {
            return;
        }
        ContextInitializer.instance.initialize(context);
        for (final String packageName : packageNames) {
            ZDetectionInternal.getAppRiskManager(context).packageInstalled(packageName);
        }
    }

    private void notifyAppUninstalled(String packageName) {
        // Wraps the package name in an app-uninstalled event inside a general event message.
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_APP_UNINSTALLED, ZipsZcloud.zIPSEvent.newBuilder().setAppUninstalled(ZipsZcloud.zEventAppUninstalled.newBuilder().setPackageName(packageName).build()).build());
    }

    /**
     * Prefixes every message with the class name so receiver logs can be filtered.
     */
    static void logInfo(final String message) {
        ZLog.i("PackageAddedReceiver: " + message);
    }

    static void logWarning(final String message) {
        ZLog.w("PackageAddedReceiver: " + message);
    }
}
