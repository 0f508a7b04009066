/*
 * Processes one outbox item, one server SMS job, by handing it to SmsOutboxSender, which records it
 * in the outbox journal and sends it.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;

public final class OutboxWorker {
    public final Context context;

    public OutboxWorker(Context context) {
        this.context = context;
    }

    public void process(OutboxItem item) {
        try {
            SmsOutboxSender.sendPendingSms(context, new JSONArray().put(item.job));
        } catch (Exception e) {
            throw new IllegalStateException("Outbox item " + item.job.optLong("id") + " was not processed.", e);
        }
    }
}
