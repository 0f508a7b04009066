/*
 * Runs one of three background jobs, chosen by kind, then posts a UiCallbackTask with a result
 * code to the activity's UI thread. Kind 0 syncs the outbox through SmsGatewayClient. Kind 1 runs
 * a scripted self-check of MessageDatabase and SmsOutboxSender against the shared outbox database
 * file. Any other kind syncs the SMS exchange. The self-check opens the database three separate
 * times, so each stage reads what the previous, already closed, instance wrote.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

import com.resqph.resq_gateway.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SmsOutboxTask implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 have their own cases, and every other value falls to the
     * default sync.
     */
    public final int kind;
    public final MainActivity activity;
    public final MethodResult callback;

    public SmsOutboxTask(MainActivity activity, MethodResult callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SmsGatewayClient.runSync(this.activity.getApplicationContext());
                // Code 7 is posted only after runSync returns; an exception from it propagates
                // out of run and no callback is posted.
                this.activity.runOnUiThread(new UiCallbackTask(this.callback, 7));
                return;
            }
            case 1: {
                // Outbox self-check; only runs in debuggable integration builds.
                try {
                    // Both guards throw into the outer catch, which reports code 9.
                    if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                        throw new IllegalStateException("Check failed.");
                    }
                    if (!activity.getPackageName().endsWith(".integration")) {
                        throw new IllegalStateException("Check failed.");
                    }
                    JSONObject job = new JSONObject().put("id", 90000001L).put("recipient", "+639000000000").put("body", "SYNTHETIC journal only; no SMS handoff");
                    // Each failed expectation throws IllegalStateException; the catch closes the
                    // database with that cause attached and rethrows, so the outer catch still
                    // sees the failure.
                    MessageDatabase journal = new MessageDatabase(activity.getApplicationContext(), "resq_sms_outbox.db", null, 1, 1);
                    try {
                        // Jobs left by an earlier run are removed first, so the check starts from
                        // the same journal state every time.
                        journal.getWritableDatabase().delete("jobs", "id BETWEEN ? AND ?", new String[]{"90000001", "90000003"});
                        // The first insert of id 90000001 must succeed and the identical second
                        // one must be refused, so jobs are unique by id; a fresh job is expected
                        // in state unknown.
                        if (!journal.insertJob(job, 2)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        if (journal.insertJob(job, 2)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        if (!ObjectUtils.equal(journal.queryJobs(true).getJSONObject(0).getString("state"), "unknown")) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Throwable th) {
                        CloseUtils.closeFinally(journal, th);
                        throw th;
                    }
                    CloseUtils.closeFinally(journal, null);

                    // A second instance on the same file checks that the job survived the close
                    // and that the duplicate guard still applies.
                    MessageDatabase reopened = new MessageDatabase(activity.getApplicationContext(), "resq_sms_outbox.db", null, 1, 1);
                    try {
                        if (!reopened.hasJob(90000001L)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        if (reopened.insertJob(job, 2)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Reporting part 0 twice with the same arguments must leave revision at 2;
                        // a report for part 1 is then expected to move the job to sent.
                        reopened.recordPartStatus(90000001L, 0, false, true);
                        reopened.recordPartStatus(90000001L, 0, false, true);
                        if (reopened.queryJobs(true).getJSONObject(0).getInt("revision") != 2) {
                            throw new IllegalStateException("Check failed.");
                        }
                        reopened.recordPartStatus(90000001L, 1, false, true);
                        if (!ObjectUtils.equal(reopened.queryJobs(true).getJSONObject(0).getString("state"), "sent")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // staleRevision is read before the next report for part 0, so acking with it is stale:
                        // the job must stay in the queryJobs(true) result (length 1).
                        long staleRevision = reopened.queryJobs(true).getJSONObject(0).getLong("revision");
                        reopened.recordPartStatus(90000001L, 0, true, true);
                        reopened.markJobAcked(90000001L, staleRevision);
                        if (reopened.queryJobs(true).length() != 1) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Once part 1 reports with the third argument true, the state must be
                        // delivered, and acking with the current revision must empty the query.
                        reopened.recordPartStatus(90000001L, 1, true, true);
                        if (!ObjectUtils.equal(reopened.queryJobs(true).getJSONObject(0).getString("state"), "delivered")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        reopened.markJobAcked(90000001L, reopened.queryJobs(true).getJSONObject(0).getLong("revision"));
                        if (reopened.queryJobs(true).length() != 0) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Copies the first payload under id 90000002; a report with last argument
                        // false for part 0 is expected to give partial, and one for part 1 as well
                        // to give failed.
                        JSONObject failingJob = new JSONObject(job.toString()).put("id", 90000002L);
                        if (!reopened.insertJob(failingJob, 2)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        reopened.recordPartStatus(90000002L, 0, false, false);
                        if (!ObjectUtils.equal(reopened.queryJobs(true).getJSONObject(0).getString("state"), "partial")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        reopened.recordPartStatus(90000002L, 1, false, false);
                        if (!ObjectUtils.equal(reopened.queryJobs(true).getJSONObject(0).getString("state"), "failed")) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Throwable th) {
                        CloseUtils.closeFinally(reopened, th);
                        throw th;
                    }
                    CloseUtils.closeFinally(reopened, null);

                    // This job goes through SmsOutboxSender with an expires_at value set, and the
                    // fresh instance below expects it stored as failed when listed via
                    // queryJobs(false).
                    JSONObject expired = new JSONObject().put("id", 90000003L).put("recipient", "+639000000000").put("body", "SYNTHETIC expired, no carrier send").put("expires_at", "2000-01-01 00:00:00");
                    SmsOutboxSender.sendPendingSms(activity.getApplicationContext(), new JSONArray().put(expired));

                    MessageDatabase afterSend = new MessageDatabase(activity.getApplicationContext(), "resq_sms_outbox.db", null, 1, 1);
                    try {
                        if (!ObjectUtils.equal(afterSend.queryJobs(false).getJSONObject(0).getString("state"), "failed")) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Throwable th) {
                        CloseUtils.closeFinally(afterSend, th);
                        throw th;
                    }
                    CloseUtils.closeFinally(afterSend, null);
                    // Code 8 means every expectation held; code 9 is posted for any Exception,
                    // including JSON errors and the guard failures.
                    activity.runOnUiThread(new UiCallbackTask(this.callback, 8));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new UiCallbackTask(this.callback, 9));
                    return;
                }
            }
            default: {
                try {
                    // Any kind other than 0 or 1 lands here. A failed exchange sync stores a
                    // reply_status message in the activity's preferences instead of propagating,
                    // and code 4 is posted either way.
                    SmsGatewayClient.syncSmsExchange(this.activity.getApplicationContext(), false);
                } catch (Exception e) {
                    this.activity.getPrefs().edit().putString("reply_status", "Reply connection unavailable. Check internet and web queue status.").apply();
                }
                this.activity.runOnUiThread(new UiCallbackTask(this.callback, 4));
                return;
            }
        }
    }
}
