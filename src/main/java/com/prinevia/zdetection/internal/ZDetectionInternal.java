/*
 * Static state shared across the library, kept in volatile or synchronized fields because it is
 * read from several threads. start must run before anything that needs the app context: it sets
 * the context, registers the database entities, stores the configuration and then marks the engine
 * as detecting. Login state arrives from LoginJobService through onLoginResult. Threats arrive
 * from EventInterpreter in recordThreat, which stores them, reports them and then calls back. All
 * device events leave through submitDeviceEvent with a common name prefix.
 */
package com.prinevia.zdetection.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;

import com.prinevia.zdetection.afw.ZiapProfile;
import com.prinevia.zdetection.afw.ZiapProfileRequestIF;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatMitigationCallback;
import com.prinevia.zdetection.api.v1.ZDetectionConfiguration;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.VpnNotificationCallback;
import com.prinevia.zdetection.database.DatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.DebugLogger;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.concurrent.TimeUnit;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * State and services of the detection library shared by its parts: the app context, the start,
 * the callbacks, the login state, and the one path by which threats are recorded.
 */
public class ZDetectionInternal {
    public static final int LOGIN_JOB_ID = 7001;
    private static final String EVENT_PREFIX = "com.prinevia.zdetection.";

    /**
     * Holds the application context where there is one, so a shorter-lived Context is not kept.
     */
    private static volatile Context appContext;
    private static volatile boolean started = false;
    private static volatile boolean loggedIn = false;
    private static DebugLogger debugLogger;
    /**
     * A placeholder configuration until start replaces it, so getConfiguration returns an object
     * even before start.
     */
    private static ZDetectionConfiguration configuration = new ZDetectionConfiguration(null);
    private static VpnNotificationCallback vpnNotificationCallback;
    private static ThreatCallback threatCallback;
    private static ThreatMitigationCallback threatMitigationCallback;

