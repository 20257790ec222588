/*
 * Holds one package broadcast's context and intent until the executor runs the task, then passes
 * both to PackageAddedReceiver.dispatchIntent on the thread that runs it.
 */
package com.prinevia.zdetection.vulntests;

import android.content.Context;
import android.content.Intent;

/**
 * PackageAddedReceiver's queued task: handles one package broadcast on the receiver's executor.
 */
class PackageIntentTask implements Runnable {
    private final PackageAddedReceiver receiver;
    private final Context context;
    private final Intent intent;

    PackageIntentTask(PackageAddedReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        receiver.dispatchIntent(context, intent);
    }
}
