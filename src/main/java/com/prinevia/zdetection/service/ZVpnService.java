/*
 * Runs a device VPN whose tunnel sends all IPv4 traffic to a local interface. The interface
 * descriptor goes to ZVpnApi, which receives the lifecycle calls and does the traffic work. Static
 * helpers bind to the service, run a VpnRunnable on the live instance, then unbind. start also
 * makes it a started, foreground service. Permission goes through ZPermissionChecker,
 * PermissionResultHandler and PermissionPollTask, which end in start. Static flags such as
 * running, isStarting and permissionCheckTimer are shared by these classes across threads.
 */
package com.prinevia.zdetection.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.OsConstants;

import com.prinevia.zdetection.AppResourceIds;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.VpnNotificationCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.ExternalVpnWatcher;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public class ZVpnService extends VpnService {
    private static final String TAG = "ZVpnService";

    public static final String VPN_ANDROID_PERMISSION = "prinevia.mock.permission.localvpn";

    /**
     * Prefixes the tag and passes format and args on to ZLog.i. Callers here build their text by
     * concatenation.
     */
    static void info(String format, Object... args) {
        ZLog.i(TAG + ": " + format, args);
    }


    /**
     * Set by enableLocalVpnAndAskPermission to ignore repeat requests. Cleared in onStartCommand
     * and onDestroy.
     */
    public static boolean isStarting = false;

    public static volatile boolean isTunnelUnsecureTrafficEnabled = false;
    public static volatile String tunnelUnsecureTrafficOriginalThreatUUID = null;
    public static volatile boolean wasStartedByTunnelUnsecureTrafficAction = false;

    public static volatile boolean isNetworkSinkholeEnabled = false;
    public static volatile String sinkholeOriginalThreatUUID = null;
    public static volatile boolean wasStartedByUser = false;
    public static volatile boolean wasStartedBySinkhole = false;
    private final MyBinder mBinder = new MyBinder();
    /**
     * One api per service instance. onCreate, onDestroy and onRevoke are forwarded to it.
     */
    final ZVpnApi vpnApi = new ZVpnApi(this);

    /**
     * Assigned in onCreate. onDestroy dereferences it, so it relies on onCreate having run.
     */
    ExternalVpnWatcher vpnWatcher = null;
    /**
     * True when another VPN was active at creation. ExternalVpnStopListener clears it, and
     * onDestroy reads it to decide whether to ask for permission again.
     */
    boolean isExternalVpnRunning = false;
    final ExternalVpnWatcher.ExternalVpnListener callback = new ExternalVpnStopListener(this);

    private static final String IPv4_ROUTE = "0.0.0.0";


    @Override
    public IBinder onBind(Intent intent) {
        info("onBind(): " + intent);

        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        vpnWatcher = new ExternalVpnWatcher(this.getApplicationContext());
        // Watching starts only when another VPN is already active, with the wait and poll values
        // shown.
        isExternalVpnRunning = vpnWatcher.isExternalVpnRunning();
        info("\tisExternalVpnRunning: " + isExternalVpnRunning);
        if (isExternalVpnRunning) {
            vpnWatcher.setWaitTimeout(250L);
            vpnWatcher.setListener(callback);
            vpnWatcher.startPolling(25L);
        }
        vpnApi.onCreate();

        // Runs after vpnApi.onCreate, so the api is set up before it receives the descriptor.
        createSession();


    }

    /**
     * Written only through setIsRunning here. reloadVPNSettingsIfRunning and stopVpnIfRunning read
     * the field directly; volatile makes them see the latest write.
     */
    private static volatile boolean running = false;

    private static volatile boolean isPhishingVpnEnabled = false;

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized boolean isPhishingVpnEnabled() {
        return isPhishingVpnEnabled;
    }

    private static final String VPN_ADDRESS = "10.0.0.2";

    public static synchronized void setIsPhishingVpnEnabled(boolean val) {
        ZVpnService.info("setIsPhishingVpnEnabled(): " + val);
        isPhishingVpnEnabled = val;
    }

    public static synchronized void setIsRunning(boolean val) {
        ZVpnService.info("setIsRunning(): " + val);
        running = val;
    }

    public interface VpnRunnable {
        void run(ZVpnService service);
    }

    final void createSession() {
        Builder builder = new Builder();
        builder.addAddress(VPN_ADDRESS, 32);
        builder.addRoute(IPv4_ROUTE, 0);
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
        builder.addDnsServer("8.8.8.8");
        builder.setMtu(1600);

        try {
            // establish returns null when the app lacks VPN consent. In that case nothing is
            // handed over and the service is not stopped. Any exception calls stopVpn instead.
            ParcelFileDescriptor descriptor = builder.setSession(getString(AppResourceIds.app_name)).establish();
            if (descriptor != null) {
                // The new interface is up, hand it over to the VPN api.
                vpnApi.setVpnInterface(descriptor);
            }
        } catch (Exception e) {
            stopVpn();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The foreground start happens at most once per instance. start() sets calledForeground
        // itself on API 26+ after calling startForeground, so this branch then skips it.
        isStarting = false;

        if (!calledForeground) {
            calledForeground = true;
            // getNotification throws when no VpnNotificationCallback is registered, so the start
            // command fails here.
            startForeground(7337, getNotification(getApplicationContext()));
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    boolean calledForeground = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is cleared before polling stops, matching ExternalVpnStopListener.
        vpnWatcher.setListener(null);
        vpnWatcher.stopPolling();

        isStarting = false;
        // Only while another VPN was still marked running, and VpnUtil.shouldBeRunning agrees, is
        // permission requested again 1000 ms later.
        if (isExternalVpnRunning) {

            if (VpnUtil.shouldBeRunning()) {
                ThreadingHelper.getInstance().submit(this::requestPermissionOnDestroy, 1000L);
            }

        }
        vpnApi.onDestroy();

    }

    public JSONObject getStats() {
        return vpnApi.getStats();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRevoke() {
        // Also reached from MyBinder.onTransact.
        super.onRevoke();

        vpnApi.onRevoke();
    }

    public void deviceLog(String message) {
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, message);
    }

    public static void whitelistUrl(Context context, String url) {
        // Binding uses flag 0, so it does not create the service. The url reaches vpnApi only once
        // an instance exists.
        ZVpnService.runOnVpnService(context, service -> service.vpnApi.notifyWhitelisted(url));
    }

    /**
     * The permission result goes to PermissionResultHandler, which either calls start or begins
     * one-second polling.
     */
    public static void enableLocalVpnAndAskPermission(Context context, VpnRunnable runnable, Intent intent) {
        // Below API 23 this does nothing, and isStarting is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The guard is not atomic with the assignment below. It stops repeat calls until
            // onStartCommand or onDestroy clears the flag.
            if (isStarting) {
                return;
            }

            isStarting = true;

            ZPermissionChecker permissionChecker = new ZPermissionChecker(context, false);
            permissionChecker.setAlwaysShowJustification(false);
            List<String> permissions = new ArrayList<>();
            permissions.add(VPN_ANDROID_PERMISSION);

            ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Starting VPN");

            permissionChecker.checkPermissions(new PermissionResultHandler(context, runnable, intent), permissions);

        }
    }

    private Notification getNotification(Context context) {
        // The notification comes entirely from the registered callback. This method builds none
        // itself.
        VpnNotificationCallback notificationCallback = ZDetectionInternal.getVpnNotificationCallback();
        if (notificationCallback != null) {
            return notificationCallback.onVpnNotificationRequired(context);
        } else {
            throw new IllegalArgumentException("A VpnNotificationCallback must be provided to the " +
                    "ZProtect.setVpnNotificationCallback method");
        }
    }

    /**
     * Shared by PermissionResultHandler, which replaces it, and PermissionPollTask, which cancels
     * it and sets it to null.
     */
    static Timer permissionCheckTimer = null;


    public static void runOnVpnService(final Context context, final VpnRunnable runnable) {
        // Each call creates its own connection. It unbinds itself after one run, and exceptions
        // from the runnable are swallowed.
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    info("\tonServiceConnected()");
                    // The cast assumes a same-process MyBinder. A failing cast lands in the outer
                    // catch, and the unbind is then skipped.
                    ZVpnService vpnService = ((MyBinder) service).getService();
                    if (vpnService != null) {
                        try {
                            runnable.run(vpnService);
                        } catch (Exception ignore) {

                        }
                    }

                    context.unbindService(this);
                } catch (Exception ignore) {

                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                info("\tDisconnected from zVPN service");
            }
        };
        try {
            if (!context.bindService(new Intent(context, ZVpnService.class), connection, 0)) {
                // Binding failed, release the connection anyway
                context.unbindService(connection);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * BIND_AUTO_CREATE creates the instance, so onCreate builds the session before
     * onServiceConnected runs.
     */
    static void start(final Context context, final VpnRunnable runnable) {
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {

                ZVpnService.info("\tonServiceConnected()");
                ZVpnService vpnService = ((ZVpnService.MyBinder) service).getService();
                // startForegroundService requires a startForeground call shortly afterwards. It is
                // made here at once, with the same id that onStartCommand uses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vpnService.calledForeground = true;
                    context.startForegroundService(new Intent(context, ZVpnService.class));
                    ZVpnService.info("\tstartForeground");
                    vpnService.startForeground(7337, vpnService.getNotification(context));
                } else {
                    context.startService(new Intent(context, ZVpnService.class));
                }
                if (runnable != null) {
                    // The runnable runs before unbinding. The started state from the calls above
                    // keeps the service alive afterwards.
                    runnable.run(vpnService);
                }
                context.unbindService(this);
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
        try {
            context.bindService(new Intent(context, ZVpnService.class), connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            ZVpnService.info("\tException: " + e);
            // If binding throws, the service is started directly and the runnable is sent through
            // runOnVpnService instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ZVpnService.class));
            } else {
                context.startService(new Intent(context, ZVpnService.class));
            }
            if (runnable != null) {
                runOnVpnService(context, runnable);
            }
        }
    }

    /**
     * Does nothing when the static running flag is false; otherwise it binds and reloads on the
     * live instance.
     */
    public static void reloadVPNSettingsIfRunning(Context context) {
        if (running){
            runOnVpnService(context, ZVpnService::reloadVPNSettings);
        }
    }

    public static void stopVpnIfRunning(Context context) {
        if (running) {
            runOnVpnService(context, service -> service.stopVpn());
        }
    }

    public void stopVpn() {

        vpnApi.stopVpn();
    }

    public void reloadVPNSettings() {
        vpnApi.reloadVPNSettings();
    }

    /**
     * getService gives same-process callers the outer instance, which is what the casts in the
     * connections depend on.
     */
    public class MyBinder extends Binder {
        public ZVpnService getService() {
            return ZVpnService.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The LAST_CALL_TRANSACTION code is handled as a revoke and answered with false. All
            // other codes go to Binder's default handling.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                ZVpnService.info("IBinder.LAST_CALL_TRANSACTION");
                ZVpnService.this.onRevoke();
                return false;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    private void requestPermissionOnDestroy() {
        // Runs the normal permission flow with no runnable and no justification intent.
        enableLocalVpnAndAskPermission(getApplicationContext(), null, null);
    }

    /**
     * Each of these toggles only forwards to vpnApi. Any state they change is held there.
     */
    public void enablePhishing() {
        vpnApi.enablePhishing();
    }

    public void disablePhishing() {
        vpnApi.disablePhishing();
    }

    public void enableTunnelUnsecureTraffic(String threatId) {
        vpnApi.enableTunnelUnsecureTraffic(threatId);
    }

    public void disableTunnelUnsecureTraffic() {
        vpnApi.disableTunnelUnsecureTraffic();
    }

    public void enableNetworkSinkhole(String threatId) {
        vpnApi.enableNetworkSinkhole(threatId);
    }

    public void disableNetworkSinkhole() {
        vpnApi.disableNetworkSinkhole();
    }

}
