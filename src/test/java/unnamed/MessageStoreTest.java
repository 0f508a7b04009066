/*
 * Checks the channel's message store calls, the SmsOutboxSender, and the outbox rules of
 * MessageDatabase. Incoming messages live in resq_gateway.db and outgoing SMS jobs in
 * resq_sms_outbox.db. The tests open both directly to inspect what the calls left. The sender
 * tests enable outgoing sending, grant SEND_SMS and set subscription 1 as the default SMS
 * subscription before handing over jobs. The shadow SmsManager records what was sent, and the
 * outbox records each job's state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.ApplicationInfo;
import android.telephony.SmsManager;

import com.resqph.resq_gateway.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Channel.start();
    }

    MessageDatabase outbox() {
        // Opens the outbox database; callers close it with try-with-resources.
        return new MessageDatabase(activity, "resq_sms_outbox.db", null, 1, 1);
    }

    @Test
    public void journalSelfCheckPassesOnlyInIntegrationBuilds() {
        // The self-check passes while the app info carries FLAG_DEBUGGABLE. With the flag cleared
        // it fails with CHECK, and the queue and fixture calls fail with GATEWAY.
        assertEquals(true, Channel.call(activity, "smsJournalChecks").value);
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("CHECK", Channel.call(activity, "smsJournalChecks").code);
        assertEquals("GATEWAY", Channel.call(activity, "queueChecks").code);
        assertEquals("GATEWAY", Channel.call(activity, "transportFixture").code);
    }

    @Test
    public void queueCalls() throws Exception {
        // A blank body is refused with GATEWAY. A real body is stored as a simulated sample and
        // its id is returned.
        assertEquals("GATEWAY", Channel.call(activity, "sample", "sender", "+639170000000", "body", " ").code);
        String first = (String) Channel.call(activity, "sample", "sender", "+639170000000", "body", "first").value;
        // The pause gives the fixture row a later timestamp, so it sorts ahead of the first sample
        // in the newest-first messages list.
        Thread.sleep(5);
        String fixture = (String) Channel.call(activity, "transportFixture").value;
        List<?> rows = (List<?>) Channel.call(activity, "messages").value;
        assertEquals(fixture, ((Map<?, ?>) rows.get(0)).get("id"));
        assertEquals(false, ((Map<?, ?>) rows.get(0)).get("simulated"));
        assertEquals(first, ((Map<?, ?>) rows.get(1)).get("id"));
        assertEquals(true, ((Map<?, ?>) rows.get(1)).get("simulated"));
        assertEquals(true, Channel.call(activity, "queueChecks").value);
        try (MessageDatabase db = new MessageDatabase(activity, "resq_gateway.db", null, 3, 0)) {
            // queuedMessagesJson lists oldest first, the opposite order to messages, so the first
            // sample sits at index 0.
            assertEquals(2, db.queuedMessagesJson().length());
            assertEquals(first, db.queuedMessagesJson().getJSONObject(0).getString("id"));
            // Once every row is blocked none is queued, and oldestQueuedTime returns null.
            db.getWritableDatabase().execSQL("UPDATE messages SET sync_state='blocked'");
            assertNull(db.oldestQueuedTime());
        }
        // retry returns how many rows it requeued (2 here). The rows are kept and their state goes
        // back to queued.
        assertEquals(2, Channel.call(activity, "retry").value);
        assertEquals(2, ((List<?>) Channel.call(activity, "messages").value).size());
        assertEquals("queued", ((Map<?, ?>) ((List<?>) Channel.call(activity, "messages").value).get(1)).get("sync_state"));
    }

    @Test
    public void senderRecordsExpiredSkipsKnownRefusesBadRecipientAndSendsParts() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        activity.getPrefs().edit().putBoolean("outgoing_enabled", true).commit();
        // Sending uses the default SMS subscription, so the sent message is read from subscription
        // 1's SmsManager.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // Two hundred characters exceed one SMS segment, so the text goes out as 2 parts, each
        // with its own sent and delivery intent.
        String body = "x".repeat(200);
        JSONObject good = new JSONObject().put("id", 5).put("recipient", "+639171234567").put("body", body)
                .put("expires_at", "2099-01-01 00:00:00").put("source_local_id", "none");
        // A copy of the job with id 6 and an expiry in the past.
        JSONObject expired = new JSONObject(good.toString()).put("id", 6).put("expires_at", "2000-01-01 00:00:00");
        SmsOutboxSender.sendPendingSms(activity, new JSONArray().put(good).put(expired));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
                .getLastSentMultipartTextMessageParams();
        assertEquals("+639171234567", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
        assertEquals(2, sent.getSentIntents().size());
        assertEquals(2, sent.getDeliveryIntents().size());
        try (MessageDatabase db = outbox()) {
            JSONArray jobs = db.queryJobs(false);
            // The expired job is recorded as failed, and the sent one as unknown until its part
            // results arrive.
            assertEquals("failed", jobs.getJSONObject(0).getString("state"));
            assertEquals("unknown", jobs.getJSONObject(1).getString("state"));
        }
        // The recorded send is cleared, then job 5 is handed over again; because the outbox
        // already knows that id, nothing new is sent.
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).clearLastSentMultipartTextMessageParams();
        SmsOutboxSender.sendPendingSms(activity, new JSONArray().put(good));
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams());
        try {
            // A recipient in local form without the + country prefix throws
            // IllegalArgumentException, and job 7 is never stored.
            SmsOutboxSender.sendPendingSms(activity, new JSONArray().put(new JSONObject(good.toString())
                    .put("id", 7).put("recipient", "09171234567")));
            fail();
        } catch (IllegalArgumentException expected) {
            try (MessageDatabase db = outbox()) {
                assertFalse(db.hasJob(7));
            }
        }
    }

    @Implements(SmsManager.class)
    public static class RefusingSmsManager extends ShadowSmsManager {
        @Implementation
        @Override
        protected void sendMultipartTextMessage(String destination, String service, ArrayList<String> parts,
                ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
            throw new IllegalStateException("radio off");
        }
    }

    @Test
    @Config(shadows = RefusingSmsManager.class)
    public void senderRecordsEveryPartFailedWhenTheSendThrows() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        activity.getPrefs().edit().putBoolean("outgoing_enabled", true).commit();
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // The exception does not escape sendPendingSms; instead the job is recorded as failed.
        SmsOutboxSender.sendPendingSms(activity, new JSONArray().put(new JSONObject().put("id", 8)
                .put("recipient", "+639171234567").put("body", "x".repeat(200))
                .put("expires_at", "2099-01-01 00:00:00").put("source_local_id", "none")));
        try (MessageDatabase db = outbox()) {
            // queryJobs(true) lists only jobs not yet acknowledged, as outboxRules shows after
            // markJobAcked.
            assertEquals("failed", db.queryJobs(true).getJSONObject(0).getString("state"));
        }
    }

    @Test
    public void outboxRules() throws Exception {
        try (MessageDatabase db = outbox()) {
            // A job with 3 parts is inserted once; inserting the same id again returns false.
            assertTrue(db.insertJob(new JSONObject().put("id", 1), 3));
            assertFalse(db.insertJob(new JSONObject().put("id", 1), 3));
            db.recordPartStatus(1, 0, false, true);
            db.recordPartStatus(1, 0, false, true);
            db.recordPartStatus(1, 7, false, true);
            // Revision reads 2 after these three calls, so the repeated part 0 and the
            // out-of-range part 7 cannot each have raised it.
            assertEquals(2, db.queryJobs(true).getJSONObject(0).getInt("revision"));
            db.recordPartStatus(1, 1, true, true);
            // With parts 0 and 1 reported the job is unknown; once part 2 is in as well it becomes
            // sent.
            assertEquals("unknown", db.queryJobs(true).getJSONObject(0).getString("state"));
            db.recordPartStatus(1, 2, false, true);
            assertEquals("sent", db.queryJobs(true).getJSONObject(0).getString("state"));
            // An ack hides the job only while it covers the current revision. Ack 4 hides it at
            // first, but the partial report moves the revision on, so ack 4 no longer hides it and
            // ack 5 does.
            db.markJobAcked(1, 4);
            assertEquals(0, db.queryJobs(true).length());
            db.recordPartStatus(1, 2, true, false);
            assertEquals("partial", db.queryJobs(true).getJSONObject(0).getString("state"));
            db.markJobAcked(1, 4);
            assertEquals(1, db.queryJobs(true).length());
            db.markJobAcked(1, 5);
            assertEquals(0, db.queryJobs(true).length());
        }
    }
}
