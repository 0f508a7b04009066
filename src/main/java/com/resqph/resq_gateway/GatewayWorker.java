/*
 * The background worker that WorkScheduler runs for SmsGatewayClient.scheduleWork: one sync pass
 * with the server on its own thread, then an alerts poll. It asks for a retry when the sync
 * pass says reports still need another attempt.
 */
package com.resqph.resq_gateway;

import android.content.Context;

import androidx.work.WorkerParameters;

import unnamed.AlertMonitor;
import unnamed.AsyncWorkerBase;
import unnamed.SmsGatewayClient;
import unnamed.WorkFuture;

public class GatewayWorker extends AsyncWorkerBase {
    private final WorkFuture result = new WorkFuture();

    public GatewayWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public WorkFuture startWork() {
        var thread = new Thread(() -> {
            var retry = SmsGatewayClient.runSync(appContext);
            // A stopped worker skips the alerts poll; the sync pass cannot be cut short.
            if (!result.isCancelled()) {
                try {
                    AlertMonitor.poll(appContext);
                } catch (Exception ignored) {
                    // Alerts are polled again on the next run.
                }
            }
            result.set(retry ? WorkFuture.Result.RETRY : WorkFuture.Result.SUCCESS);
        }, "GatewayWorker");
        // A pass stuck on the network does not keep a host JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return result;
    }

    /** Cancels the result, so the scheduler no longer waits for it; returns that result. */
    @Override
    public WorkFuture stopWork() {
        result.cancel(false);
        return result;
    }
}