    private static void info(String message) {
        ZLog.i("ZDetectionInternal: " + message);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static synchronized void setAppContext(Context context) {
        // Falls back to the given context when it has no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Cleared so that the next getDebugLogger call builds a logger on the new context.
        debugLogger = null;
    }

    public static void start(Context context, ZDetectionConfiguration config) {
        // Set first because logEvent below builds the debug logger from appContext.
        setAppContext(context);
        DatabaseHelper.registerEntities();
        configuration = config;
        // Nothing in this class sets started back to false.
        started = true;
        ZipsStatistics.setStat(ZipsStatistics.STAT_DETECTION_START, System.currentTimeMillis());
        logEvent(ZLogLevel.INFO, "Detection started");
    }

    public static boolean hasZDetectionStarted() {
        return started;
    }

    public static ZEngineState getEngineState() {
        return started ? ZEngineState.DETECTING : ZEngineState.STOPPED;
    }

    public static synchronized DebugLogger getDebugLogger() {
        // Built lazily and then shared until setAppContext clears it.
        if (debugLogger == null) {
            debugLogger = new DebugLogger(appContext);
        }
        return debugLogger;
    }

    public static void logEvent(ZLogLevel level, String message) {
        getDebugLogger().logEvent(level, message);
    }

    public static ZDetectionConfiguration getConfiguration() {
        return configuration;
    }

    public static VpnNotificationCallback getVpnNotificationCallback() {
        return vpnNotificationCallback;
    }

    public static void setVpnNotificationCallback(VpnNotificationCallback callback) {
        vpnNotificationCallback = callback;
    }

    public static void setThreatCallback(ThreatCallback callback) {
        threatCallback = callback;
    }

    public static void setThreatMitigationCallback(ThreatMitigationCallback callback) {
        threatMitigationCallback = callback;
    }

    /** True in the work-profile instance of the app. */
    public static boolean isWorkProfile() {
        return appContext.getSystemService(UserManager.class).isManagedProfile();
    }

    /** True when this user has a work profile beside it. */
    public static boolean isWorkProfileConfigured() {
        // getUserProfiles includes the calling user, so more than one entry means another profile
        // exists.
        return appContext.getSystemService(UserManager.class).getUserProfiles().size() > 1;
    }

    /**
     * Asks the app's instance in the other profile for its state, through that profile's
     * ZDetectionProvider. Where it cannot be reached the request gets onException.
     */
    public static void requestZiapProfile(final ZiapProfileRequestIF request) {
        // The query runs on ThreadingHelper's thread, and the result or error reaches the request
        // from that thread.
        ThreadingHelper.getInstance().submit(() -> {
            try {
                for (UserHandle profile : appContext.getSystemService(UserManager.class).getUserProfiles()) {
                    // The current user's own profile is skipped, so only other profiles are
                    // queried.
                    if (profile.equals(Process.myUserHandle())) {
                        continue;
                    }
                    try (Cursor cursor = appContext.getContentResolver().query(ContentProvider.maybeAddUserId(
                            ZDetectionProvider.getContentUriState(appContext), profile.getIdentifier()), null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            // Column 0 must hold a ZEngineState name. The first profile that
                            // returns a row wins, and the remaining profiles are not queried.
                            request.onResult(new ZiapProfile(ZEngineState.valueOf(cursor.getString(0))));
                            return;
                        }
                    }
                }
                // Reached when no other profile exists or none returned a row. Any error thrown
                // above, including an unknown state name, goes to onException below.
                request.onException(new IllegalStateException("The work profile cannot be reached"));
            } catch (Exception e) {
                request.onException(e);
            }
        }, 0L);
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /** A non-empty session from a zcloud login means this process is logged in. */
    public static boolean onLoginResult(String session) {
        // Overwrites the flag on every call, so a failed retry clears an earlier success; a null
        // session counts as empty.
        loggedIn = !TextUtils.isEmpty(session);
        info("login: loggedIn=" + loggedIn);
        return loggedIn;
    }

    public static boolean hasAuthToken(Context context) {
        return !TextUtils.isEmpty(getAuthToken(context));
    }

    static String getAuthToken(Context context) {
        // Defaults to an empty string when no token is stored, which hasAuthToken treats as no
        // token.
        return context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("AUTH_TOKEN", "");
    }

    /** Managed app restrictions (an MDM's config) carry what an automatic login needs. */
    public static boolean hasConfigToAutoLogin(Context context) {
        Bundle restrictions = context.getSystemService(RestrictionsManager.class).getApplicationRestrictions();
        // Any non-empty bundle counts; its keys are not checked here.
        return restrictions != null && !restrictions.isEmpty();
    }

    /** Schedules LoginJobService, which retries the login with the auth token until it succeeds. */
    public static void startPeriodicWorker(Context context) {
        info("startPeriodicWorker");
        // The job runs every fifteen minutes and needs some network so the login can reach the
        // cloud. Scheduling with the same LOGIN_JOB_ID replaces an earlier job rather than adding
        // a second one.
        JobInfo job = new JobInfo.Builder(LOGIN_JOB_ID, new ComponentName(context, LoginJobService.class))
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    static void submitDeviceEvent(String name, JSON data) {
        // Event names become EVENT_PREFIX plus the short name, for example
        // com.prinevia.zdetection.network_disconnect, and the JSON is sent as a string.
        ZDeviceEvents.getInstance().submit(EVENT_PREFIX + name, data.toString());
    }

    public static void notifyNetworkConnect(String bssid, boolean isNewNetwork) {
        submitDeviceEvent("network_connect", JSON.put("bssid", bssid).and("new", isNewNetwork));
    }

    public static void notifyNetworkDisconnect(String bssid) {
        submitDeviceEvent("network_disconnect", JSON.put("bssid", bssid));
    }

    public static AppRiskManager getAppRiskManager(Context context) {
        // The context is not used; every caller gets the same instance.
        return AppRiskManager.INSTANCE;
    }

    /**
     * The one recording path: stores the threat, reports it to the cloud and tells the threat
     * callback, unless the report mitigated it (a type the cloud does not collect).
     */
    public static void recordThreat(Context context, Threat threat) {
        // The insert's URI gives the new row ID, which is stored on the object before the report
        // and the callback.
        threat._id = ContentUris.parseId(CupboardFactory.cupboard().withContext(context).put(ZDetectionProvider.getContentUriThreats(context), threat));
        info("recordThreat: " + threat.getThreatType() + " uuid=" + threat.getThreatUUID());
        logEvent(ZLogLevel.INFO, "Threat detected: " + threat.getHumanThreatName());
        // The cloud report carries only the threat type.
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(threat.getThreatType().getValue()))
                .build());
        // Read once, so a concurrent setThreatCallback cannot null it between the check and the
        // call.
        ThreatCallback callback = threatCallback;
        // The stored row is read back after the report, so the callback fires only if the row
        // still exists and has not been mitigated by then. When there is no callback, no lookup is
        // made.
        Threat stored = callback == null ? null : ThreatUtil.getThreat(context, threat.getThreatUUID());
        if (stored != null && !stored.isMitigated()) {
            callback.onThreat(threat.getUri(context), threat);
        }
    }

    public static void onThreatMitigated(Context context, Threat threat) {
        logEvent(ZLogLevel.INFO, "Threat mitigated: " + threat.getHumanThreatName());
        // Copied to a local for the same reason as in recordThreat.
        ThreatMitigationCallback callback = threatMitigationCallback;
        if (callback != null) {
            callback.onThreatMitigation(threat.getUri(context), threat);
        }
    }
}
