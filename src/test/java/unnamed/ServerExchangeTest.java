/*
 * Runs enrollment, status, sync upload and reply sending against a GatewayServer built with the
 * enrollment code CODE, stopping the server after each test. setUp also grants SEND_SMS and makes
 * subscription 1 the only active SIM, so outgoing replies go through its SmsManager. Helpers
 * enroll through the channel, store an incoming message, and find a stored row by id. The reply
 * test moves a job from the server through SmsManager's sent and delivery intents and then back to
 * the server, idling the main looper before each pollReplies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.resqph.resq_gateway.MainActivity;
import com.resqph.resq_gateway.Start;

import gatewayserver.GatewayServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {
    static final String CODE = "00112233445566778899aabbccddeeff0011223344556677";
    MainActivity activity;
    GatewayServer server;

    @Before
    public void setUp() throws Exception {
        activity = Channel.start();
        server = new GatewayServer(CODE);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).setCarrierName("Carrier").buildSubscriptionInfo());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Channel enroll(String code, String label) {
        // Enrolls with the test server's endpoint and the given code and label.
        return Channel.call(activity, "enroll", "endpoint", server.endpoint(), "code", code, "label", label);
    }

    String uid() throws Exception {
        // Reads the device_uid from the stored enrollment; calling it with nothing stored throws
        // NullPointerException.
        return new EnrollmentStore(activity).load().getString("device_uid");
    }

    String storeIncoming() {
        try (MessageDatabase db = new MessageDatabase(activity, "resq_gateway.db", null, 3, 0)) {
            // Stores one incoming message from a Philippine sender at the current time and returns
            // its id.
            return db.insertMessage("+639171234567", "Landslide near the school", System.currentTimeMillis(), 1, false);
        }
    }

    JSONObject row(String id) throws Exception {
        // Looks only at the ten most recent rows, and returns null when the id is not among them.
        try (MessageDatabase db = new MessageDatabase(activity, "resq_gateway.db", null, 3, 0)) {
            for (Map<String, Object> row : db.recentMessages(10)) {
                if (row.get("id").equals(id)) return new JSONObject(row);
            }
        }
        return null;
    }

    // A delivered status report for the recipient: the address as in a deliver PDU, two timestamps,
    // status 0.
    static byte[] statusReport(String recipient) {
        byte[] deliver = Start.deliverPdu(recipient, "");
        // Byte 2 of the deliver PDU is read as the number of address digits, packed two per octet
        // from offset 4. So 12 digits give 4 + (12 + 1) / 2 = 10.
        int addressEnd = 4 + (deliver[2] + 1) / 2;
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x06);
        pdu.write(1);
        // Copies the length, type and address octets from offset 2, then the 7-byte timestamp
        // found 2 octets past the address, written twice.
        pdu.write(deliver, 2, addressEnd - 2);
        pdu.write(deliver, addressEnd + 2, 7);
        pdu.write(deliver, addressEnd + 2, 7);
        pdu.write(0);
        return pdu.toByteArray();
    }

    @Test
    public void enrollmentRules() throws Exception {
        // A short code or an empty label gets the same message, and nothing is stored.
        assertEquals("Enter the enrollment code and device label.", enroll("ABC", "Hall").message);
        assertEquals("Enter the enrollment code and device label.", enroll(CODE, "").message);
        assertNull(new EnrollmentStore(activity).load());
        // The wrong code fails with GATEWAY, yet a device_uid is already stored, and a later
        // successful enrollment keeps that uid.
        assertEquals("GATEWAY", enroll(CODE.replace('0', '9'), "Hall").code);
        String uid = uid();
        Map<?, ?> status = (Map<?, ?>) enroll(CODE, "Hall").value;
        assertEquals(true, status.get("enrolled"));
        assertEquals(server.officeName, status.get("office"));
        assertEquals(uid, uid());
        assertEquals("This device is already enrolled.", enroll(CODE, "Hall").message);
    }

    @Test
    public void statusAddsReplyCaptureAndSimState() throws Exception {
        enroll(CODE, "Hall");
        // capture_all_sms is set straight in preferences and shows up in status.
        activity.getPrefs().edit().putBoolean("capture_all_sms", true).commit();
        Map<?, ?> status = (Map<?, ?>) Channel.call(activity, "status").value;
        assertTrue(status.get("reply_status") instanceof String && status.get("reply_checked_at") instanceof Long);
        assertEquals(true, status.get("capture_all_sms"));
        assertEquals(false, status.get("background_enabled"));
        // When no reply SIM has been chosen, status shows this label.
        assertEquals("Same SIM as incoming message", status.get("reply_sim"));
        assertTrue(((String) status.get("profile")).contains(server.officeName));
    }

    @Test
    public void syncUploadsBlocksAndStopsOnDeniedAccess() throws Exception {
        enroll(CODE, "Hall");
        String id = storeIncoming();
        // Sync uploads the row, marks it uploaded with the server's inbox_id, sends a heartbeat
        // and records a status text.
        assertNull(Channel.call(activity, "sync").code);
        assertEquals(id, server.messages().get(0).getString("id"));
        JSONObject row = row(id);
        assertEquals("uploaded", row.getString("sync_state"));
        assertEquals(server.messages().get(0).getLong("inbox_id"), row.getLong("inbox_id"));
        assertTrue(server.heartbeats().size() > 0);
        assertNotEquals("", activity.getPrefs().getString("heartbeat_at", ""));
        assertTrue(activity.getPrefs().getString("sync_status", "").startsWith("Sync checked. 1 received"));
        try (MessageDatabase db = new MessageDatabase(activity, "resq_gateway.db", null, 3, 0)) {
            // The uploaded row is requeued with a changed body, and the next sync leaves it
            // blocked.
            db.getWritableDatabase().execSQL("UPDATE messages SET sync_state='queued', body='changed'");
        }
        Channel.call(activity, "sync");
        assertEquals("blocked", row(id).getString("sync_state"));
        // Once the device is revoked, sync records an Access denied status.
        server.revoke(new EnrollmentStore(activity).load().getLong("device_id"));
        storeIncoming();
        Channel.call(activity, "sync");
        assertTrue(activity.getPrefs().getString("sync_status", "").startsWith("Access denied."));
    }

    @Test
    public void repliesAreSentAndTheirResultsReported() throws Exception {
        enroll(CODE, "Hall");
        activity.getPrefs().edit().putBoolean("outgoing_enabled", true).commit();
        storeIncoming();
        Channel.call(activity, "sync");
        JSONObject message = server.messages().get(0);
        // Both reply calls create server jobs for the original sender, and the second of those
        // jobs is the one followed below.
        assertNull(Channel.call(activity, "inboxReply", "inbox_id", message.getLong("inbox_id"),
                "body", "Help is on the way", "request_key", "r1").code);
        assertNull(Channel.call(activity, "reply", "incident_id", message.getLong("incident_id"),
                "body", "Stay indoors", "request_key", "r2").code);
        assertEquals("+639171234567", server.jobs().get(1).getString("recipient"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(Channel.call(activity, "pollReplies").value);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
                .getLastSentMultipartTextMessageParams();
        assertEquals("+639171234567", sent.getDestinationAddress());
        // Firing every part's sent intent with RESULT_OK is what lets the next poll report the job
        // as sent.
        for (PendingIntent part : sent.getSentIntents()) part.send(activity, Activity.RESULT_OK, null);
        Channel.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Channel.call(activity, "pollReplies");
        assertEquals("sent", server.jobs().get(1).getString("state"));
        Intent report = new Intent().putExtra("pdu", statusReport("+639171234567")).putExtra("format", "3gpp");
        // A delivery report on the first part's intent moves the job to delivered.
        sent.getDeliveryIntents().get(0).send(activity, Activity.RESULT_OK, report);
        Channel.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Channel.call(activity, "pollReplies");
        assertEquals("delivered", server.jobs().get(1).getString("state"));
        try (MessageDatabase outbox = new MessageDatabase(activity, "resq_sms_outbox.db", null, 1, 1)) {
            // Both jobs stay in the outbox, but neither still waits to be reported.
            assertEquals(0, outbox.queryJobs(true).length());
            assertEquals(2, outbox.queryJobs(false).length());
        }
    }
}
