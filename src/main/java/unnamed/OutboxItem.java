/*
 * One item of the outbox: a server SMS job as the exchange returned it.
 */
package unnamed;

import org.json.JSONObject;

public final class OutboxItem {
    public final JSONObject job;

    public OutboxItem(JSONObject job) {
        this.job = job;
    }
}
