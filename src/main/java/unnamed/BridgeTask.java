/*
 * Runs one gateway call off the UI thread and replies on it. Kind 0 enrolls, 2 posts an inbox reply,
 * 3 an incident reply, and 1 serves the background calls: status, messages, sample, retry,
 * queueChecks and transportFixture. Enrollment and replies answer with the new status. A failure
 * replies an error carrying the exception's user-facing text.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.resqph.resq_gateway.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one method-channel call and answers its MethodResult on the UI thread through the activity.
 * run chooses the work by kind: 0, 2 and 3 call SmsGatewayClient and reply with status, while any
 * other kind goes to background. background picks by method name and runs while holding
 * SmsGatewayClient.lock, the lock the SMS receivers take around their database writes.
 */
public final class BridgeTask implements Runnable {
    public final MainActivity activity;
    public final MethodCall call;
    public final MethodResult result;
    public final int kind;

    public BridgeTask(MainActivity activity, MethodCall call, MethodResult result, int kind) {
        this.activity = activity;
        this.call = call;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        Context ctx = activity.getApplicationContext();
        try {
            Object reply;
            // Kind 1 and every other unlisted value take the default branch, where the method name
            // decides and an unlisted name ends in the Unknown call error.
            switch (kind) {
                case 0:
                    SmsGatewayClient.enroll(ctx, call.argument("endpoint"), text("code"), text("label"));
                    reply = status(ctx);
                    break;
                case 2:
                    SmsGatewayClient.sendInboxReply(ctx, number("inbox_id"), text("body"), text("request_key"));
                    reply = status(ctx);
                    break;
                case 3:
                    SmsGatewayClient.sendSmsReply(ctx, number("incident_id"), text("body"), text("request_key"));
                    reply = status(ctx);
                    break;
                default:
                    // The lock covers the whole branch, scheduleWork included, so a sample or
                    // retry write cannot interleave with a receiver's write.
                    synchronized (SmsGatewayClient.lock) {
                        reply = background(ctx);
                    }
            }
            // reply is assigned once on every path, so the lambda can capture it.
            activity.runOnUiThread(() -> result.success(reply));
        } catch (Exception e) {
            // Only these types pass their own text to the screen, such as number's reply-target
            // message; any other exception, or a null message, gets the generic text.
            String message = e instanceof IllegalArgumentException || e instanceof IllegalStateException
                    || e instanceof HttpStatusException ? e.getMessage() : null;
            activity.runOnUiThread(() -> result.error("GATEWAY",
                    message != null ? message : "Connection or storage unavailable. Try again.", null));
        }
    }

    private Object background(Context ctx) throws Exception {
        switch (call.method) {
            case "status":
                return status(ctx);
            case "messages":
                try (MessageDatabase db = messages(ctx)) {
                    return db.recentMessages(100);
                }
            case "sample": {
                String body = text("body");
                // text turns a missing body into an empty string, so a missing, empty or
                // whitespace-only body all fail here.
                if (body.trim().isEmpty()) throw new IllegalArgumentException("Enter a sample message.");
                String id;
                try (MessageDatabase db = messages(ctx)) {
                    // The last argument true marks the row simulated and -1 means no SIM;
                    // SmsReceiver stores captured messages with false.
                    id = db.insertMessage(text("sender"), body, System.currentTimeMillis(), -1, true);
                }
                SmsGatewayClient.scheduleWork(ctx);
                return id;
            }
            case "retry": {
                int count;
                try (MessageDatabase db = messages(ctx)) {
                    ContentValues queued = new ContentValues();
                    queued.put("sync_state", "queued");
                    // Every blocked row returns to queued; the reply is how many changed, 0 when
                    // none were blocked, and work is scheduled either way.
                    count = db.getWritableDatabase().update("messages", queued, "sync_state=?", new String[]{"blocked"});
                }
                SmsGatewayClient.scheduleWork(ctx);
                return count;
            }
            case "queueChecks":
                requireIntegration();
                queueChecks(ctx);
                return true;
            case "transportFixture": {
                requireIntegration();
                String id;
                try (MessageDatabase db = messages(ctx)) {
                    id = db.insertMessage("+639000000001", "SYNTHETIC transport fixture", System.currentTimeMillis(), -1, false);
                }
                SmsGatewayClient.scheduleWork(ctx);
                return id;
            }
            default:
                throw new IllegalStateException("Unknown call.");
        }
    }

    // getStatus plus the reply, capture and background state that the screens show.
    public static Map<String, Object> status(Context ctx) throws Exception {
        // Copying leaves getStatus's own map untouched and keeps its keys first, with the entries
        // below appended in the order written.
        Map<String, Object> status = new LinkedHashMap<>(SmsGatewayClient.getStatus(ctx));
        SharedPreferences prefs = ctx.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE);
        status.put("reply_status", prefs.getString("reply_status", ""));
        status.put("reply_checked_at", prefs.getLong("reply_checked_at", 0L));
        for (String flag : new String[]{"enabled", "outgoing_enabled", "capture_all_sms", "background_enabled", "background_running"}) {
            status.put(flag, prefs.getBoolean(flag, false));
        }
        status.put("reply_sim", SimSelector.getReplySimLabel(ctx));
        return status;
    }

    // Self-check of the message queue on synthetic rows, removed again whatever the outcome.
    private static void queueChecks(Context ctx) throws Exception {
        try (MessageDatabase db = messages(ctx)) {
            // The baseline keeps real queued rows out of the comparison; only the change from the
            // two inserts is checked.
            long queuedBefore = db.countMessagesByState("queued");
            // Times of 1000 and 2000 ms lie before rows stamped with the current time, so older
            // should head the queue.
            String older = db.insertMessage("+639000000002", "SYNTHETIC queue check 1", 1_000L, -1, true);
            String newer = db.insertMessage("+639000000002", "SYNTHETIC queue check 2", 2_000L, -1, true);
            try {
                JSONObject first = db.queuedMessagesJson().getJSONObject(0);
                ContentValues blocked = new ContentValues();
                blocked.put("sync_state", "blocked");
                db.getWritableDatabase().update("messages", blocked, "id=?", new String[]{newer});
                // After newer is blocked: first must be older, the queued count the baseline plus
                // 1, and the oldest queued time timestamp(1000).
                if (!first.getString("id").equals(older)
                        || db.countMessagesByState("queued") != queuedBefore + 1
                        || !MessageDatabase.timestamp(1_000L).equals(db.oldestQueuedTime())) {
                    throw new IllegalStateException("Queue check failed.");
                }
            } finally {
                // Runs whether the check passed, failed or threw, so a failed check leaves no
                // synthetic rows behind.
                db.getWritableDatabase().delete("messages", "id IN (?, ?)", new String[]{older, newer});
            }
        }
    }

    private void requireIntegration() {
        // Both are required: a debuggable build without the .integration suffix, or the suffix on
        // a release build, is refused.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
                || !activity.getPackageName().endsWith(".integration")) {
            throw new IllegalStateException("Available in integration builds only.");
        }
    }

    private static MessageDatabase messages(Context ctx) {
        return new MessageDatabase(ctx, "resq_gateway.db", null, 3, 0);
    }

    private String text(String name) {
        Object value = call.argument(name);
        // A missing argument becomes the empty string and any other value its toString text.
        return value == null ? "" : value.toString();
    }

    private long number(String name) {
        Object value = call.argument(name);
        // null or any non-number fails with the reply-target message; a fractional number is
        // truncated, 12.9 giving 12.
        if (!(value instanceof Number)) throw new IllegalArgumentException("Choose the message to reply to.");
        return ((Number) value).longValue();
    }
}
