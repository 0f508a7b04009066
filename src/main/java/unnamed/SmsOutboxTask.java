/*
 * Runs one of three background jobs, chosen by kind, then posts a UiCallbackTask with a result
 * code to the activity's UI thread. Kind 0 syncs the outbox through SmsGatewayClient. Kind 1 runs
 * a scripted self-check of MessageDatabase and SmsOutboxSender against the shared outbox database
 * file. Any other kind syncs the SMS exchange. The self-check opens the database three separate
 * times, so each stage reads what the previous, already closed, instance wrote.
 */
package unnamed;

import android.content.Context;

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

    public SmsOutboxTask(MainActivity mainActivity, MethodResult methodResult, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.callback = methodResult;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Context applicationContext = this.activity.getApplicationContext();
                SmsGatewayClient.runSync(applicationContext);
                // Code 7 is posted only after runSync returns; an exception from it propagates
                // out of run and no callback is posted.
                this.activity.runOnUiThread(new UiCallbackTask(this.callback, 7));
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                // Outbox self-check; only runs in debuggable integration builds.
                try {
                    // Bit 2 of ApplicationInfo.flags is FLAG_DEBUGGABLE; both guards throw into
                    // the outer catch, which reports code 9.
                    if ((mainActivity.getApplicationInfo().flags & 2) == 0) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String packageName = mainActivity.getPackageName();
                    if (!packageName.endsWith(".integration")) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String str = "id";
                    JSONObject put = new JSONObject().put(str, 90000001L).put("recipient", "+639000000000").put("body", "SYNTHETIC journal only; no SMS handoff");
                    Context applicationContext3 = mainActivity.getApplicationContext();
                    // Each failed expectation throws IllegalStateException; the catch closes the
                    // database with that cause attached and rethrows, so the outer catch still
                    // sees the failure.
                    MessageDatabase messageDatabase = new MessageDatabase(applicationContext3, "resq_sms_outbox.db", null, 1, 1);
                    try {
                        // Jobs left by an earlier run are removed first, so the check starts from
                        // the same journal state every time.
                        messageDatabase.getWritableDatabase().delete("jobs", "id BETWEEN ? AND ?", new String[]{"90000001", "90000003"});
                        // The first insert of id 90000001 must succeed and the identical second
                        // one must be refused, so jobs are unique by id; a fresh job is expected
                        // in state unknown.
                        if (!messageDatabase.insertJob(put, 2)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        if (messageDatabase.insertJob(put, 2)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        if (!ObjectUtils.equal(messageDatabase.queryJobs(true).getJSONObject(0).getString("state"), "unknown")) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Throwable th) {
                        CloseUtils.closeFinally(messageDatabase, th);
                        throw th;
                    }
                    CloseUtils.closeFinally(messageDatabase, null);

                    Context applicationContext4 = mainActivity.getApplicationContext();
                    // A second instance on the same file checks that the job survived the close
                    // and that the duplicate guard still applies.
                    MessageDatabase messageDatabase2 = new MessageDatabase(applicationContext4, "resq_sms_outbox.db", null, 1, 1);
                    try {
                        if (!messageDatabase2.hasJob(90000001L)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        if (messageDatabase2.insertJob(put, 2)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Reporting part 0 twice with the same arguments must leave revision at 2;
                        // a report for part 1 is then expected to move the job to sent.
                        messageDatabase2.recordPartStatus(90000001L, 0, false, true);
                        messageDatabase2.recordPartStatus(90000001L, 0, false, true);
                        if (messageDatabase2.queryJobs(true).getJSONObject(0).getInt("revision") != 2) {
                            throw new IllegalStateException("Check failed.");
                        }
                        messageDatabase2.recordPartStatus(90000001L, 1, false, true);
                        if (!ObjectUtils.equal(messageDatabase2.queryJobs(true).getJSONObject(0).getString("state"), "sent")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // j is read before the next report for part 0, so acking with it is stale:
                        // the job must stay in the queryJobs(true) result (length 1).
                        long j = messageDatabase2.queryJobs(true).getJSONObject(0).getLong("revision");
                        messageDatabase2.recordPartStatus(90000001L, 0, true, true);
                        messageDatabase2.markJobAcked(90000001L, j);
                        if (messageDatabase2.queryJobs(true).length() != 1) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Once part 1 reports with the third argument true, the state must be
                        // delivered, and acking with the current revision must empty the query.
                        messageDatabase2.recordPartStatus(90000001L, 1, true, true);
                        if (!ObjectUtils.equal(messageDatabase2.queryJobs(true).getJSONObject(0).getString("state"), "delivered")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        messageDatabase2.markJobAcked(90000001L, messageDatabase2.queryJobs(true).getJSONObject(0).getLong("revision"));
                        if (messageDatabase2.queryJobs(true).length() != 0) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Copies the first payload under id 90000002; a report with last argument
                        // false for part 0 is expected to give partial, and one for part 1 as well
                        // to give failed.
                        JSONObject put2 = new JSONObject(put.toString()).put(str, 90000002L);
                        if (!messageDatabase2.insertJob(put2, 2)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        messageDatabase2.recordPartStatus(90000002L, 0, false, false);
                        if (!ObjectUtils.equal(messageDatabase2.queryJobs(true).getJSONObject(0).getString("state"), "partial")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        messageDatabase2.recordPartStatus(90000002L, 1, false, false);
                        if (!ObjectUtils.equal(messageDatabase2.queryJobs(true).getJSONObject(0).getString("state"), "failed")) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Throwable th) {
                        CloseUtils.closeFinally(messageDatabase2, th);
                        throw th;
                    }
                    CloseUtils.closeFinally(messageDatabase2, null);

                    // This job goes through SmsOutboxSender with an expires_at value set, and the
                    // fresh instance below expects it stored as failed when listed via
                    // queryJobs(false).
                    JSONObject expired = new JSONObject().put(str, 90000003L).put("recipient", "+639000000000").put("body", "SYNTHETIC expired, no carrier send").put("expires_at", "2000-01-01 00:00:00");
                    Context applicationContext5 = mainActivity.getApplicationContext();
                    SmsOutboxSender.sendPendingSms(applicationContext5, new JSONArray().put(expired));

                    Context applicationContext6 = mainActivity.getApplicationContext();
                    MessageDatabase messageDatabase3 = new MessageDatabase(applicationContext6, "resq_sms_outbox.db", null, 1, 1);
                    try {
                        if (!ObjectUtils.equal(messageDatabase3.queryJobs(false).getJSONObject(0).getString("state"), "failed")) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Throwable th) {
                        CloseUtils.closeFinally(messageDatabase3, th);
                        throw th;
                    }
                    CloseUtils.closeFinally(messageDatabase3, null);
                    // Code 8 means every expectation held; code 9 is posted for any Exception,
                    // including JSON errors and the guard failures.
                    mainActivity.runOnUiThread(new UiCallbackTask(this.callback, 8));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new UiCallbackTask(this.callback, 9));
                    return;
                }
            }
            default: {
                try {
                    // Any kind other than 0 or 1 lands here. A failed exchange sync stores a
                    // reply_status message in the activity's preferences instead of propagating,
                    // and code 4 is posted either way.
                    Context applicationContext2 = this.activity.getApplicationContext();
                    SmsGatewayClient.syncSmsExchange(applicationContext2, false);
                } catch (Exception e) {
                    this.activity.getPrefs().edit().putString("reply_status", "Reply connection unavailable. Check internet and web queue status.").apply();
                }
                this.activity.runOnUiThread(new UiCallbackTask(this.callback, 4));
                return;
            }
        }
    }
}
