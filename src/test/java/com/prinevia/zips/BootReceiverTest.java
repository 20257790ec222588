/*
 * Checks which work BootReceiver schedules at boot or package replace, depending on the stored
 * auth token, the group name and the managed restrictions. Each run clears pending jobs, writes
 * the inputs, sends the broadcast, waits for main and background work, and returns the ids of the
 * jobs left pending. The cases run in order and share login state, so the last case depends on
 * onLoginResult having been called.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class BootReceiverTest extends AppTestBase {

    private List<Integer> boot(String action, String token, Bundle restrictions, String group) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
        app.getSharedPreferences("zcloud", 0).edit().putString("AUTH_TOKEN", token).putString("GROUP_NAME", group).commit();
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idleMain();
        drainBackground();
        return scheduler.getAllPendingJobs().stream().map(j -> j.getId()).toList();
    }

    @Test
    public void notLoggedInSchedulesLoginOrLogsInAutomatically() throws Exception {
        List<Integer> loginJob = Collections.singletonList(ZDetectionInternal.LOGIN_JOB_ID);
        Bundle managed = new Bundle();
        managed.putString("group", "managed");

        // A saved token, or a group taken from managed restrictions, leaves login to the login
        // job; neither case logs in directly.
        assertEquals(loginJob, boot(Intent.ACTION_BOOT_COMPLETED, "token", new Bundle(), ""));
        assertEquals(loginJob, boot(Intent.ACTION_BOOT_COMPLETED, "", managed, "group1"));
        assertTrue(recorded("login").isEmpty());

        // With no token, no restriction and an empty group, nothing is scheduled and no login
        // starts.
        assertEquals(List.of(), boot(Intent.ACTION_BOOT_COMPLETED, "", new Bundle(), ""));
        assertTrue(recorded("login").isEmpty());

        // After a package replace with a stored group, login starts at once with that group
        // instead of through a job. It has not finished, so the device is not logged in and no
        // license key is stored.
        assertEquals(List.of(), boot(Intent.ACTION_MY_PACKAGE_REPLACED, "", new Bundle(), "group1"));
        assertEquals(List.of("login group1"), recorded("login"));
        assertFalse(ZDetectionInternal.isLoggedIn());
        assertFalse(app.getSharedPreferences("zdetection", 0).contains("LICENSE_KEY"));

        // Once logged in, boot schedules nothing and starts no login, whatever token, restriction
        // or group is present.
        ZDetectionInternal.onLoginResult("session");
        assertEquals(List.of(), boot(Intent.ACTION_BOOT_COMPLETED, "token", managed, "group2"));
        assertEquals(List.of("login group1"), recorded("login"));
    }
}
