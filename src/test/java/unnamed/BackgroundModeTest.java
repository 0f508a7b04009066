/*
 * Checks background mode end to end, then checks the outbox hand-off. The first test enrolls
 * against a local GatewayServer and enables background mode through a permission prompt. It then
 * waits for the runtime service to record a reply check in shared preferences, disables the mode,
 * and watches the service stop and clear its running flag. The second test runs the outbox sync
 * step on an already expired item and reads the resulting job row back from the outbox database.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.resqph.resq_gateway.GatewayRuntimeService;
import com.resqph.resq_gateway.MainActivity;
import com.resqph.resq_gateway.Start;

import gatewayserver.GatewayServer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundModeTest {

    @Test
    public void enableStartsTheServiceWhichChecksRepliesUntilDisabled() throws Exception {
        MainActivity activity = Channel.start();
        // Before enrollment, enabling background mode is refused with ENROLLMENT.
        assertEquals("ENROLLMENT", Channel.call(activity, "backgroundEnable").code);
        GatewayServer server = new GatewayServer(ServerExchangeTest.CODE);
        try {
            Channel.call(activity, "enroll", "endpoint", server.endpoint(), "code", ServerExchangeTest.CODE, "label", "Hall");
            Channel open = Channel.send(activity, "backgroundEnable");
            // Enabling raises a permission prompt. The reply arrives only after the prompt is
            // answered and the looper is drained.
            assertEquals(505, shadowOf(activity).getLastRequestedPermission().requestCode);
            Start.answerPrompt(activity, true);
            Channel.idle();
            assertEquals(true, open.value);
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(GatewayRuntimeService.class.getName(), started.getComponent().getClassName());
            assertTrue(activity.getPrefs().getBoolean("background_enabled", false));

            // Removing reply_checked_at ensures the wait below can only see a check made during
            // this run.
            activity.getPrefs().edit().remove("reply_checked_at").commit();
            // Advances the main looper clock by 16 s so that delayed work posted to it becomes due
            // and runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            ServiceController<GatewayRuntimeService> service = Robolectric.buildService(GatewayRuntimeService.class).create();
            // Creating the service is expected to post a foreground notification.
            assertNotEquals(null, shadowOf(service.get()).getLastForegroundNotification());
            // The reply check is awaited by sleeping, not by idling the looper, so it has to
            // finish on another thread. The loop gives it up to 10 s of real time.
            long end = System.currentTimeMillis() + 10_000;
            while (activity.getPrefs().getLong("reply_checked_at", 0) == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
            assertTrue(activity.getPrefs().getLong("reply_checked_at", 0) > 0);
            assertTrue(activity.getPrefs().getBoolean("background_running", false));

            // Disabling clears BackgroundMode.active and background_enabled and asks the service
            // to stop. background_running turns false only once the service is destroyed.
            Channel.call(activity, "backgroundDisable");
            assertFalse(BackgroundMode.active);
            assertFalse(activity.getPrefs().getBoolean("background_enabled", true));
            assertEquals(GatewayRuntimeService.class.getName(),
                    shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            assertFalse(activity.getPrefs().getBoolean("background_running", true));
        } finally {
            server.stop();
        }
    }

    @Test
    public void outboxItemIsHandedToTheSender() throws Exception {
        MainActivity activity = Channel.start();
        // expires_at lies in the past, so after the hand-off the job is stored with state failed.
        JSONObject expired = new JSONObject().put("id", 11).put("recipient", "+639171234567").put("body", "late")
                .put("expires_at", "2000-01-01 00:00:00");
        new OutboxSyncLambda(new OutboxOwner(new OutboxWorker(activity)), new OutboxItem(expired)).invoke();
        // Opens the same outbox database file to read back the job row the worker wrote.
        try (MessageDatabase outbox = new MessageDatabase(activity, "resq_sms_outbox.db", null, 1, 1)) {
            JSONArray jobs = outbox.queryJobs(false);
            assertEquals(11, jobs.getJSONObject(0).getLong("id"));
            assertEquals("failed", jobs.getJSONObject(0).getString("state"));
        }
    }
}
