/*
 * Each run works off the main thread through ThreadingHelper and attempts a token login only when
 * the process is not already logged in.
 */
package com.prinevia.zdetection.internal;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zips.Zcloud;

/**
 * The periodic login worker: logs in with the stored auth token, and cancels itself once that
 * gives a session.
 */
public class LoginJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The work continues on ThreadingHelper's thread, which is why onStartJob returns true and
        // jobFinished is called later.
        ThreadingHelper.getInstance().submit(() -> {
            if (ZDetectionInternal.isLoggedIn()
                    || ZDetectionInternal.onLoginResult(Zcloud.loginWithJWT(ZDetectionInternal.getAuthToken(this)))) {
                // Cancelling by LOGIN_JOB_ID ends the periodic schedule; after a failed login the
                // job stays scheduled and the next period retries.
                getSystemService(JobScheduler.class).cancel(ZDetectionInternal.LOGIN_JOB_ID);
            }
            jobFinished(params, false);
        }, 0L);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule a run that it stopped early.
        return true;
    }
}
