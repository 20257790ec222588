/*
 * Finds VPN networks owned by another UID and turns their presence over time into two listener
 * calls. A single scheduled thread polls and compares the current set with the previous one to
 * report updates. It uses wasRunning and lastSeen, which isExternalVpnRunning may also set from
 * any thread, to report a stop only after the timeout has passed. setListener and setWaitTimeout
 * may be called at any time, and each poll reads their current values.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Process;

import com.prinevia.zlog.ZLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches for a VPN owned by another app. Polling reports changes to the set of external VPN
 * networks, and reports a stop once the external VPN has been gone for the wait timeout.
 */
public class ExternalVpnWatcher {

    public interface ExternalVpnListener {
        void onExternalVpnUpdated();

        void onExternalVpnStopped();
    }

    private final Context context;
    private volatile ExternalVpnListener listener = null;
    /**
     * With the default of zero, the first empty poll after the VPN was seen reports the stop.
     */
    private volatile long waitTimeout = 0L;
    private ScheduledExecutorService executor = null;

    // Poll state: the networks seen at the last poll, whether the external VPN was running at the
    // last report, and when it was last seen.
    private Set<Network> lastNetworks = new HashSet<>();
    /**
     * Volatile because both the poll thread and callers of isExternalVpnRunning write these two
     * fields; lastNetworks is touched only by the poll thread.
     */
    private volatile boolean wasRunning = false;
    private volatile long lastSeen = 0L;

    public ExternalVpnWatcher(Context context) {
        this.context = context;
    }

    public void setListener(ExternalVpnListener listener) {
        this.listener = listener;
    }

    public void setWaitTimeout(long ms) {
        this.waitTimeout = ms;
    }

    /**
     * A positive answer also counts as a report, so a later poll can see the VPN stop.
     */
    public boolean isExternalVpnRunning() {
        // Does not update lastNetworks, so the next poll still reports the current set as an
        // update.
        boolean running = !getExternalVpnNetworks().isEmpty();
        if (running) {
            wasRunning = true;
            lastSeen = System.currentTimeMillis();
        }
        return running;
    }

    public synchronized void startPolling(long intervalMs) {
        log("startPolling: " + intervalMs);
        // Stopping first means only one executor ever runs, so poll never runs on two threads at
        // once.
        stopPolling();
        executor = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of zero polls at once; on the first start, a VPN that is already up
        // differs from the empty starting set and is reported as an update.
        executor.scheduleAtFixedRate(this::poll, 0L, intervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopPolling() {
        if (executor != null) {
            log("stopPolling");
            // shutdown lets a poll that is already running finish but starts no more.
            executor.shutdown();
            executor = null;
        }
    }

    private void poll() {
        Set<Network> networks = getExternalVpnNetworks();
        long now = System.currentTimeMillis();
        // The listener is read once, so a concurrent setListener cannot change it partway through
        // a round.
        ExternalVpnListener current = listener;
        if (!networks.isEmpty()) {
            lastSeen = now;
            wasRunning = true;
            // This compares sets of Network objects, so a VPN replaced by a new network, or a
            // second VPN added, counts as a change.
            boolean changed = !networks.equals(lastNetworks);
            lastNetworks = networks;
            if (changed && current != null) {
                log("external VPN updated: " + networks);
                current.onExternalVpnUpdated();
            }
        } else {
            lastNetworks = networks;
            // Worked example: waitTimeout is 30000, the VPN was last seen at 100000, and polls run
            // every 10000. The empty polls at 110000 and 120000 keep waiting; the one at 130000
            // gives a difference of 30000 and reports the stop. wasRunning is then cleared, so the
            // stop is reported only once.
            if (wasRunning && now - lastSeen >= waitTimeout) {
                wasRunning = false;
                log("external VPN stopped");
                if (current != null) {
                    current.onExternalVpnStopped();
                }
            }
        }
    }

    private Set<Network> getExternalVpnNetworks() {
        Set<Network> networks = new HashSet<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Networks whose capabilities come back null are skipped, and the UID check leaves out
            // this process's own VPN.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && caps.getOwnerUid() != Process.myUid()) {
                networks.add(network);
            }
        }
        return networks;
    }

    private static void log(String msg) {
        ZLog.i("ExternalVpnWatcher: " + msg);
    }
}
