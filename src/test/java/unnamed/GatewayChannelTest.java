/*
 * Runs the app's method channel against a fresh MainActivity for each test, using the Channel
 * helper, and checks the replies, error codes, permission prompts, settings intents and the state
 * left behind. Calls that raise a runtime permission prompt go through Channel.send, which keeps
 * the reply open. answer() then resolves the prompt and idles so the reply lands before the test
 * reads it. lastPrompt() reads the request code of the newest prompt to show which prompt a call
 * raised. The capture and outgoing tests save an enrollment record first, because both enable
 * calls refuse with ENROLLMENT without one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import com.resqph.resq_gateway.MainActivity;
import com.resqph.resq_gateway.Start;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class GatewayChannelTest {
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Channel.start();
    }

    /**
     * Grants or refuses the prompt now showing, then idles so the result reaches the open channel
     * call before any assertion reads its value or reply count.
     */
    void answer(boolean grant) {
        Start.answerPrompt(activity, grant);
        Channel.idle();
    }

    /**
     * Reads the request code of the most recent permission request the activity made, so a test
     * can tell which prompt a call raised.
     */
    int lastPrompt() {
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    void enrol() throws Exception {
        // Saves a minimal enrollment record holding only a device id and key. That is enough to
        // get the enable calls past their ENROLLMENT check.
        new EnrollmentStore(activity).save(new JSONObject().put("device_id", 7).put("device_key", "k"));
    }

    @Test
    public void identityAndUnknownMethod() {
        // integrationIdentity answers true, and a method name the channel does not know yields
        // notImplemented rather than an error code.
        assertEquals(true, Channel.call(activity, "integrationIdentity").value);
        assertTrue(Channel.call(activity, "noSuchMethod").notImplemented);
    }

    @Test
    public void permissionsRequestPromptsOnceAndRepliesStatus() {
        // A kind the request call does not handle, such as microphone, is refused at once with the
        // PERMISSION code.
        assertEquals("PERMISSION", Channel.call(activity, "permissionsRequest", "kind", "microphone").code);
        // This phone request stays open while its prompt is on screen, and request code 7310
        // identifies that prompt.
        Channel open = Channel.send(activity, "permissionsRequest", "kind", "phone");
        assertEquals(7310, lastPrompt());
        // A second request made while one prompt is pending is refused with BUSY, not queued
        // behind it.
        assertEquals("BUSY", Channel.call(activity, "permissionsRequest", "kind", "sms").code);
        answer(true);
        // Granting the prompt produces exactly one reply, whose value maps each requested kind to
        // its status.
        assertEquals(1, open.replies);
        assertEquals("granted", ((Map<?, ?>) open.value).get("phone"));
        // Once granted, asking again replies granted straight away, with no prompt left pending.
        assertEquals("granted", ((Map<?, ?>) Channel.call(activity, "permissionsRequest", "kind", "phone").value).get("phone"));
        // Refused once, Android shows the rationale: denied; refused again, it no longer prompts: blocked.
        Channel.send(activity, "permissionsRequest", "kind", "sms");
        answer(false);
        Map<?, ?> status = (Map<?, ?>) Channel.call(activity, "permissionsStatus").value;
        assertEquals("denied", status.get("sms"));
        // Camera was never requested here, yet it also reads denied, the same as sms after a
        // single refusal.
        assertEquals("denied", status.get("camera"));
        Channel.send(activity, "permissionsRequest", "kind", "sms");
        answer(false);
        assertEquals("blocked", ((Map<?, ?>) Channel.call(activity, "permissionsStatus").value).get("sms"));
    }

    @Test
    public void settingsScreensOpen() {
        // The location_service kind opens the system location settings and replies null.
        assertNull(Channel.call(activity, "permissionsSettings", "kind", "location_service").value);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // A runtime permission kind such as camera opens this package's app details screen
        // instead.
        Channel.call(activity, "permissionsSettings", "kind", "camera");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
        Channel.call(activity, "notificationSettings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // batterySettings also replies null and lands on the app details screen.
        assertNull(Channel.call(activity, "batterySettings").value);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void networkStatusNeedsValidatedNetwork() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Internet capability alone makes networkStatus false. The same capabilities object then
        // gains VALIDATED, and only then does the next call report true.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertEquals(false, Channel.call(activity, "networkStatus").value);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(true, Channel.call(activity, "networkStatus").value);
    }

    @Test
    public void simOptionsAndSelection() {
        // A single active SIM, subscription id 3, in slot 0.
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(3).setSimSlotIndex(0).setCarrierName("Carrier").buildSubscriptionInfo());
        Channel open = Channel.send(activity, "simOptions");
        // simOptions cannot list SIMs until its prompt, request code 504, is granted.
        assertEquals(504, lastPrompt());
        answer(true);
        List<?> sims = (List<?>) open.value;
        // The label joins the slot index plus one with the carrier name, so slot 0 with Carrier
        // gives "SIM 1 · Carrier".
        assertEquals("SIM 1 \u00b7 Carrier", ((Map<?, ?>) sims.get(0)).get("label"));
        // A listed id is stored under reply_sim. The unlisted id 9 fails with the SIM code, while
        // -1 is accepted and stored as given.
        assertNull(Channel.call(activity, "selectSim", "id", 3).code);
        assertEquals(3, activity.getPrefs().getInt("reply_sim", -1));
        assertEquals("SIM", Channel.call(activity, "selectSim", "id", 9).code);
        assertNull(Channel.call(activity, "selectSim", "id", -1).code);
        assertEquals(-1, activity.getPrefs().getInt("reply_sim", 0));
    }

    @Test
    public void incomingCaptureStoresPhilippineSendersWhileEnabled() throws Exception {
        assertEquals("ENROLLMENT", Channel.call(activity, "enable").code);
        enrol();
        // After enrollment, enable raises prompt 502 and replies true once it is granted.
        Channel open = Channel.send(activity, "enable");
        assertEquals(502, lastPrompt());
        answer(true);
        assertEquals(true, open.value);
        // A long SMS arrives as several parts in one broadcast and is stored whole.
        String report = "Flood on Rizal St. ".repeat(8);
        // The Philippine sender is kept. The +1 sender is dropped until captureAllSms is on, and
        // after disable even a Philippine sender is not stored.
        deliver("+639171234567", report);
        deliver("+15551234567", "promo");
        Channel.call(activity, "captureAllSms", "enabled", true);
        deliver("+15551234567", "kept now");
        Channel.call(activity, "disable");
        deliver("+639171234567", "not kept");
        // Opens the app's incoming message database so the test can inspect the rows directly.
        try (MessageDatabase db = new MessageDatabase(activity, "resq_gateway.db", null, 3, 0)) {
            List<Map<String, Object>> rows = db.recentMessages(10);
            // Two rows survive, newest first. The long report is stored whole, queued, not
            // simulated, and carries subscription 2 from the broadcast extra.
            assertEquals(2, rows.size());
            assertEquals("kept now", rows.get(0).get("body"));
            assertEquals(report, rows.get(1).get("body"));
            assertEquals("queued", rows.get(1).get("sync_state"));
            assertEquals(false, rows.get(1).get("simulated"));
            assertEquals(2, rows.get(1).get("subscription_id"));
        }
        // disable also turns the enabled preference off.
        assertEquals(false, activity.getPrefs().getBoolean("enabled", true));
    }

    void deliver(String sender, String body) {
        // Broadcasts an SMS_RECEIVED intent carrying 3GPP PDUs and subscription index 2, then
        // idles so the receiver has stored the message before the next step.
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", Start.deliverPdus(sender, body))
                .putExtra("format", "3gpp")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 2));
        Channel.idle();
    }

    @Test
    public void outgoingNeedsEnrollmentAndSendPermission() throws Exception {
        // Outgoing sending also needs enrollment first; the SEND_SMS prompt is request code 503.
        assertEquals("ENROLLMENT", Channel.call(activity, "enableOutgoing").code);
        enrol();
        Channel refused = Channel.send(activity, "enableOutgoing");
        assertEquals(503, lastPrompt());
        answer(false);
        // A refused prompt makes the reply false instead of an error.
        assertEquals(false, refused.value);
        // With SEND_SMS granted directly, the call replies true at once and writes
        // outgoing_enabled to the resq_gateway preferences file.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        assertEquals(true, Channel.call(activity, "enableOutgoing").value);
        assertTrue(activity.getSharedPreferences("resq_gateway", Context.MODE_PRIVATE).getBoolean("outgoing_enabled", false));
        Channel.call(activity, "disableOutgoing");
        assertEquals(false, activity.getPrefs().getBoolean("outgoing_enabled", true));
    }
}
